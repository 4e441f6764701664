/*
 * Shows a fixed-size welcome window with a four-image slideshow across the top, a row of clickable
 * position indicators and prev/next arrows over it, and buttons that open the sign-up, sign-in or
 * enterprise sign-in window. The first time the window is activated, a daemon timer starts
 * stepping the slideshow. Each step is posted to the UI thread, and any manual navigation cancels
 * the timer for good. The indicator row's position is computed the same way in the paint listener
 * and in the mouse handler, so the two must be changed together. Closing the window without
 * choosing a button triggers an application exit. openNextPage sets chooseSuccess_ before closing
 * so that the exit is skipped.
 */
package norravio.client.gui;

import java.util.Timer;
import java.util.TimerTask;

import norravio.client.common.BasicUtils;
import norravio.client.common.ConfigManager;
import norravio.client.common.Platform;
import norravio.client.gui.ui.ExButton.HoverState;
import norravio.client.gui.ui.PicButton;
import norravio.client.gui.ui.SlideShow;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class WelcomeWizardPage extends Shell {
  /**
   * Delay in milliseconds before the first automatic step. The timer period adds SLIDE_DURATION to
   * it, so later steps come every 3700 ms.
   */
  private final static int SLIDE_INTERVAL = 3000;
  /**
   * Passed to the slideshow as its duration time, and also added to the timer period.
   */
  private final static int SLIDE_DURATION = 700;

  /**
   * Set to true only by openNextPage and read by the shell-closed listener to decide whether to
   * exit the application.
   */
  private boolean chooseSuccess_;
  private SlideShow slideShowComposite;
  private PicButton btnSignIn;
  private PicButton btnSignUp;
  private PicButton btnEpSignIn;
  private Composite btnPrevPic;
  private Composite btnNextPic;
  /**
   * Stays null until the first activation. Because the field is never reset to null after a
   * cancel, autoplay is not restarted later.
   */
  private Timer timer;

  /**
   * Create the shell.
   *
   * @param parent
   */
  public WelcomeWizardPage(Shell parent) {
    // On OS X the window is also kept on top. Both variants allow title, close and minimize but
    // not resizing, which suits the fixed absolute layout.
    super(parent, (Platform.isOSX() ? (SWT.ON_TOP | SWT.TITLE | SWT.CLOSE | SWT.MIN) : (SWT.TITLE | SWT.CLOSE | SWT.MIN)));
    setLayout(null);
    createContents();

    // The enterprise button is always created but stays visible only in an enterprise
    // configuration.
    if (!ConfigManager.instance().isEnterprise()) {
      btnEpSignIn.setVisible(false);
    }
    // The back arrow starts hidden. updatePicSwitchBtn later sets both arrows from canPrev and
    // canNext.
    btnPrevPic.setVisible(false);
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        "/norravio/client/gui/pics/norravio.png"));
    setSize(513, 450);

    setText(Translations.getString("WelcomeWizardPage.this.text"));

    // Called after setSize, so the final size is already in place when the shell is centered.
    GUIHelper.centerShell(this);

    slideShowComposite = new SlideShow(this, SWT.NONE);
    slideShowComposite.setBounds(0, 0, 513, 299);

    slideShowComposite.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Image imgIndication = SWTResourceManager.getImage(WelcomeWizardPage.class,
            "/norravio/client/gui/pics/indication.png");
        final Image imgIndicationSelected = SWTResourceManager.getImage(WelcomeWizardPage.class,
            "/norravio/client/gui/pics/indication_selected.png");
        int imageNum = slideShowComposite.getImageNum();
        int width = imgIndication.getBounds().width;
        int height = imgIndication.getBounds().height;
        // Each indicator is followed by a gap of the same width, and the row is centered. With
        // 10-px indicators and four images: (513 - 80 - 1) / 2 = 216.
        int xOffset = (slideShowComposite.getSize().x
                       - width * slideShowComposite.getImageNum() * 2 - 1) / 2;
        // The row sits two and a half indicator heights above the bottom of the slideshow. A
        // height of 10 gives 299 - 25 = 274.
        int yOffset = (int) (slideShowComposite.getSize().y - height * 2.5);

        for (int i = 0; i < imageNum; ++i) {
          e.gc.drawImage(i == slideShowComposite.getCurPos() ? imgIndicationSelected
              : imgIndication, xOffset + i * 2 * width, yOffset);
        }
      }
    });

    slideShowComposite.setDurationTime(SLIDE_DURATION);

    slideShowComposite.addListener(SWT.MouseDown, new Listener() {

      @Override
      public void handleEvent(Event e) {
        // Only the primary button is handled.
        if (e.button != 1) {
          return;
        }

        Image imgIndication = SWTResourceManager.getImage(WelcomeWizardPage.class,
            "/norravio/client/gui/pics/indication.png");

        int imageNum = slideShowComposite.getImageNum();
        int width = imgIndication.getBounds().width;
        int height = imgIndication.getBounds().height;
        int xOffset = (slideShowComposite.getSize().x
                       - width * slideShowComposite.getImageNum() * 2 - 1) / 2;
        int yOffset = (int) (slideShowComposite.getSize().y - height * 2.5);

        // The hit area stops before the trailing gap. With width 10, four images and xOffset 216,
        // x must be in [216, 286).
        if (!(e.y >= yOffset && e.y <= yOffset + height && e.x >= xOffset
              && e.x < xOffset + width * (imageNum * 2 - 1))) {
          return;
        }

        // Indicators and gaps alternate, so only even slots hit an indicator
        int index = (e.x - xOffset) / width;
        // For example, x = 238 gives slot 2, which is an indicator, so goTo(1) is called. x = 228
        // gives slot 1, a gap, and nothing happens.
        if (index % 2 == 0) {
          slideShowComposite.goTo(index / 2);
          WelcomeWizardPage.this.updatePicSwitchBtn();
          // Any manual navigation ends autoplay for the rest of the window's life.
          WelcomeWizardPage.this.timer.cancel();
        }
      }

    });

    slideShowComposite.addImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/scene1.jpg"));
    slideShowComposite.addImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/scene2.jpg"));
    slideShowComposite.addImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/scene3.jpg"));
    slideShowComposite.addImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/scene4.jpg"));

    // Shared by both arrows: each draws whatever Image is stored as its widget data, at its
    // top-left corner.
    PaintListener paintListener = new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Image img = (Image) e.widget.getData();
        if (img != null) {
          e.gc.drawImage(img, 0, 0);
        }
      }
    };
    btnPrevPic = new Composite(slideShowComposite, SWT.TRANSPARENT);
    btnPrevPic.setBounds(12, 136, 18, 27);
    btnPrevPic.addPaintListener(paintListener);
    btnPrevPic.setData(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/prev_pic.png"));
    btnPrevPic.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
    btnPrevPic.addListener(SWT.MouseDown, new Listener() {
      @Override
      public void handleEvent(Event event) {
        slideShowComposite.prevPic();
        WelcomeWizardPage.this.updatePicSwitchBtn();
        WelcomeWizardPage.this.timer.cancel();
      }
    });

    btnNextPic = new Composite(slideShowComposite, SWT.TRANSPARENT);
    btnNextPic.setBounds(483, 136, 18, 27);
    btnPrevPic.setBackgroundMode(SWT.INHERIT_DEFAULT);
    btnNextPic.addPaintListener(paintListener);
    btnNextPic.setData(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/next_pic.png"));
    btnNextPic.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
    btnNextPic.addListener(SWT.MouseDown, new Listener() {
      @Override
      public void handleEvent(Event event) {
        slideShowComposite.nextPic();
        WelcomeWizardPage.this.updatePicSwitchBtn();
        WelcomeWizardPage.this.timer.cancel();
      }
    });

    btnSignIn = new PicButton(this, SWT.NONE);
    btnSignIn.setText("SignIn");
    btnSignIn.setBounds(267, 325, 127, 45);
    btnSignIn.setNormalImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        PicturesManager.getSignInBtn(HoverState.Normal)));
    btnSignIn.setHoverImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        PicturesManager.getSignInBtn(HoverState.Hover)));
    btnSignIn.setPressImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        PicturesManager.getSignInBtn(HoverState.Press)));
    btnSignIn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The next page is parented to this shell's parent rather than to this shell, so it
        // survives this shell being closed.
        SigninWizardPage page = new SigninWizardPage((Shell) WelcomeWizardPage.this.getParent());
        page.setEnterpriseMode(false);
        WelcomeWizardPage.this.openNextPage(page);
      }
    });

    btnSignUp = new PicButton(this, SWT.NONE);
    btnSignUp.setText("SignUp");
    btnSignUp.setBounds(119, 325, 127, 45);
    btnSignUp.setNormalImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        PicturesManager.getSignUpBtn(HoverState.Normal)));
    btnSignUp.setHoverImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        PicturesManager.getSignUpBtn(HoverState.Hover)));
    btnSignUp.setPressImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
        PicturesManager.getSignUpBtn(HoverState.Press)));
    btnSignUp.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        SignupWizardPage page = new SignupWizardPage((Shell) WelcomeWizardPage.this.getParent());
        WelcomeWizardPage.this.openNextPage(page);
      }
    });

    // For enterprise
    btnEpSignIn = new PicButton(this, SWT.NONE);
    btnEpSignIn.setText("Enterprise Edtion Sign In");
    // The width depends on the UI language, and the button is centered in the 513-px window. For
    // example, (513 - 234) / 2 = 139, or 193 for the 127-px variant.
    Point size = new Point(BasicUtils.isChinese() ? 127 : 234, 28);
    int xOffset = (getSize().x - size.x) / 2;
    btnEpSignIn.setBounds(xOffset, 382, size.x, size.y);
    btnEpSignIn.setNormalImage(SWTResourceManager.getImage(getClass(),
        PicturesManager.getEpSignInBtn(HoverState.Normal)));
    btnEpSignIn.setHoverImage(SWTResourceManager.getImage(getClass(),
        PicturesManager.getEpSignInBtn(HoverState.Hover)));
    btnEpSignIn.setPressImage(SWTResourceManager.getImage(getClass(),
        PicturesManager.getEpSignInBtn(HoverState.Press)));
    btnEpSignIn.setBackground(this.getBackground());
    btnEpSignIn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        SigninWizardPage page = new SigninWizardPage((Shell) WelcomeWizardPage.this.getParent());
        page.setEnterpriseMode(true);
        WelcomeWizardPage.this.openNextPage(page);
      }
    });

    addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        if (!chooseSuccess_) {
          // Closing without choosing a path exits the application, via any close other than
          // openNextPage.
          NorravioGUI.instance().syncExit(true);
        }
      }

      @Override
      public void shellActivated(ShellEvent e) {
        // Activation fires every time the window regains focus. The null check starts the timer
        // only once.
        if (timer != null) {
          return;
        }
        // Created as a daemon timer, so it does not keep the JVM alive.
        timer = new Timer(true);
        TimerTask aniTask = new TimerTask() {
          @Override
          public void run() {
            // The task runs on the timer thread, but SWT widgets may only be touched on the UI
            // thread, so the step is handed over.
            GUIHelper.executeInUIThread(WelcomeWizardPage.this, new Runnable() {
              @Override
              public void run() {
                // After the last image, the show wraps back to the first.
                if (slideShowComposite.canNext()) {
                  slideShowComposite.nextPic();
                } else {
                  slideShowComposite.goTo(0);
                }
                WelcomeWizardPage.this.updatePicSwitchBtn();
              }
            });
          }
        };
        // The first step comes after 3000 ms, then every 3700 ms at a fixed rate.
        timer.scheduleAtFixedRate(aniTask, SLIDE_INTERVAL, SLIDE_DURATION + SLIDE_INTERVAL);
      }
    });
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Shows each arrow only when a move in its direction is possible, so the arrows disappear at the
   * ends of the sequence.
   */
  protected void updatePicSwitchBtn() {
    btnPrevPic.setVisible(slideShowComposite.canPrev());
    btnNextPic.setVisible(slideShowComposite.canNext());
  }

  private void openNextPage(Shell nextPage) {
    // The flag must be set before close() because close fires the shell-closed listener. Without
    // it, the application would exit instead of moving on.
    chooseSuccess_ = true;
    close();

    // The next page is opened after this window has closed, which avoids showing both at once.
    nextPage.open();
    nextPage.layout();
  }

}
