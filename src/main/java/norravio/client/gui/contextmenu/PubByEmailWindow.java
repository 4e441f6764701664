/*
 * A modal SWT shell that shares a NorravioPath by email with typed or picked recipients.
 * Recipients live in one text field, separated by ',' or CHINESE_COMMA. Typing drives autocomplete
 * from a contact list fetched in the background at construction, and the contacts dialog appends
 * chosen users and groups while caching each group id by name. On send, the text is parsed into
 * accounts and cached group ids and validated, then submitted on BackgroundExecutor. The outcome
 * is posted back to the UI thread, which either closes the window or restores the form with an
 * error.
 */
package norravio.client.gui.contextmenu;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ContactList;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;
import norravio.client.connection.RequestException;
import norravio.client.gui.CommandKeyListener;
import norravio.client.gui.ContactSelectDialog;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.AutoCompleteBox;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PubByEmailWindow extends Shell {
  private static final Logger logger = Logger.getLogger(PubByEmailWindow.class);
  /**
   * Limit on the body's character count, checked in sendByEmail before any request is made.
   */
  private static final int MAX_BODY_SIZE = 2000;
  /**
   * Passed to contactList.getContacts as the most suggestions shown at once.
   */
  private static final int MAX_AUTOCOMPLETE_NUM = 7;
  private static final String CHINESE_COMMA = StringUtils.decodeBase64ToString("77yM");
  /**
   * Marks a group entry in the recipients text, and sendByEmail recognises groups by the same
   * translated text in angle brackets; for group "Team" and translation "Group" the entry reads
   * "Team<Group>".
   */
  private static final String GROUP_NAME_SUFFIX = String
      .format("<%s>", Translations.getString("ContactSelectDialog.others.group"));
  /**
   * Starts empty and is replaced on the UI thread only if the background fetch succeeds; on
   * failure it stays the empty list.
   */
  private ContactList contactList;
  private NorravioPath norravioPath_;
  /**
   * Future of the pending send; sendByEmail ignores new clicks until it is done.
   */
  private Future<?> bgRequest_;
  private Button checkBoxCCToMyself;
  // keyed by group name, so multiple groups with the same name will collide;
  // just ignore it
  private Map<String, Integer> cachedGroupIds;

  private AutoCompleteBox autoCompleteBox;
  private Text txtReceivers;
  private Text txtBody;
  private Button btnSend;
  private Composite compositeEmail;
  private Label lblSendingEmail;
  /**
   * Kept so the success dialog can open on it after this window has closed.
   */
  private Shell parent;
  private Button btnContacts;

  public PubByEmailWindow(Shell parent, NorravioPath norravioPath) {
    super(parent, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.BORDER | SWT.PRIMARY_MODAL);

    Preconditions.checkNotNull(parent);
    Preconditions.checkNotNull(norravioPath);
    this.parent = parent;
    norravioPath_ = norravioPath;
    cachedGroupIds = Maps.newHashMap();

    setImage(SWTResourceManager.getImage(PubByLinkWindow.class,
        "/norravio/client/gui/pics/norravio.png"));
    createContents();

    // Built after createContents because it attaches to txtReceivers, which must exist first.
    autoCompleteBox = new AutoCompleteBox(txtReceivers, SWT.NONE);
    autoCompleteBox.setItemSelectedListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The box packs the chosen item index and whether the mouse made the choice into
        // event.data.
        Object[] objs = (Object[]) event.data;
        int index = (Integer) objs[0];
        boolean selectByMouse = (Boolean) objs[1];
        autoCompleteBox_ItemSelected(index, selectByMouse);
      }
    });
    autoCompleteBox.setLeaveAllListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        autoCompleteBox.hide();
      }
    });
    txtReceivers.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Enter while suggestions are visible accepts the first suggestion, index 0.
        if (autoCompleteBox.getVisible() && e.keyCode == SWT.CR)
          autoCompleteBox_ItemSelected(0, false);
      }
    });

    // Restores the checkbox from the stored config flag, which defaults to false.
    if (PropertyDAO.get(NorravioDb.instance(), "config", "cc_to_myself", false))
      checkBoxCCToMyself.setSelection(true);

    // retrieving user contacts
    contactList = new ContactList();
    // The network call runs off the UI thread; only the assignment is posted back, so contactList
    // is written on the UI thread, and the isDisposed check drops the result if the window closed
    // meanwhile.
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
      @Override
      public void run() {
        try {
          final ContactList tmp = NorravioRequestHelper.getUserContacts();
          GUIHelper.executeInUIThread(PubByEmailWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;

              contactList = tmp;
            }
          });
        } catch (Exception e) {
          logger.warn("can't get user contacts, just ignore the erroers", e);
        }
      }
    });
  }

  @Override
  public void open() {
    // A path the server won't accept shows a message and closes the shell, so super.open never
    // runs for it.
    if (!norravioPath_.isServerAcceptable()) {
      GUIHelper.messageBox(this, Translations.getString("PubByLinkWindow.others.invalidPath"));
      this.close();
      return;
    }
    super.open();
    forceActive();
  }

  private void selectFromContants() {
    ContactSelectDialog dialog = new ContactSelectDialog(getShell(), contactList);
    // Anything other than OK leaves the recipients text untouched.
    if (dialog.open() != SWT.OK) {
      return;
    }

    String recipient = txtReceivers.getText();
    StringBuilder sb = new StringBuilder(recipient);
    if (!Strings.isNullOrEmpty(recipient)
        && getIndexOfLastComma(recipient) + 1 != recipient.length()) {
      sb.append(", ");
    }

    Map<String, String> users = dialog.getSelectedUsers();
    Map<Integer, String> groups = dialog.getSelectedGroups();
    for (Map.Entry<Integer, String> group : groups.entrySet()) {
      // Same-named groups overwrite each other here, so only the last picked id is kept for that
      // name.
      cachedGroupIds.put(group.getValue(), group.getKey());
      sb.append(group.getValue() + GROUP_NAME_SUFFIX);
      sb.append(", ");
    }
    for (Map.Entry<String, String> user : users.entrySet()) {
      sb.append(StringUtils.getFriendlyAccount(user.getKey(), user.getValue()));
      sb.append(", ");
    }
    txtReceivers.setText(sb.toString());
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    // Fixed size with absolute bounds on every control; moving one control means adjusting the
    // others by hand.
    setSize(500, 300);
    GUIHelper.centerShell(this);
    setText(Translations.getString("PubByEmailWindow.shlShareByEmail.text")
        + norravioPath_.getName());

    // Placed on the shell rather than compositeEmail so it stays visible while the composite is
    // hidden during sending.
    lblSendingEmail = new Label(this, SWT.NONE);
    lblSendingEmail.setBounds(10, 126, 480, 17);
    lblSendingEmail.setVisible(false);
    lblSendingEmail.setAlignment(SWT.CENTER);
    lblSendingEmail.setText(Translations.getString("PubByEmailWindow.lblNewLabel_2.text"));

    compositeEmail = new Composite(this, SWT.NONE);
    compositeEmail.setBounds(0, 0, 500, 270);

    Button btnCancel = new Button(compositeEmail, SWT.NONE);
    btnCancel.setBounds(305, 235, 80, 27);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        close();
      }
    });
    btnCancel.setText(Translations.getString("PubByEmailWindow.btnCancel.text"));

    btnSend = new Button(compositeEmail, SWT.NONE);
    btnSend.setBounds(391, 235, 80, 27);
    btnSend.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        sendByEmail();
      }
    });
    btnSend.setText(Translations.getString("PubByEmailWindow.btnSend.text"));

    txtBody = new Text(compositeEmail, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
    txtBody.setBounds(89, 86, 384, 138);

    Label lblNewLabel_1 = new Label(compositeEmail, SWT.NONE);
    lblNewLabel_1.setBounds(10, 86, 73, 17);
    lblNewLabel_1.setAlignment(SWT.TRAIL);
    lblNewLabel_1.setText(Translations.getString("PubByEmailWindow.lblNewLabel_1.text"));

    checkBoxCCToMyself = new Button(compositeEmail, SWT.CHECK);
    checkBoxCCToMyself.setBounds(89, 57, 305, 17);
    checkBoxCCToMyself.setText(Translations.getString("PubByEmailWindow.checkBoxCCToMyself.text"));

    txtReceivers = new Text(compositeEmail, SWT.BORDER);
    txtReceivers.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        onTxtRecipientsKeyReleased(e);
      }
    });
    txtReceivers.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        updateAutoCompleteData();
      }
    });
    txtReceivers.setBounds(89, 22, 285, 23);
    // Tab order puts the recipients field, then the body, then the buttons.
    compositeEmail.setTabList(new Control[] { txtReceivers, txtBody, btnSend, btnCancel,
        checkBoxCCToMyself });

    Label lblNewLabel = new Label(compositeEmail, SWT.NONE);
    lblNewLabel.setBounds(10, 25, 73, 17);
    lblNewLabel.setAlignment(SWT.TRAIL);
    lblNewLabel.setText(Translations.getString("PubByEmailWindow.lblNewLabel.text"));

    Link linkMngMyPub = new Link(compositeEmail, SWT.NONE);
    linkMngMyPub.setBounds(89, 239, 212, 17);
    linkMngMyPub.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        NativeOSHelper.instance().asyncOpenFileOrURL(
            WebUrlHelper.getMngMyPubUrl(norravioPath_.getSandbox()));
      }
    });
    linkMngMyPub.setText(Translations.getString("PubByEmailWindow.linkMngMyPub.text"));

    // The checkbox state is saved when the shell closes, so the next window starts with the same
    // choice.
    addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent arg0) {
        PropertyDAO.save(NorravioDb.instance(), "config", "cc_to_myself",
            checkBoxCCToMyself.getSelection());
      }
    });

    btnContacts = new Button(compositeEmail, SWT.NONE);
    btnContacts.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        selectFromContants();
      }
    });
    btnContacts.setBounds(380, 21, 91, 25);
    btnContacts.setText(Translations.getString("PubByEmailWindow.btnContacts.text"));
    txtReceivers.setFocus();

    CommandKeyListener.attachListener(this, false);
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * TAB leaves the recipients field only when no suggestion list is open, leaving TAB to the box
   * otherwise.
   */
  private void onTxtRecipientsKeyReleased(KeyEvent e) {
    // allow TAB-key switch to Description textbox if AutoCompleteBox isn't
    // opened
    if (!autoCompleteBox.getVisible() && e.keyCode == SWT.TAB)
      txtBody.setFocus();
  }

  private void updateAutoCompleteData() {
    // Guards against typing before any list is set; the field starts as an empty ContactList, so
    // this is only a safety check.
    if (contactList == null) {
      return;
    }

    String input = null;
    String recipient = txtReceivers.getText();
    int lastIndex = getIndexOfLastComma(recipient);
    if (lastIndex < 0) {
      // if not found just use the whole string
      input = recipient.trim();
    } else {
      // take the string after last comma
      if (recipient.length() == lastIndex + 1) {
        input = "";
      } else {
        input = recipient.substring(lastIndex + 1).trim();
      }
    }
    if (Strings.isNullOrEmpty(input)) {
      autoCompleteBox.hide();
      return;
    }

    // do the matching
    List<ContactList.Contact> contacts = contactList.getContacts(input, MAX_AUTOCOMPLETE_NUM);

    // update UI
    String[] tmp = new String[contacts.size()];
    for (int i = 0; i < contacts.size(); i++) {
      tmp[i] = contacts.get(i).toString();
    }
    autoCompleteBox.setCompleteItems(tmp);
    // The matched contacts are stored as the box's data so autoCompleteBox_ItemSelected can map an
    // index back to a Contact.
    autoCompleteBox.setData(contacts);
    if (contacts.size() > 0) {
      autoCompleteBox.show();
    } else {
      autoCompleteBox.hide();
    }
  }

  /**
   * Returns the later position of either separator, or -1 when the text has neither.
   */
  private static int getIndexOfLastComma(String input) {
    return Math.max(input.lastIndexOf(','), input.lastIndexOf(CHINESE_COMMA));
  }

  private void autoCompleteBox_ItemSelected(int index, boolean selectByMouse) {
    @SuppressWarnings("unchecked")
    List<ContactList.Contact> contacts = (List<ContactList.Contact>) autoCompleteBox.getData();
    Preconditions.checkNotNull(contacts);

    ContactList.Contact contact = contacts.get(index);

    // replace the text after the last comma with the selected account
    int lastIndex = getIndexOfLastComma(txtReceivers.getText());
    String inputtedRecipients = "";
    // With no separator, or one at position 0, the prefix stays empty and the whole text is
    // replaced.
    if (lastIndex > 0) {
      inputtedRecipients = txtReceivers.getText().substring(0, lastIndex + 1);
    }
    String newRecipients = (inputtedRecipients.length() == 0 ? "" : inputtedRecipients + " ")
        + contact.getAccount() + ", ";
    txtReceivers.setText(newRecipients);
    txtReceivers.setFocus();
    txtReceivers.setSelection(newRecipients.length());
  }

  private void sendByEmail() {
    // Ignores clicks while a previous send is still running.
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      return;
    }
    // A blank recipients field sends nothing and shows no message.
    if (Strings.isNullOrEmpty(txtReceivers.getText().trim())) {
      return;
    }
    // Splits on either separator; empty pieces from trailing or doubled separators are skipped
    // below.
    String[] recipientsArray = txtReceivers.getText().split("[," + CHINESE_COMMA + "]");

    final Map<String, String> users = Maps.newHashMap();
    final Map<String, Integer> groups = Maps.newHashMap();
    List<String> invalidInputs = Lists.newArrayList();
    boolean hasInvalidGroupName = false;
    Pattern pattern = Pattern.compile("^(.+?)(?:<(.+)>)?$");
    for (String recipient : recipientsArray) {
      String trimedRecipient = recipient.trim();
      if (0 == trimedRecipient.length()) {
        continue;
      }
      Matcher matcher = pattern.matcher(trimedRecipient);
      Preconditions.checkState(matcher.find());
      String title = matcher.group(1).trim();
      String desc = matcher.group(2);
      final boolean hasDesc = !Strings.isNullOrEmpty(desc);

      // Each entry is classed as a cached group, a named address, a bare address or invalid; for
      // repeated groups or accounts the first entry wins.
      if (hasDesc && desc.equals(Translations.getString("ContactSelectDialog.others.group"))) {
        // well, it's possible that there're multiple groups with the same name
        // here, just ignore it
        String groupName = title;
        Integer gid = cachedGroupIds.get(groupName);
        if (gid == null) {
          invalidInputs.add(trimedRecipient);
          hasInvalidGroupName = true;
        } else if (!groups.containsKey(groupName)) {
          groups.put(groupName, gid);
        }

      } else if (hasDesc && StringUtils.isEmailAddr(desc)) {
        String account = desc;
        String nickName = title;
        if (!users.containsKey(account)) {
          users.put(account, nickName);
        }

      } else if (!hasDesc && StringUtils.isEmailAddr(title)) {
        String account = title;
        if (!users.containsKey(account)) {
          users.put(account, null);
        }

      } else {
        invalidInputs.add(trimedRecipient);
      }
    }

    // Any invalid entry blocks the whole send; the warning lists every invalid entry and uses the
    // group-name message if at least one bad group was found.
    if (invalidInputs.size() > 0) {
      Iterator<String> iterator = invalidInputs.iterator();
      StringBuilder sb = new StringBuilder(iterator.next());
      while (iterator.hasNext()) {
        sb.append(", ");
        sb.append(iterator.next());
      }
      GUIHelper.messageBox(getShell(), Translations.getString("Common.tipsTitle"), String.format(
          Translations.getString("PubByEmailWindow.others."
              + (hasInvalidGroupName ? "invalidGroupName" : "inputIsMailformed")), sb.toString()),
          SWT.ICON_WARNING);

      // refill
      sb = new StringBuilder();
      for (String groupName : groups.keySet()) {
        sb.append(groupName + GROUP_NAME_SUFFIX);
        sb.append(", ");
      }
      for (Map.Entry<String, String> user : users.entrySet()) {
        sb.append(StringUtils.getFriendlyAccount(user.getKey(), user.getValue()));
        sb.append(", ");
      }
      txtReceivers.setText(sb.toString());
      return;
    }

    final Set<String> accounts = users.keySet();
    final Collection<Integer> groupIds = groups.values();
    final boolean ccToMyself = checkBoxCCToMyself.getSelection();
    final String body = txtBody.getText();

    // The body is checked only after all recipients are valid, and an over-long body keeps the
    // form as it is.
    if (body.length() > MAX_BODY_SIZE) {
      MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations.getString("Common.norravio"));
      mb.setMessage(String.format(Translations.getString("PubByEmailWindow.others.emailBodyTooLong"),
          MAX_BODY_SIZE));
      mb.open();
      return;
    }

    // Accounts are saved to the local contacts before the request, so they are kept even if
    // sending then fails.
    contactList.saveNewContactsToLocal(accounts.toArray(new String[0]));

    // update UI
    compositeEmail.setVisible(false);
    lblSendingEmail.setVisible(true);
    btnSend.setEnabled(false);

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          // Runs on the background thread; success closes the window and then shows the success
          // dialog unless the config flag suppresses it.
          NorravioRequestHelper.publishObjectByEmail(norravioPath_, accounts, ccToMyself, body,
              groupIds);
          GUIHelper.executeInUIThread(PubByEmailWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;

              close();
              if (!PropertyDAO.get(NorravioDb.instance(), "config",
                  "no_email_pub_success_dialog", false)) {
                // Opened on parent because this shell has just been closed.
                PubEmailSendSuccessDialog dialog = new PubEmailSendSuccessDialog(parent);
                dialog.open();
              }
            }
          });
        } catch (final Exception e) {
          logger.warn(e);
          GUIHelper.executeInUIThread(PubByEmailWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;

              MessageBox mb = new MessageBox(PubByEmailWindow.this, SWT.ICON_WARNING | SWT.OK);
              mb.setText(Translations.getString("Common.norravio"));

              String errMsg = null;
              // Three known server error codes get specific messages; any other failure, including
              // non-request exceptions, falls back to the connection failure text.
              if (e instanceof RequestException) {
                RequestException ex = (RequestException) e;
                if (ex.getErrorCode().equals("GroupSharingDenied")) {
                  errMsg = Translations.getString("SyncFolderWizardWindow.others.groupSharingDenied",
                      ex.getPayload());
                } else if (ex.getErrorCode().equals("DisabledByTeamAdmin")) {
                  errMsg = Translations.getString("SyncFolderConfigDialog.others.disabledByTeamAdmin");
                } else if (ex.getErrorCode().equals("TooManyObjects")) {
                  errMsg = Translations.getString("PubByEmailWindow.others.tooManyRecipients");
                }
              }
              if (errMsg == null) {
                mb.setMessage(Translations.getString("Common.failedToConnectServer"));
              } else {
                mb.setMessage(errMsg);
              }

              mb.open();

              // update UI
              compositeEmail.setVisible(true);
              lblSendingEmail.setVisible(false);
              btnSend.setEnabled(true);
            }
          });
        }
      }
    };

    // Keeping the future lets the guard at the top of sendByEmail block a second send.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }
}
