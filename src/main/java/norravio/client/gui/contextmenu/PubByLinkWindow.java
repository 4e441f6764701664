/*
 * Shows a modal window that gets, or creates, a public share link for one path and lets the user
 * copy it. Opening the window runs a phone-verification prompt and a path check first. Showing the
 * window then starts a background request that reads the published info, or publishes the object
 * if the server reports it missing. The result is stored in pubObjInfo_ and pushed back to the UI
 * thread, which swaps the waiting label for the link panel. The ACL dialog can later replace
 * pubObjInfo_ and rewrite the displayed URL text.
 */
package norravio.client.gui.contextmenu;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ConfigManager;
import norravio.client.common.NorravioPath;
import norravio.client.common.WebACL;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.CommandKeyListener;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.PhoneVerifyDialog;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PubByLinkWindow extends Shell {

  private static final Logger logger_ = Logger.getLogger(PubByLinkWindow.class);
  private Text txtURL;
  private Label lblNotification;
  private Button btnCloseAndCopyURL;
  private Composite composite;
  private Label lblNewLabel;
  private Label lblNewLabel_1;
  private Composite compositeShareLink;
  private Link linkMyShareLinks;
  private Link linkACLSettings;
  private Link linkShareWithEmail;

  /**
   * Written by the background request and by the ACL settings dialog, and read on the UI thread to
   * fill txtURL.
   */
  private PublishedObjectInfo  pubObjInfo_; // Published object info
  private NorravioPath         norravioPath_;
  /**
   * Future of the last submitted fetch, kept so a second Show event does not start an overlapping
   * request while one is still running.
   */
  private Future<?>            bgRequest_;  // Used by fetchShareLink()

  /**
   * Create the window.
   */
  public PubByLinkWindow(Shell parent, NorravioPath norravioPath) {
    // PRIMARY_MODAL blocks input to the parent shell while this window is open.
    super(parent, SWT.PRIMARY_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.MIN);
    norravioPath_ = norravioPath;
    setImage(SWTResourceManager.getImage(PubByLinkWindow.class,
        "/norravio/client/gui/pics/norravio.png"));
    createContents();
  }

  /**
   * Create contents of the window.
   */
  protected void createContents() {
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    setSize(450, 204);
    setText(Translations.getString("PubByLinkWindow.this.text") + norravioPath_.getName());
    GUIHelper.centerShell(this);
    // A null layout means every child below is placed by its absolute setBounds values.
    setLayout(null);

    {
      // Holds the waiting text until the fetch finishes, and is reused for red error text if the
      // fetch fails.
      lblNotification = new Label(this, SWT.CENTER);
      lblNotification.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      lblNotification.setBounds(20, 80, 414, 17);
      lblNotification.setText(Translations
          .getString("PublishObjectWindow.lblNotification.text"));
    }

    {
      compositeShareLink = new Composite(this, SWT.NONE);
      compositeShareLink.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      compositeShareLink.setBounds(0, 0, 444, 176);
      // Stays hidden until a share link has been fetched, so none of its buttons or links can act
      // before pubObjInfo_ is set.
      compositeShareLink.setVisible(false);

      btnCloseAndCopyURL = new Button(compositeShareLink, SWT.NONE);
      btnCloseAndCopyURL.setBounds(280, 130, 146, 29);
      btnCloseAndCopyURL.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Up to three attempts. Each locked-clipboard failure sleeps 300 ms on the UI thread, so
          // three failures cost about 900 ms before the warning box appears.
          for (int i = 0; i < 3; ++i) {
            Clipboard clipboard = new Clipboard(getDisplay());
            try {
              TextTransfer textTransfer = TextTransfer.getInstance();
              clipboard.setContents(
                  new Object[] { txtURL.getText() }, new Transfer[] { textTransfer });
              /* Close current panel */
              close();
            } catch (SWTError ex) {
              if (ex.code == DND.ERROR_CANNOT_SET_CLIPBOARD) {
                logger_.info(
                    "Failed to set url text in clipboard, since another thread is accessing it", ex);
                /* The clipboard is locked, sleep a while and retry. */
                try {
                  Thread.sleep(300);
                } catch (InterruptedException e1) {
                  //Ignore InterruptedException
                }
                continue;
              }
              // Any other SWT error propagates after the finally block has disposed the clipboard.
              throw ex;
            } finally {
              clipboard.dispose();
            }
            // Reached only after a successful copy, because each handled failure takes the
            // continue above and skips it.
            return;
          }

          MessageBox mb = new MessageBox(PubByLinkWindow.this, SWT.ICON_WARNING | SWT.OK);
          mb.setText(Translations.getString("Common.norravio"));
          mb.setMessage(Translations.getString("PublishObjectWindow.others.clipboradLocked"));
          mb.open();
        }
      });
      btnCloseAndCopyURL.setText(Translations
          .getString("PublishObjectWindow.btnCloseAndCopyURL.text"));
      // Pressing Enter in the window copies the URL and closes it.
      setDefaultButton(btnCloseAndCopyURL);
    }

    {
      lblNewLabel_1 = new Label(compositeShareLink, SWT.NONE);
      lblNewLabel_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      lblNewLabel_1.setBounds(89, 51, 344, 17);
      lblNewLabel_1.setText(Translations.getString("PubByLinkWindow.lblNewLabel_1.text"));
    }

    {
      lblNewLabel = new Label(compositeShareLink, SWT.NONE);
      lblNewLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      lblNewLabel.setBounds(87, 22, 345, 24);
      lblNewLabel.setFont(SWTResourceManager.getFont(Display.getDefault()
          .getSystemFont().getFontData()[0].getName(),
          12, SWT.NORMAL));
      lblNewLabel.setText(Translations.getString("PubByLinkWindow.lblNewLabel.text"));
    }

    {
      composite = new Composite(compositeShareLink, SWT.NONE);
      composite.setBounds(20, 18, 48, 48);
      composite.setBackgroundImage(SWTResourceManager.getImage(getClass(),
          "/norravio/client/gui/pics/Tick.png"));
    }

    {
      txtURL = new Text(compositeShareLink, SWT.BORDER);
      txtURL.setBounds(20, 92, 403, 24);
      txtURL.setEditable(false);
      // Shows the same waiting text as lblNotification until the fetch fills in the real link.
      txtURL.setText(Translations.getString("PublishObjectWindow.lblNotification.text"));
    }

    {
      linkMyShareLinks = new Link(compositeShareLink, SWT.NONE);
      linkMyShareLinks.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      linkMyShareLinks.setBounds(20, 137, 81, 17);
      linkMyShareLinks.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Opens the web page that manages the published links for this path's sandbox, without
          // blocking the UI thread.
          NativeOSHelper.instance().asyncOpenFileOrURL(
              WebUrlHelper.getMngMyPubUrl(norravioPath_.getSandbox()));
        }
      });
      linkMyShareLinks.setText(Translations.getString("PubByLinkWindow.link.text"));
    }

    {
      linkACLSettings = new Link(compositeShareLink, SWT.NONE);
      linkACLSettings.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      linkACLSettings.setBounds(109, 137, 63, 17);
      linkACLSettings.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // The link lives inside compositeShareLink, which only becomes visible after a fetch has
          // stored pubObjInfo_.
          Preconditions.checkNotNull(pubObjInfo_,
              "Why the publish pannel is shown while the publish info is not fetched?");

          PubLinkACLSettingDialog aclSettingDialog = new PubLinkACLSettingDialog(
              PubByLinkWindow.this,
              norravioPath_,
              pubObjInfo_);

          // Only an OK result replaces the stored info and the displayed text. A cancelled dialog
          // leaves both unchanged.
          if (aclSettingDialog.open() == SWT.OK) {
            pubObjInfo_ = aclSettingDialog.getPubObjectInfo();

            if (Strings.isNullOrEmpty(pubObjInfo_.getPassword())) {
              txtURL.setText(pubObjInfo_.getUrl());
            } else {
              // For URL u and password p this yields "u ( " followed by the translated password
              // label, then "p )", so the copy button copies the password along with the link.
              txtURL.setText(
                  String.format("%s (" + " "
                      + Translations.getString("PubByLinkWindow.others.accessPassword")
                      + "%s )",
                      pubObjInfo_.getUrl(),
                      pubObjInfo_.getPassword()));
            }

          }
        }
      });
      linkACLSettings.setText(Translations.getString("PubByLinkWindow.link_1.text"));
    }

    {
      linkShareWithEmail = new Link(compositeShareLink, SWT.NONE);
      linkShareWithEmail.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
      linkShareWithEmail.setBounds(175, 137, 93, 17);
      linkShareWithEmail.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Hands the absolute path to the email sharing window.
          NorravioGUI.instance().asyncOpenPubByEmailWindow(norravioPath_.toAbsolutePath());
        }
      });
      linkShareWithEmail.setText(Translations.getString("PubByLinkWindow.linkShareWithEmail.text"));
    }

    //Try to fetch share as soon as the Shell is shown
    addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Show may fire more than once. The guard in fetchShareLink only blocks a fetch while the
        // previous one is still running.
        fetchShareLink();
      }
    });
    CommandKeyListener.attachListener(this, false);
  }

  /**
   * SWT normally rejects subclasses of Shell in checkSubclass. Overriding it with an empty body
   * allows this class to extend Shell.
   */
  @Override
  protected void checkSubclass() {
  }

  @Override
  public void open() {
    // Runs before the path check, so the phone prompt can appear even for a path that is then
    // refused.
    load();
    // For a path the server will not accept, the user gets a message and the window is closed
    // without ever being opened, so no fetch starts.
    if (!norravioPath_.isServerAcceptable()) {
      GUIHelper.messageBox(this, Translations
          .getString("PubByLinkWindow.others.invalidPath"));
      close();
      return;
    }

    super.open();
    // Brings the freshly opened window to the front.
    forceActive();
  }

  /**
   * The phone prompt is skipped only when the client is configured as enterprise and also talks to
   * a private server. Otherwise it appears while the phone is unverified. The verified flag is set
   * only on OK, and a cancelled prompt still lets the window open.
   */
  private void load() {
    /* Notice user to verify phone number in the first time user tries to publish/get share
     * links */

    boolean isEnterprise = ConfigManager.instance().isEnterprise()
        && EndPointMgr.instance().isPrivateServer();

    if (!isEnterprise && !RuntimeContext.getContext().isPhoneVerified()) {
      PhoneVerifyDialog verifyDialog = new PhoneVerifyDialog(this);
      if (verifyDialog.open() == SWT.OK) {
        RuntimeContext.getContext().setIsPhoneVerified(true);
      }
    }
  }

  private void fetchShareLink() {
    // Returns early while an earlier request is unfinished. A finished request does not block a
    // new one.
    if (bgRequest_ != null && !bgRequest_.isDone()) return;
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          try {
            pubObjInfo_ = NorravioRequestHelper.getPublishedObjectInfo(norravioPath_);
          } catch (RequestException ex) {
            // Only the not-found error code leads to publishing. Every other RequestException is
            // rethrown to the outer catch and shown by handleRequestException.
            if (!"ObjectNotFound".equals(ex.getErrorCode())) throw ex;

            if (logger_.isTraceEnabled())
              logger_.trace(String.format("Object %s not published, let's publish it now",
                  norravioPath_));

            /* Let's publish the object now! */

            WebACL.ACL acl = EndPointMgr.instance().isPrivateServer()
                    ? WebACL.ACL.PUBLIC
                    : WebACL.ACL.SIGNIN_USER;

            // A new info object carries only the chosen ACL, so every other setting keeps its
            // default when the object is first published.
            PublishedObjectInfo pubInfo = new PublishedObjectInfo(acl);
            pubObjInfo_ = NorravioRequestHelper.publishObject(norravioPath_, pubInfo);
          }

          Preconditions.checkNotNull(pubObjInfo_);
          // Final copy of the fetched info, captured by the UI-thread runnable below.
          final PublishedObjectInfo result = pubObjInfo_;

          GUIHelper.executeInUIThread(PubByLinkWindow.this, new Runnable() {
            @Override
            public void run() {
              // The user may close the window while the request is in flight, so the update is
              // dropped once the shell is disposed.
              if (isDisposed())
                return;
              lblNotification.setVisible(false);
              compositeShareLink.setVisible(true);

              if (Strings.isNullOrEmpty(pubObjInfo_.getPassword())) {
                txtURL.setText(result.getUrl());
              } else {
                txtURL.setText(
                    String.format("%s (" + " "
                        + Translations.getString("PubByLinkWindow.others.accessPassword")
                        + "%s )",
                        result.getUrl(),
                        result.getPassword()));
              }
            }
          });

        } catch (final RemoteException e) {
          GUIHelper.executeInUIThread(PubByLinkWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;
              // Only this window's label changes. The link panel stays hidden.
              handleRemoteException(e);
            }
          });
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(PubByLinkWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;
              handleRequestException(e);
            }
          });
        }
      }
    };
    // The returned future is stored so the next Show can see whether this request is still
    // running.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  private void handleRemoteException(RemoteException e) {
    logger_.info("Can not establish connection to the server", e);
    lblNotification.setText(Translations.getString("PublishObjectWindow.others.cannotConnect"));
    lblNotification.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
  }

  private void handleRequestException(RequestException e) {
    int httpStatus = e.getHttpStatus();
    logger_.info("Request exception", e);
    // Any 5xx status, for example 503, is shown as a connection failure before the error code is
    // examined.
    if (httpStatus >= 500) {
      lblNotification.setText(Translations.getString("PublishObjectWindow.others.cannotConnect"));
    } else if ("AuthenticationFailed".equals(e.getErrorCode())
        || "UnAuthorized".equals(e.getErrorCode())
        || "NoSuchUser".equals(e.getErrorCode())) {
      lblNotification
          .setText(Translations.getString("PublishObjectWindow.others.invalidEmailOrPassword"));
    } else if ("ObjectNotFound".equals(e.getErrorCode())) {
      lblNotification
          .setText(Translations.getString("PublishObjectWindow.others.shareEmptyHint"));
    } else if ("TooManyObjects".equals(e.getErrorCode())) {
      lblNotification
          .setText(Translations.getString("PublishObjectWindow.others.shareTooManyFiles"));
    } else if ("GroupSharingDenied".equals(e.getErrorCode())) {
      // The exception payload is passed as an argument to the translated message.
      lblNotification.setText(Translations
          .getString("SyncFolderWizardWindow.others.groupSharingDenied", e.getPayload()));
    } else if ("DisabledByTeamAdmin".equals(e.getErrorCode())) {
      lblNotification
          .setText(Translations.getString("SyncFolderConfigDialog.others.disabledByTeamAdmin"));
    } else if ("DisabledForFreeUser".equals(e.getErrorCode())) {
      lblNotification
          .setText(Translations.getString("PubByLinkWindow.others.disableForFreeUser"));
    } else {
      logger_.error("Unknown RequestException: ", e);
      // Unrecognised codes show the exception's own message, and they are also logged at error
      // level.
      lblNotification.setText(e.getMessage());
    }
    // Every branch above ends with the label drawn in red.
    lblNotification.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
  }
}
