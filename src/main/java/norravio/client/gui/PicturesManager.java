/*
 * Maps UI pictures to classpath resource paths and loads them as SWT images, choosing variants by
 * platform, system bar colour, language, button hover state and display density. The constants are
 * either full resource paths or names relative to the 1x and 2x picture folders, and the %s
 * templates among them are filled in by the getter methods. Relative names go through getImage,
 * which on a retina display tries the 2x folder first and falls back to the 1x file. Tray icons
 * are built once per NotifyIconType and kept in a static map, and on retina the 2x picture is
 * attached to the 1x image before it is cached, so later calls return that same Image.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import norravio.client.common.BasicUtils;
import norravio.client.common.Platform;
import norravio.client.gui.FolderDragDropComposite.SyncMode;
import norravio.client.gui.ui.ExButton.HoverState;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.ReflectionUtils;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

public final class PicturesManager {

  /**
   * Written to only by addRepresentation, and only at debug level, when attaching a retina picture
   * fails.
   */
  private static final Logger logger = LogManager
      .getLogger(PicturesManager.class);

  /**
   * Cache for getNotifyIcon, keyed by icon type. NONE never gets an entry because
   * getNotifyIconName throws for it, which leaves at most six keys, one fewer than the enum has
   * values.
   */
  private static final Map<NotifyIconType, Image> notifyIcons =
      new HashMap<NotifyIconType, Image>(
          NotifyIconType.values().length - 1);

  /**
   * Base folder for relative picture names. getImage rejects any name that already starts with
   * this prefix, so the full-path constants below cannot be passed to it.
   */
  private static final String PIC_PATH_1X = "/norravio/client/gui/pics/";
  /**
   * Folder of double-density pictures, tried first by getImage only when the display is retina and
   * the caller asked for the retina variant.
   */
  private static final String PIC_PATH_2X = "/norravio/client/gui/pics@2x/";

  public static final String NORRAVIO_PIC =
      "/norravio/client/gui/pics/norravio.png";
  public static final String SIDEBAR_PIC =
      "/norravio/client/gui/pics/NorravioSideBar.png";
  public static final String SYNC_FOLDER_ICON_40PX =
      "/norravio/client/gui/pics/SyncFolder40px.png";
  public static final String SYNC_FOLDER_ICON_24PX =
      "/norravio/client/gui/pics/SyncFolder24px.png";
  public static final String SYNC_FOLDER_ON_DISK_ICON_24PX =
      "/norravio/client/gui/pics/SyncFolderOnDisk24px.png";
  public static final String SYNC_FOLDER_ICON_64PX =
      "/norravio/client/gui/pics/SyncFolder64px.png";
  public static final String SHARE_SYNC_FOLDER_ICON_64PX =
      "/norravio/client/gui/pics/ShareSyncFolder64px.png";
  public static final String SYNC_FOLDER_SETTING_ICON_64PX =
      "/norravio/client/gui/pics/SyncFolderSetting64px.png";
  public static final String NEW_SYNC_FOLDER =
      "/norravio/client/gui/pics/NewSyncFolder.jpg";
  public static final String GOOGLE_AUTHENTICATOR_LOGO =
      "/norravio/client/gui/pics/GoogleAuthenticatorLogo.png";
  public static final String FOLDER_EXISTS_NOTICE =
      "/norravio/client/gui/pics/folder_exists_notice.png";

  /**
   * Names relative to the 1x or 2x folder, used for tray icons on every platform except OS X.
   */
  private static final String ICON_NORRAVIO_64PX = "64px/norravio.png";
  private static final String ICON_PAUSED_64PX = "64px/paused.png";
  private static final String ICON_OOPS_64PX = "64px/oops.png";
  private static final String ICON_OFFLINE_64PX = "64px/offline.png";
  private static final String ICON_SYNCRHONIZING_64PX = "64px/synchronizing.png";
  private static final String ICON_SYNCRHONIZED_64PX = "64px/synchronized.png";

  public static final String FOLDER_ICON_16PX =
      "/norravio/client/gui/pics/16px/Folder_Icon_16px.png";

  /**
   * OS X tray templates. getNotifyIconName fills the %s with "white" on a dark system bar and
   * "dark" otherwise, giving for example "mac_tray/white/paused.png".
   */
  private static final String MAC_ICON_NORRAVIO = "mac_tray/%s/norravio.png";
  private static final String MAC_ICON_PAUSED = "mac_tray/%s/paused.png";
  private static final String MAC_ICON_OOPS = "mac_tray/%s/oops.png";
  private static final String MAC_ICON_OFFLINE = "mac_tray/%s/offline.png";
  private static final String MAC_ICON_SYNCRHONIZING =
      "mac_tray/%s/synchronizing.png";
  private static final String MAC_ICON_SYNCRHONIZED =
      "mac_tray/%s/synchronized.png";

  public static final String USER_READ_WRITE =
      "/norravio/client/gui/pics/user_rw.png";
  public static final String USER_READ =
      "/norravio/client/gui/pics/user_read.png";
  public static final String USER_WRITE =
      "/norravio/client/gui/pics/user_write.png";

  public static final String GUIDE1 =
      "/norravio/client/gui/pics/guide1.jpg";
  public static final String GUIDE2 =
      "/norravio/client/gui/pics/guide2.jpg";
  public static final String GUIDE3 =
      "/norravio/client/gui/pics/guide3.jpg";
  public static final String GUIDE4 =
      "/norravio/client/gui/pics/guide4.jpg";
  public static final String GUIDE5 =
      "/norravio/client/gui/pics/guide5.jpg";
  public static final String ERROR_ICON =
      "/norravio/client/gui/pics/Error.jpg";

  private static final String LINUX_DRAG_AND_DROP_PRIVATE =
      "/norravio/client/gui/pics/LinuxDragAndDrop_private.png";
  private static final String LINUX_DRAG_AND_DROP_SHARE =
      "/norravio/client/gui/pics/LinuxDragAndDrop_share.png";
  private static final String LINUX_DRAG_AND_DROP_RESYNC =
      "/norravio/client/gui/pics/LinuxDragAndDrop_resync.png";
  private static final String MAC_DRAG_AND_DROP_PRIVATE =
      "/norravio/client/gui/pics/MacDragAndDrop_private.png";
  private static final String MAC_DRAG_AND_DROP_SHARE =
      "/norravio/client/gui/pics/MacDragAndDrop_share.png";
  private static final String MAC_DRAG_AND_DROP_RESYNC =
      "/norravio/client/gui/pics/MacDragAndDrop_resync.png";

  /**
   * Button templates whose %s is replaced by "Normal", "Hover" or "Press" in getButtonPicName. The
   * result is then prefixed with the language folder.
   */
  private static final String BUTTON_SIGNIN_ = "SignIn_%s.png";
  private static final String BUTTON_SIGNUP_ = "SignUp_%s.png";
  private static final String BUTTON_ENTERPRISE_SIGNIN_ = "ep_SignIn_%s.png";
  private static final String BUTTON_SWITCH_USER_ = "SwitchUser_%s.png";

  public static final String WIZARD_SCENE1 =
      "/norravio/client/gui/pics/scene1.jpg";
  public static final String WIZARD_SCENE2 =
      "/norravio/client/gui/pics/scene2.jpg";
  public static final String WIZARD_SCENE3 =
      "/norravio/client/gui/pics/scene3.jpg";
  public static final String WIZARD_SCENE4 =
      "/norravio/client/gui/pics/scene4.jpg";

  public static final String NEXT_PIC = "/norravio/client/gui/pics/next_pic.png";
  public static final String PREV_PIC = "/norravio/client/gui/pics/prev_pic.png";
  public static final String INDICATION_PIC = "/norravio/client/gui/pics/indication.png";
  public static final String INDICATION_SELECTED_PIC = "/norravio/client/gui/pics/indication_selected.png";
  public static final String SYNC_NESTED_PIC = "/norravio/client/gui/pics/sync_folder_nested.png";
  public static final String SHIELD_PIC = "/norravio/client/gui/pics/green_shield.png";
  public static final String EMAIL_SUCCESS_S = "/norravio/client/gui/pics/email_success_s.png";
  public static final String EMAIL_SUCCESS = "/norravio/client/gui/pics/email_success.png";
  public static final String TICK = "/norravio/client/gui/pics/Tick.png";
  public static final String ALARM_PIC = "/norravio/client/gui/pics/alarm.png";
  public static final String FOLDER_ASK = "/norravio/client/gui/pics/folder_ask.png";
  public static final String LOADING_PIC = "/norravio/client/gui/pics/loading.gif";
  public static final String FOLDER_SYNCING = "/norravio/client/gui/pics/folder_sycing.png";
  public static final String TRASH_ICON = "/norravio/client/gui/pics/trash_icon.png";
  public static final String CHECK_ICON = "/norravio/client/gui/pics/check_icon.png";
  public static final String NORMAL_USER_ICON = "/norravio/client/gui/pics/normal_user_icon.png";
  public static final String ENTERPRISE_USER_ICON = "/norravio/client/gui/pics/ep_user_icon.png";

  // mainform
  public static final String MAIN_FORM_LOGO = "main_form_logo.png";
  /**
   * Main form button templates. They are filled like the sign-in templates but resolved against
   * the 1x folder, with no language folder.
   */
  private static final String BUTTON_MAIN_FORM_SETTINGS = "mainForm_settings_%s.png";
  private static final String BUTTON_MAIN_FORM_MINIMIZE = "mainForm_minimize_%s.png";
  private static final String BUTTON_MAIN_FORM_CLOSE = "mainForm_close_%s.png";
  public static final String INVITE_FRIENDS_HOVER_ICON = "invite_friends_hover_icon.png";
  public static final String INVITE_FRIENDS_ICON = "invite_friends_icon.png";
  public static final String SETTINGS_HOVER_ICON = "settings_hover_icon.png";
  public static final String SETTINGS_ICON = "settings_icon.png";
  public static final String SYNC_TO_DISK_HOVER_ICON = "sync_to_disk_hover_icon.png";
  public static final String SYNC_TO_DISK_ICON = "sync_to_disk_icon.png";
  public static final String OWN_SANDBOX = "own_sandbox.png";
  public static final String OTHERS_SANDBOX = "others_sandbox.png";
  public static final String OWN_SANDBOX_SMALL = "own_sandbox_small.png";
  public static final String OTHERS_SANDBOX_SMALL = "others_sandbox_small.png";
  public static final String SANDBOX_CLOUD = "sandbox_cloud.png";
  public static final String USER_HEAD_ICON = "user_head_icon.png";
  public static final String USER_HEAD_HOVER_ICON = "user_head_hover_icon.png";
  public static final String MENU_TRAIANGLE_ICON = "menu_triangle_icon.png";
  public static final String MENU_TRAIANGLE_HOVER_ICON = "menu_triangle_hover_icon.png";
  public static final String SWITCH_ACCOUNT_ICON = "/norravio/client/gui/pics/switch_account_icon.png";
  public static final String UPGRADE_ICON = "/norravio/client/gui/pics/upgrade_icon.png";
  public static final String PERSONAL_SYNC_ICON = "personal_sync.png";
  public static final String SHARED_SYNC_ICON = "shared_sync.png";
  public static final String SEARCH_HISTORY_ICON = "search_history_icon.png";
  public static final String SEARCH_HISTORY_HOVER_ICON = "search_history_hover_icon.png";
  public static final String SEARCH_ICON = "search_icon.png";
  public static final String SEARCH_HOVER_ICON = "search_hover_icon.png";
  public static final String CLEAR_SEARCH_ICON = "clear_search_icon.png";
  public static final String CLEAR_SEARCH_HOVER_ICON = "clear_search_hover_icon.png";
  public static final String SEARCH_FILE_ICON = "search_file_icon.png";
  public static final String SEARCH_FOLDER_ICON = "search_folder_icon.png";
  public static final String RESUME_SYNC_HOVER_ICON = "resume_sync_hover_icon.png";
  public static final String PAUSE_SYNC_HOVER_ICON = "pause_sync_hover_icon.png";
  public static final String RESUME_SYNC_ICON = "resume_sync_icon.png";
  public static final String PAUSE_SYNC_ICON = "pause_sync_icon.png";
  public static final String SYNC_FAILED_ICON = "sync_failed_icon.png";
  public static final String SYNCING_ICON = "syncing_icon.png";
  public static final String SYNC_PAUSE_ICON = "sync_pause_icon.png";
  public static final String SYNC_SUCCESS_ICON = "sync_success_icon.png";
  public static final String BOOKMARK_ICON = "bookmark_icon.png";
  public static final String BOOKMARK_HOVER_ICON = "bookmark_hover_icon.png";
  public static final String DEVICE_ICON = "device_icon.png";
  public static final String DEVICE_HOVER_ICON = "device_hover_icon.png";
  public static final String RESTORE_ICON = "restore_icon.png";
  public static final String RESTORE_HOVER_ICON = "restore_hover_icon.png";
  public static final String SHARE_ICON = "share_icon.png";
  public static final String SHARE_HOVER_ICON = "share_hover_icon.png";
  public static final String NEW_ICON = "new.png";
  public static final String GET_SHARE_LINK = "dragdropwizard/get_share_link.png";
  public static final String SEND_BY_EMAIL = "dragdropwizard/send_by_email.png";
  public static final String VIEW_FILE_HISTORY = "dragdropwizard/view_file_history.png";
  public static final String RESTORE_FILE_PIC = "restore_file_pic.png";
  public static final String SYNC_WITH_PIC = "sync_with_pc_pic.png";

  // qr code
  public static final String QR_CODE = "qr_code_pic.png";

  /**
   * Tray icon states. NONE has no picture, and asking for its icon ends in
   * IllegalArgumentException.
   */
  public enum NotifyIconType {
    NONE,
    NORMAL,
    PAUSED,
    OOPS,
    OFFLINE,
    SYNCING,
    SYNCED,
    ;
  }

  /**
   * Pairs a loaded image with whether it really came from the 2x folder. The flag is false on a
   * non-retina display and also when the 2x file was missing and the 1x file was loaded instead.
   */
  public static class RetinaImage {
    private boolean isRetina;

    private Image img;

    public RetinaImage(Image img, boolean isRetina) {
      this.img = img;
      this.isRetina = isRetina;
    }

    public boolean isRetina() {
      return isRetina;
    }

    public Image getImage() {
      return img;
    }
  }

  /**
   * Chooses the "zh" subfolder when BasicUtils.isChinese() is true and "en" otherwise, ending with
   * a slash so a file name can be appended directly.
   */
  private static String getPicPathWithLang() {
    return "/norravio/client/gui/pics/" + (BasicUtils.isChinese() ? "zh" : "en")
        + "/";
  }

  /**
   * Turns a template into a file name. For example BUTTON_SIGNIN_ with Hover gives
   * "SignIn_Hover.png". A null state makes the switch throw NullPointerException, and an enum
   * value not listed here throws IllegalArgumentException.
   */
  private static String getButtonPicName(String name, HoverState state) {
    String stateStr = null;
    switch (state) {
    case Normal:
      stateStr = "Normal";
      break;
    case Hover:
      stateStr = "Hover";
      break;
    case Press:
      stateStr = "Press";
      break;
    default:
      throw new IllegalArgumentException("unknown state");
    }
    return String.format(name, stateStr);
  }

  /**
   * Returns the cached image if there is one; otherwise it loads the 1x picture, enriches it on
   * retina and caches it. Because the cache is never cleared, a later change to
   * GUIHelper.isDarkSystemBar does not reach icons that were already built.
   */
  public static Image getNotifyIcon(NotifyIconType type) {
    if (notifyIcons.containsKey(type))
      return notifyIcons.get(type);

    String picName = getNotifyIconName(type);
    // The 1x image is the one returned and cached. On retina the 2x picture only adds a
    // representation to it.
    Image img = getImage(picName);
    if (GUIHelper.isRetina) {
      RetinaImage retinaImg = getRetinaImage(picName);
      // When the 2x file is absent, getImage has already fallen back to 1x, so there is nothing
      // extra to attach.
      if (retinaImg.isRetina) {
        addRepresentation(img, retinaImg.getImage());
      }
    }

    notifyIcons.put(type, img);
    return img;
  }

  /**
   * 找到合适的系统托盘图标
   */
  private static String getNotifyIconName(final NotifyIconType type) {
    // On OS X the name is a template that still needs the bar colour. Elsewhere it is final, e.g.
    // SYNCING gives "64px/synchronizing.png".
    String name;
    final boolean osx = Platform.isOSX();
    switch (type) {
    case NORMAL:
      name = osx ? MAC_ICON_NORRAVIO : ICON_NORRAVIO_64PX;
      break;
    case PAUSED:
      name = osx ? MAC_ICON_PAUSED : ICON_PAUSED_64PX;
      break;
    case OOPS:
      name = osx ? MAC_ICON_OOPS : ICON_OOPS_64PX;
      break;
    case OFFLINE:
      name = osx ? MAC_ICON_OFFLINE : ICON_OFFLINE_64PX;
      break;
    case SYNCING:
      name = osx ? MAC_ICON_SYNCRHONIZING : ICON_SYNCRHONIZING_64PX;
      break;
    case SYNCED:
      name = osx ? MAC_ICON_SYNCRHONIZED : ICON_SYNCRHONIZED_64PX;
      break;
    default:
      throw new IllegalArgumentException(
          "Unknown notify icon type " + type);
    }

    // 只有mac的图保存了两份，根据系统栏的风格（black/white）取相应的图
    if (osx) {
      // Example: SYNCED on OS X with a dark system bar gives "mac_tray/white/synchronized.png".
      // Non-OS X names contain no %s and skip this step.
      name = String.format(name, GUIHelper.isDarkSystemBar ? "white" : "dark");
    }

    return name;
  }

  /**
   * @return 对应folderDragDropComposite中的3种拖拽图片
   */
  public static String getDragAndDropImage(final SyncMode mode) {
    // Every platform other than OS X gets the Linux picture. Unlike getImage names, the returned
    // strings are full resource paths.
    boolean osx = Platform.isOSX();
    // A null mode makes the switch throw NullPointerException. An unlisted value falls through to
    // the throw after the switch.
    switch (mode) {
    case Private:
      return osx ? MAC_DRAG_AND_DROP_PRIVATE : LINUX_DRAG_AND_DROP_PRIVATE;
    case Share:
      return osx ? MAC_DRAG_AND_DROP_SHARE : LINUX_DRAG_AND_DROP_SHARE;
    case Resync:
      return osx ? MAC_DRAG_AND_DROP_RESYNC : LINUX_DRAG_AND_DROP_RESYNC;
    }
    throw new IllegalArgumentException("unknown mode");
  }

  public static String getSignInBtn(HoverState state) {
    // Example: on a Chinese locale with Press this gives
    // "/norravio/client/gui/pics/zh/SignIn_Press.png".
    return getPicPathWithLang() + getButtonPicName(BUTTON_SIGNIN_, state);
  }

  public static String getSignUpBtn(HoverState state) {
    return getPicPathWithLang() + getButtonPicName(BUTTON_SIGNUP_, state);
  }

  public static String getEpSignInBtn(HoverState state) {
    return getPicPathWithLang() + getButtonPicName(BUTTON_ENTERPRISE_SIGNIN_, state);
  }

  public static String getNewSignInBtn(HoverState state) {
    // Uses the switch-user template despite the method name, so it yields "SwitchUser_<state>.png"
    // under the language folder.
    return getPicPathWithLang() + getButtonPicName(BUTTON_SWITCH_USER_, state);
  }

  public static String getMainFormSettingsBtn(HoverState state) {
    // Gives a full 1x path such as "/norravio/client/gui/pics/mainForm_settings_Normal.png". The
    // main form buttons have no language folder.
    return PIC_PATH_1X + getButtonPicName(BUTTON_MAIN_FORM_SETTINGS, state);
  }

  public static String getMainFormMinimizeBtn(HoverState state) {
    return PIC_PATH_1X + getButtonPicName(BUTTON_MAIN_FORM_MINIMIZE, state);
  }

  public static String getMainFormCloseBtn(HoverState state) {
    return PIC_PATH_1X + getButtonPicName(BUTTON_MAIN_FORM_CLOSE, state);
  }

  /**
   * Asks for the 2x variant. Off retina, or when no 2x file exists, the result holds the 1x image
   * with isRetina false.
   */
  public static RetinaImage getRetinaImage(final String picName) {
    return getImage(picName, true);
  }

  /**
   * Always loads from the 1x folder, whatever the display density.
   */
  public static Image getImage(final String picName) {
    return getImage(picName, false).getImage();
  }

  private static RetinaImage getImage(final String picName, boolean useRetina) {
    // A null picName throws NullPointerException here. A full path under the 1x folder throws
    // IllegalArgumentException, because prefixing it again would give a path that does not exist.
    Preconditions.checkArgument(!picName.startsWith(PIC_PATH_1X),
        "name can't starts with pictures path");

    // The 2x folder is used only when both the caller and the display ask for it.
    useRetina = GUIHelper.isRetina && useRetina;
    String path = useRetina ? PIC_PATH_2X : PIC_PATH_1X;
    boolean isRetina = useRetina;

    // 如果retina图不存在的话，fallback使用1x图
    URL url = PicturesManager.class.getResource(path + picName);

    // Example on retina: for "64px/oops.png" it checks
    // "/norravio/client/gui/pics@2x/64px/oops.png". If that resource is missing, it loads
    // "/norravio/client/gui/pics/64px/oops.png" and reports isRetina false. Off retina the lookup
    // result is not used.
    if (url == null && useRetina) {
      isRetina = false;
      path = PIC_PATH_1X;
    }
    // The image is fetched through SWTResourceManager using the path finally chosen, so loading
    // and lifetime are handled by that manager rather than here.
    Image img = SWTResourceManager.getImage(PicturesManager.class,
        path + picName);
    return new RetinaImage(img, isRetina);
  }

  /**
   * 通过反射把retina图的representation附加到原图上
   */
  private static void addRepresentation(Image srcImg, Image retinaImg) {
    // Sits outside the try block, so calling this off retina throws IllegalStateException to the
    // caller instead of being logged.
    Preconditions.checkState(GUIHelper.isRetina,
        "the api only worked for mac retina");
    try {
      // Relies on SWT's Cocoa internals. It reads the retina image's representation, gets the
      // native handle of the source image, and calls its addRepresentation with NSImageRep as the
      // declared parameter type.
      Object rep = ReflectionUtils.invokeMethod(retinaImg, "getRepresentation",
          null, null);
      Object handle = ReflectionUtils.getFieldValue(srcImg, "handle");
      Class<?> repClass = Class
          .forName("org.eclipse.swt.internal.cocoa.NSImageRep");
      ReflectionUtils.invokeMethod(handle, "addRepresentation",
          new Class[] {
              repClass
          }, new Object[] {
              rep
          });
    } catch (Exception e) {
      // Any reflection or platform failure is swallowed. The source image then stays 1x-only, and
      // the error shows only when debug logging is on.
      if (logger.isDebugEnabled()) {
        logger.debug("attach retina image failed", e);
      }
    }
  }
}
