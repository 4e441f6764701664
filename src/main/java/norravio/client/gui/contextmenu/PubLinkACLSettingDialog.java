/*
 * Shows a modal SWT dialog that edits who may open a published link, plus its expiry, password,
 * download and upload switches, and sends the result to the server. The constructor builds the
 * widgets, fills them from the given PublishedObjectInfo, and loads the user's contacts on a
 * background thread. open() then runs the event loop until the shell is disposed and returns
 * SWT.OK or SWT.CANCEL. When the second access choice is selected, OK first has checkEmailList
 * parse and check the list text. applyNewACLSettings then copies the other widgets into the info
 * object and publishes it in the background, closing the dialog on success. Group lines in the
 * list text are turned back into group ids through cachedGroupIds, which both initWidgets and
 * selectFromContacts fill.
 */
package norravio.client.gui.contextmenu;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ContactList;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;
import norravio.client.common.WebACL;
import norravio.client.common.WebACL.ACL;
import norravio.client.common.WebACL.Group;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.ContactSelectDialog;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PubLinkACLSettingDialog extends Dialog {
    /**
     * Upper bound on distinct accounts in an authorized list; groups are not counted against it.
     */
    private static final int MAX_READERS = 100;
    /**
     * Appended to each group name in the list text, so a group line reads as the name followed by
     * the translated group label in angle brackets; checkEmailList recognizes group lines by that
     * same label.
     */
    private static final String GROUP_NAME_SUFFIX = String.format(
            "<%s>", Translations.getString("ContactSelectDialog.others.group")); //$NON-NLS-1$ //$NON-NLS-2$
    private NorravioPath norravioPath_;
    /**
     * Pending publish request; applyNewACLSettings ignores another OK click while it is still
     * running.
     */
    private Future<?> bgRequest_;
    /**
     * Value returned by open(); it stays SWT.CANCEL unless a publish request succeeds.
     */
    private int result_ = SWT.CANCEL;
    /** [groupName -> gid] */
    private Map<String, Integer> cachedGroupIds;
    /**
     * Starts as an empty ContactList and is replaced on the UI thread when the background request
     * returns, so the contact picker shows the empty list if opened before then.
     */
    private ContactList contactList;
    /**
     * Edited in place by widget listeners, then replaced by the server's reply after a successful
     * publish; callers read it back through getPubObjectInfo.
     */
    private PublishedObjectInfo pubObjInfo_;
    protected Shell shlACLSetting;
    private Composite compositeACL;
    private Text txtACL;
    private Label lblNotification;
    private Label lblAnonymousTip;
    private Button btnOK;
    private Button btnCancel;
    private Button btnContacts;
    private Combo comboDropDown;
    private Label lblExpireTime;
    private Text textPassword;
    private Button btnEnableExpireTime;
    private DateTime dateTimeExpireDate;
    private Label lblPassword;
    private Label lblDisableDownload;
    private Label lblEnableUpload;
    private Button btnDisableDownload;
    private Button btnEnableUpload;
    private DateTime dateTimeExpireTime;
    private Button btnEnablePassword;

    /**
     * @param norravioPath object to be published
     */
    public PubLinkACLSettingDialog(Shell parent, NorravioPath norravioPath,
            PublishedObjectInfo pubObjInfo) {
        // Both arguments are checked for null before any widget is built.
        super(parent);
        Preconditions.checkNotNull(norravioPath);
        Preconditions.checkNotNull(pubObjInfo);
        norravioPath_ = norravioPath;
        cachedGroupIds = Maps.newHashMap();
        pubObjInfo_ = pubObjInfo;
        // createContents must run before initWidgets, because initWidgets sets the selection, text
        // and visibility of the widgets built there.
        createContents();
        initWidgets();

        contactList = new ContactList();
        BackgroundExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread; the result is handed to the UI thread, where this
                // field and the widgets are read.
                final ContactList tmp = NorravioRequestHelper.getUserContacts();
                GUIHelper.executeInUIThread(shlACLSetting, new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may be closed before the contacts arrive, in which case the
                        // result is dropped.
                        if (shlACLSetting.isDisposed()) {
                            return;
                        }
                        contactList = tmp;
                    }
                });
            }
        });
    }

    /**
     * Blocks the caller in the SWT event loop until the shell is disposed, whether by Cancel, the
     * window's close box or a successful publish.
     */
    public int open() {
        shlACLSetting.open();
        shlACLSetting.layout();
        Display display = shlACLSetting.getDisplay();
        while (!shlACLSetting.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result_;
    }

    private void createContents() {
        shlACLSetting = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shlACLSetting.setSize(445, 374);
        GUIHelper.centerShell(shlACLSetting);
        shlACLSetting
                .setText(Translations.getString("PubLinkACLSettingDialog.shlACLSetting.text")); //$NON-NLS-1$

        compositeACL = new Composite(shlACLSetting, SWT.NONE);
        compositeACL.setBounds(0, 0, 439, 301);

        btnContacts = new Button(compositeACL, SWT.NONE);
        btnContacts.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectFromContacts();
            }
        });
        btnContacts.setBounds(311, 43, 91, 24);
        btnContacts.setText(Translations.getString("PubLinkACLSettingDialog.btnContacts.text")); //$NON-NLS-1$

        Label lblTitle = new Label(compositeACL, SWT.NONE);
        lblTitle.setBounds(20, 20, 409, 17);
        lblTitle.setText(Translations.getString("PubLinkACLSettingDialog.lblTitle.text")); //$NON-NLS-1$

        lblAnonymousTip = new Label(compositeACL, SWT.WRAP);
        lblAnonymousTip.setBounds(20, 73, 382, 72);
        lblAnonymousTip
                .setText(Translations.getString("PubLinkACLSettingDialog.lblAnonymousTip.text")); //$NON-NLS-1$
        lblAnonymousTip.setVisible(false);

        // Shown only inside a GUI designer; at run time initWidgets and the combo listener decide
        // whether it is visible.
        txtACL = new Text(compositeACL, SWT.BORDER | SWT.MULTI);
        txtACL.setBounds(20, 73, 383, 72);
        txtACL.setVisible(Beans.isDesignTime());

        comboDropDown = new Combo(compositeACL, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        comboDropDown.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Choices are handled by index. In team-only mode the list has two entries, and
                // index 0 (all team members) still maps to SIGNIN_USER and index 1 to AUTHORIZED.
                if (comboDropDown.getSelectionIndex() == 0) {
                    lblAnonymousTip.setVisible(false);
                    txtACL.setVisible(false);
                    txtACL.setEnabled(false);
                    btnContacts.setVisible(false);
                    // The ACL type is written into pubObjInfo_ as soon as a choice is made, not
                    // when OK is pressed.
                    pubObjInfo_.setAcl(ACL.SIGNIN_USER.getID());
                } else if (comboDropDown.getSelectionIndex() == 1) {
                    lblAnonymousTip.setVisible(false);
                    txtACL.setVisible(true);
                    txtACL.setEnabled(true);
                    btnContacts.setVisible(true);
                    pubObjInfo_.setAcl(ACL.AUTHORIZED.getID());
                } else if (comboDropDown.getSelectionIndex() == 2) {
                    lblAnonymousTip.setVisible(true);
                    txtACL.setVisible(false);
                    btnContacts.setVisible(false);
                    pubObjInfo_.setAcl(ACL.PUBLIC.getID());
                }
            }
        });
        comboDropDown.setLocation(20, 45);
        comboDropDown.setSize(257, 22);
        comboDropDown.add(Translations.getString("PubLinkACLSettingDialog.btnRadioNorravioUser.text")); //$NON-NLS-1$
        comboDropDown.add(Translations.getString("PubLinkACLSettingDialog.btnRadioAuthorized.text")); //$NON-NLS-1$
        comboDropDown.add(Translations.getString("PubLinkACLSettingDialog.btnRadioEveryone.text")); //$NON-NLS-1$
        // Selecting in code does not fire the selection listener; initWidgets sets the real choice
        // and matching visibility afterwards.
        comboDropDown.select(0);

        lblExpireTime = new Label(compositeACL, SWT.NONE);
        lblExpireTime.setBounds(20, 174, 79, 14);
        lblExpireTime.setText(Translations.getString("PubLinkACLSettingDialog.lblExpireTime.text")); //$NON-NLS-1$

        btnEnableExpireTime = new Button(compositeACL, SWT.TOGGLE);
        btnEnableExpireTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The date and time pickers are read by applyNewACLSettings only while this toggle
                // is on.
                if (btnEnableExpireTime.getSelection()) {
                    btnEnableExpireTime.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
                    dateTimeExpireDate.setVisible(true);
                    dateTimeExpireTime.setVisible(true);
                } else {
                    btnEnableExpireTime.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
                    dateTimeExpireDate.setVisible(false);
                    dateTimeExpireTime.setVisible(false);
                }
            }
        });
        btnEnableExpireTime.setBounds(136, 172, 73, 24);
        btnEnableExpireTime.setText(Translations.getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$

        dateTimeExpireDate = new DateTime(compositeACL, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
        dateTimeExpireDate.setBounds(210, 174, 105, 20);

        dateTimeExpireTime = new DateTime(compositeACL, SWT.BORDER | SWT.TIME | SWT.SHORT | SWT.DROP_DOWN);
        dateTimeExpireTime.setBounds(320, 174, 86, 20);

        lblPassword = new Label(compositeACL, SWT.NONE);
        lblPassword.setBounds(20, 207, 110, 14);
        lblPassword.setText(Translations.getString("PubLinkACLSettingDialog.lblPassword.text")); //$NON-NLS-1$

        textPassword = new Text(compositeACL, SWT.BORDER);
        textPassword.setBounds(210, 204, 105, 20);

        lblDisableDownload = new Label(compositeACL, SWT.NONE);
        lblDisableDownload.setBounds(20, 237, 110, 14);
        lblDisableDownload.setText(Translations
                .getString("PubLinkACLSettingDialog.lblDisableDownload.text")); //$NON-NLS-1$

        lblEnableUpload = new Label(compositeACL, SWT.NONE);
        lblEnableUpload.setBounds(20, 266, 110, 14);
        lblEnableUpload
                .setText(Translations.getString("PubLinkACLSettingDialog.lblEnableUpload.text")); //$NON-NLS-1$

        btnDisableDownload = new Button(compositeACL, SWT.TOGGLE);
        btnDisableDownload.setText(Translations.getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
        btnDisableDownload.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (btnDisableDownload.getSelection()) {
                    btnDisableDownload.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
                } else {
                    btnDisableDownload.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
                }
            }
        });
        btnDisableDownload.setBounds(136, 233, 73, 24);

        btnEnableUpload = new Button(compositeACL, SWT.TOGGLE);
        btnEnableUpload.setText(Translations.getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
        btnEnableUpload.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (btnEnableUpload.getSelection()) {
                    btnEnableUpload.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
                } else {
                    btnEnableUpload.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
                }
            }
        });
        btnEnableUpload.setBounds(136, 262, 73, 24);

        btnEnablePassword = new Button(compositeACL, SWT.TOGGLE);
        btnEnablePassword.setText(Translations
                .getString("PubLinkACLSettingDialog.btnEnablePassword.text")); //$NON-NLS-1$
        btnEnablePassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (btnEnablePassword.getSelection()) {
                    btnEnablePassword.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
                    textPassword.setVisible(true);
                    // Turning the password on replaces any text with a fresh six-character string
                    // from StringUtils.randomString. Turning it off only hides the field, and
                    // applyNewACLSettings then sends an empty password.
                    textPassword.setText(StringUtils.randomString(6));
                } else {
                    btnEnablePassword.setText(Translations
                            .getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
                    textPassword.setVisible(false);

                }
            }
        });
        btnEnablePassword.setBounds(136, 203, 73, 24);

        // Placed on the shell rather than on compositeACL, so it stays visible after
        // applyNewACLSettings hides the form composite.
        lblNotification = new Label(shlACLSetting, SWT.CENTER);
        lblNotification.setBounds(10, 150, 419, 17);
        lblNotification
                .setText(Translations.getString("PubLinkACLSettingDialog.lblNotification.text")); //$NON-NLS-1$
        lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
        lblNotification.setVisible(false);

        btnOK = new Button(shlACLSetting, SWT.NONE);
        btnOK.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only the authorized-list choice needs parsing. When checkEmailList rejects the
                // text, it has already shown its own message, and the dialog stays open.
                if (comboDropDown.getSelectionIndex() == 1 && !checkEmailList()) {
                    return;
                }
                applyNewACLSettings();
            }
        });
        btnOK.setBounds(349, 307, 80, 27);
        btnOK.setText(Translations.getString("PubLinkACLSettingDialog.btnOk.text")); //$NON-NLS-1$
        shlACLSetting.setDefaultButton(btnOK);

        btnCancel = new Button(shlACLSetting, SWT.NONE);
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Leaves result_ at SWT.CANCEL, but ACL choices the combo listener already pushed
                // into pubObjInfo_ remain there.
                shlACLSetting.close();
            }
        });
        btnCancel.setBounds(263, 307, 80, 27);
        btnCancel.setText(Translations.getString("PubLinkACLSettingDialog.btnCancel.text")); //$NON-NLS-1$
    }

    /**
     * Appends the picked groups, then the picked users, to the list text, one entry per line
     * separated by Text.DELIMITER.
     */
    private void selectFromContacts() {
        ContactSelectDialog dialog = new ContactSelectDialog(shlACLSetting, contactList);
        if (dialog.open() == SWT.OK) {
            String accounts = txtACL.getText();
            StringBuilder sb = new StringBuilder(accounts);
            // Adds a delimiter only when the existing text lacks a trailing one, so the first new
            // entry starts on its own line without leaving an empty line.
            if (!Strings.isNullOrEmpty(accounts) && !accounts.endsWith(Text.DELIMITER)) {
                sb.append(Text.DELIMITER);
            }

            Map<String, String> users = dialog.getSelectedUsers();
            Map<Integer, String> groups = dialog.getSelectedGroups();

            for (Entry<Integer, String> group : groups.entrySet()) {
                // Records name to gid so checkEmailList can resolve the group line; picking
                // another group with the same name overwrites the earlier gid.
                cachedGroupIds.put(group.getValue(), group.getKey());
                sb.append(group.getValue() + GROUP_NAME_SUFFIX);
                sb.append(Text.DELIMITER);
            }
            for (Entry<String, String> user : users.entrySet()) {
                sb.append(StringUtils.getFriendlyAccount(user.getKey(), user.getValue()));
                sb.append(Text.DELIMITER);
            }
            txtACL.setText(sb.toString());
        }
    }

    /**
     * Loads the combo choice, list text, expiry, password and toggle states from pubObjInfo_.
     */
    private void initWidgets() {
        // 团队私密分享下，无法设置 ACL 为公开访问
        if (pubObjInfo_.isShareOutOfTeamDisabled()) {
            // Team-only mode offers two choices, so the combo listener's index 0 and 1 branches
            // still apply and its index 2 branch cannot be reached.
            comboDropDown.removeAll();
            comboDropDown
                    .add(Translations.getString("PubLinkACLSettingDialog.shareScope.allTeamMembers.text")); //$NON-NLS-1$
            comboDropDown.add(Translations.getString("PubLinkACLSettingDialog.btnRadioAuthorized.text")); //$NON-NLS-1$
        }

        // An ACL type other than the three handled cases raises FatalException.
        switch (pubObjInfo_.getACLType()) {
            case SIGNIN_USER:
                comboDropDown.select(0);
                lblAnonymousTip.setVisible(false);
                txtACL.setVisible(false);
                txtACL.setEnabled(false);
                btnContacts.setVisible(false);
                break;

            case AUTHORIZED:
                comboDropDown.select(1);
                txtACL.setVisible(true);
                txtACL.setEnabled(true);
                lblAnonymousTip.setVisible(false);
                btnContacts.setVisible(true);
                StringBuilder sb = new StringBuilder();
                // Rebuilds the list text with one line per group, then one per account, caching
                // each group's gid for checkEmailList.
                for (Group group : pubObjInfo_.getGroups()) {
                    cachedGroupIds.put(group.name, group.gid);
                    sb.append(group.name + GROUP_NAME_SUFFIX);
                    sb.append(Text.DELIMITER);
                }
                for (String email : pubObjInfo_.getAclist()) {
                    sb.append(email);
                    sb.append(Text.DELIMITER);
                }
                txtACL.setText(sb.toString());
                break;

            case PUBLIC:
                // When public sharing is not offered, falls back to the first choice and also
                // rewrites the stored ACL to SIGNIN_USER.
                if (pubObjInfo_.isShareOutOfTeamDisabled()) {
                    comboDropDown.select(0);
                    btnContacts.setVisible(false);
                    pubObjInfo_.setAcl(ACL.SIGNIN_USER.getID());
                } else {
                    comboDropDown.select(2);
                    // On open, the anonymous tip shows only for users who are not paid users,
                    // while the combo listener shows it for anyone who picks index 2.
                    if (!RuntimeContext.getContext().isPaidUser()) {
                        lblAnonymousTip.setVisible(true);
                    }
                    txtACL.setVisible(false);
                    btnContacts.setVisible(false);
                }
                break;

            default:
                throw new FatalException("we should never be here"); //$NON-NLS-1$
        }

        // A positive value means an expiry is set; zero or below is treated as none. Calendar and
        // DateTime both count months from 0, so a March expiry is passed as month 2 with no
        // adjustment.
        if (pubObjInfo_.getExpireMillsSinceEpoch() > 0) {
            btnEnableExpireTime.setSelection(true);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(pubObjInfo_.getExpireMillsSinceEpoch());
            dateTimeExpireDate
                    .setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            dateTimeExpireTime.setTime(
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));

        } else {
            btnEnableExpireTime.setSelection(false);
            dateTimeExpireDate.setVisible(false);
            dateTimeExpireTime.setVisible(false);
        }

        // A null or empty password counts as no password, which matches the empty string
        // applyNewACLSettings sends when the toggle is off.
        if (!Strings.isNullOrEmpty(pubObjInfo_.getPassword())) {
            btnEnablePassword.setSelection(true);
            btnEnablePassword.setText(Translations
                    .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
            textPassword.setVisible(true);
            textPassword.setText(pubObjInfo_.getPassword());
        } else {
            btnEnablePassword.setSelection(false);
            btnEnablePassword.setText(Translations
                    .getString("PubLinkACLSettingDialog.btnToggle.text_No")); //$NON-NLS-1$
            textPassword.setVisible(false);
        }

        // The download and upload toggles are changed only when their flag is set; otherwise they
        // keep the unselected state and "No" text from createContents.
        if (pubObjInfo_.isDownloadDisabled()) {
            btnDisableDownload.setSelection(true);
            btnDisableDownload.setText(Translations
                    .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
        }

        if (pubObjInfo_.isEnableUpload()) {
            btnEnableUpload.setSelection(true);
            btnEnableUpload.setText(Translations
                    .getString("PubLinkACLSettingDialog.btnToggle.text_Yes")); //$NON-NLS-1$
        }
    }

    /**
     * Parses the list text into distinct groups and accounts. On success it stores them in
     * pubObjInfo_ and returns true; otherwise it warns, keeps only the valid entries in the text
     * and returns false.
     */
    private boolean checkEmailList() {
        // Splits on \n, \r\n or a lone \r, so text with any line-ending style divides into lines.
        String[] userArray = txtACL.getText().split("(\r*\n|\r)"); //$NON-NLS-1$
        Map<String, String> users = Maps.newHashMap();
        Map<String, Group> groups = Maps.newHashMap();
        List<String> invalidInputs = Lists.newArrayList();
        boolean hasInvalidGroupName = false;

        // The lazy first group takes the text before an optional trailing <...>. For "Ann <x>",
        // the title is "Ann " (trimmed below to "Ann") and the desc is "x". A line without the
        // bracketed ending yields the whole line as title and a null desc.
        Pattern pattern = Pattern.compile("^(.+?)(?:<(.+)>)?$"); //$NON-NLS-1$
        for (String user : userArray) {
            String trimedRecipient = user.trim();
            if (0 == trimedRecipient.length()) {
                continue;
            }

            Matcher matcher = pattern.matcher(trimedRecipient);
            boolean found = matcher.find();
            // checkState throws IllegalStateException if the pattern finds no match in the trimmed
            // line.
            Preconditions.checkState(found);
            String title = matcher.group(1).trim();
            String desc = matcher.group(2);
            boolean hasDesc = !Strings.isNullOrEmpty(desc);
            // A group line is accepted only if its label equals the translated group label and its
            // name is in cachedGroupIds. Other names are rejected and set hasInvalidGroupName.
            if (hasDesc && desc.equals(Translations.getString("ContactSelectDialog.others.group"))) { //$NON-NLS-1$
                String groupName = title;
                Integer gid = cachedGroupIds.get(groupName);
                if (gid == null) {
                    invalidInputs.add(trimedRecipient);
                    hasInvalidGroupName = true;
                } else {
                    if (!groups.containsKey(groupName)) {
                        Group group = new Group();
                        group.gid = gid;
                        group.name = groupName;
                        groups.put(groupName, group);
                    }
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

        // Joins the rejected lines with ", " for the warning. The message key is the group-name
        // text if any group line was rejected, otherwise the malformed-input text.
        if (invalidInputs.size() > 0) {
            Iterator<String> iterator = invalidInputs.iterator();
            StringBuilder sb = new StringBuilder(iterator.next());
            while (iterator.hasNext()) {
                sb.append(", "); //$NON-NLS-1$
                sb.append(iterator.next());
            }
            GUIHelper.messageBox(
                shlACLSetting,
                Translations.getString("Common.tipsTitle"), //$NON-NLS-1$
                String.format(Translations.getString("PubByEmailWindow.others." //$NON-NLS-1$
                        + (hasInvalidGroupName ? "invalidGroupName" : "inputIsMailformed")), //$NON-NLS-1$ //$NON-NLS-2$
                    sb.toString()), SWT.ICON_WARNING);
            // Rewrites the text with only the accepted groups and accounts, dropping rejected
            // lines, so pressing OK again submits the remaining list; HashMap order may reorder
            // entries.
            sb = new StringBuilder();
            for (String groupName : groups.keySet()) {
                sb.append(groupName + GROUP_NAME_SUFFIX);
                sb.append(Text.DELIMITER);
            }
            for (Entry<String, String> user : users.entrySet()) {
                sb.append(StringUtils.getFriendlyAccount(user.getKey(), user.getValue()));
                sb.append(Text.DELIMITER);
            }
            txtACL.setText(sb.toString());
            return false;
        }
        Set<String> accountList = users.keySet();
        // Counts distinct accounts only: 101 accounts are rejected, while 100 accounts plus any
        // number of groups pass.
        if (accountList.size() > MAX_READERS) {
            MessageBox msgBox = new MessageBox(shlACLSetting, SWT.OK | SWT.ICON_WARNING);
            msgBox.setText(Translations.getString("PubLinkACLSettingDialog.error.tooManyAccounts")); //$NON-NLS-1$
            msgBox.setMessage(String.format(
                Translations.getString("PubLinkACLSettingDialog.error.tooManyAccountsFmt"), //$NON-NLS-1$
                MAX_READERS));
            msgBox.open();
            return false;
        }

        // Both lists from the new WebACL are copied into fresh ArrayLists before being stored in
        // pubObjInfo_.
        WebACL newACL = WebACL.getInstance(ACL.AUTHORIZED, accountList, groups.values());
        pubObjInfo_.setAclist(new ArrayList<String>(newACL.getAcList()));
        pubObjInfo_.setGroups(new ArrayList<Group>(newACL.getGroups()));
        return true;
    }

    /**
     * Copies expiry, password and toggles into pubObjInfo_, then publishes on a background thread
     * while the form is hidden and OK is disabled.
     */
    private void applyNewACLSettings() {
        // Ignores the click while an earlier publish is still running.
        if (bgRequest_ != null && !bgRequest_.isDone()) {
            return;
        }

        if (btnEnableExpireTime.getSelection()) {
            Calendar calendar = Calendar.getInstance();
            // The five-field set leaves seconds and milliseconds at those of the current moment
            // taken by getInstance; DateTime months are 0-based like Calendar's, so no adjustment
            // is made.
            calendar.set(dateTimeExpireDate.getYear(), dateTimeExpireDate.getMonth(),
                dateTimeExpireDate.getDay(), dateTimeExpireTime.getHours(),
                dateTimeExpireTime.getMinutes());
            pubObjInfo_.setExpireMillsSinceEpoch(calendar.getTimeInMillis());
        } else {
            pubObjInfo_.setExpireMillsSinceEpoch(0);
        }
        // Sends an empty string when the toggle is off, matching the no-password test in
        // initWidgets.
        pubObjInfo_.setPassword(btnEnablePassword.getSelection() ? textPassword.getText() : ""); //$NON-NLS-1$

        pubObjInfo_.setDownloadDisabled(btnDisableDownload.getSelection());

        pubObjInfo_.setEnableUpload(btnEnableUpload.getSelection());

        // Hides the whole form and shows lblNotification, which stays on the shell.
        compositeACL.setVisible(false);
        lblNotification.setVisible(true);
        btnOK.setEnabled(false);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the background thread; the server's reply replaces pubObjInfo_ here.
                    pubObjInfo_ = NorravioRequestHelper.publishObject(norravioPath_, pubObjInfo_);
                    GUIHelper.executeInUIThread(shlACLSetting, new Runnable() {
                        @Override
                        public void run() {
                            if (shlACLSetting.isDisposed()) {
                                return;
                            }
                            // Only this success path sets result_ to SWT.OK before closing.
                            result_ = SWT.OK;
                            shlACLSetting.close();
                        }

                    });
                } catch (final Exception e) {
                    // On any failure the form stays hidden and OK stays disabled; only the
                    // notification text changes, so the dialog can then only be cancelled.
                    GUIHelper.executeInUIThread(shlACLSetting, new Runnable() {

                        @Override
                        public void run() {
                            if (shlACLSetting.isDisposed()) {
                                return;
                            }

                            if (e instanceof RequestException) {
                                RequestException reqEx = (RequestException) e;
                                // A RequestException with code "DisabledForFreeUser" gets its own
                                // message; every other exception shows the connection-failure
                                // text.
                                if ("DisabledForFreeUser".equals(reqEx //$NON-NLS-1$
                                        .getErrorCode())) {
                                    lblNotification
                                            .setText(Translations
                                                    .getString("PubLinkACLSettingDialog.others.DisabledForFreeUser")); //$NON-NLS-1$
                                    return;
                                }
                            }
                            lblNotification.setText(Translations
                                    .getString("Common.failedToConnectServer")); //$NON-NLS-1$
                        }
                    });
                }
            }
        };
        // The runnable catches its own exceptions and reports them to the UI thread; the Future is
        // kept for the repeat-click check above.
        bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
    }

    /**
     * After a successful publish this returns the server's reply; otherwise it returns the object
     * passed in, including any changes the widgets made.
     */
    public PublishedObjectInfo getPubObjectInfo() {
        return pubObjInfo_;
    }
}
