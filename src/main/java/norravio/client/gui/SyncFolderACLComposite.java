/*
 * Lets the user edit who may access a folder, using two panels drawn at the same bounds, with only
 * one visible at a time. The invite panel holds an account box with autocomplete, a contacts
 * picker and a table of per-user and per-group permissions. The publish panel holds radio buttons
 * that set the folder's public ("signed") permission. Every control reads and writes the shared
 * sandboxACL_, which loadACL replaces and FinishSetup finalises. The contact list is fetched on a
 * background thread and swapped in on the UI thread once it arrives.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ContactList;
import norravio.client.common.GroupEntity;
import norravio.client.common.SandboxACL;
import norravio.client.common.SandboxACL.SandboxPermission;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.ui.AutoCompleteBox;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SyncFolderACLComposite extends Composite {
    private static final Logger logger = Logger.getLogger(SyncFolderACLComposite.class);
    /**
     * Caps how many suggestions are requested from the contact list; removeDuplicateUser then
     * drops accounts already in the ACL, so fewer than 7 may show.
     */
    private static final int MAX_AUTOCOMPLETE_NUM = 7;
    /**
     * Appended to group names in the table, so a group "Team" shows as "Team" followed by the
     * translated group word in angle brackets.
     */
    private static final String GROUP_NAME_SUFFIX = String.format("<%s>",
            Translations.getString("ContactSelectDialog.others.group"));
    /**
     * Signed permission NO_RIGHT means the folder is not public, so applySandboxACLMode at
     * construction opens the invite panel.
     */
    private SandboxACL sandboxACL_ = new SandboxACL(
            SandboxPermission.NO_RIGHT);
    /**
     * True while txtUserName shows the grey hint instead of user input; the add button and Enter
     * handling treat the box as empty while it is set.
     */
    private boolean userNameTxtTipShowing;
    /**
     * Set by addUser and addGroup; nothing in this class clears it.
     */
    private boolean hasNewInvitees_;
    private boolean isEmailShare_;
    private boolean isRootPath_;
    /**
     * Account-to-nickname map taken from the loaded ACL; it may be null, which loadACL checks
     * before use.
     */
    private Map<String, String> nickNames;

    private Table tblPerm;
    private Button btnAdd;
    private Button btnContacts;
    private Text txtUserName;
    private Label lblInviteFriendsTip;
    private Composite compositeInviteFriends;
    private Button btnRadioPubReadWrite;
    private Button btnRadioPubWriteOnly;
    private Button btnRadioPubReadOnly;
    private Button btnRadioPreviewOnly;
    private Composite compositePublish;
    private AutoCompleteBox autoCompleteBox;
    private ContactList contactList;
    private Link linkMakeThisFolderPub_;

    public static enum CheckState {
        CHECKING, VALID, INVALID, NETWORK_ERROR
    }

    /**
     * createContents must run first because the AutoCompleteBox below is built on txtUserName.
     * contactList starts as an empty list so autocomplete works before the background fetch
     * finishes.
     */
    public SyncFolderACLComposite(Composite parent) {
        super(parent, SWT.NONE);
        createContents();
        contactList = new ContactList();
        isRootPath_ = true;

        autoCompleteBox = new AutoCompleteBox(txtUserName, SWT.NONE);
        autoCompleteBox.setItemSelectedListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The selection event carries an Object array of the item index and whether the
                // mouse was used.
                Object[] objs = (Object[]) event.data;
                int index = (Integer) objs[0];
                boolean selectByMouse = (Boolean) objs[1];
                autoCompleteBox_ItemSelected(index, selectByMouse);
            }
        });
        autoCompleteBox.setLeaveAllListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
                // When the pointer or focus leaves with nothing typed, the hint is restored; the
                // flag is set before setText so the modify listener keeps the add button disabled.
                if (Strings.isNullOrEmpty(txtUserName.getText())) {
                    userNameTxtTipShowing = true;
                    txtUserName.setText(Translations
                            .getString("SyncFolderACLComposite.txtEnterFriendsAccount.text"));
                    txtUserName.setForeground(SWTResourceManager
                            .getColor(SWT.COLOR_DARK_GRAY));
                }
                autoCompleteBox.hide();
            }
        });

        // Fetches contacts off the UI thread; on failure the warning is logged and the empty
        // initial list stays in use.
        BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
            @Override
            public void run() {
                try {
                    final ContactList tmp = NorravioRequestHelper
                            .getUserContacts();
                    GUIHelper.executeInUIThread(SyncFolderACLComposite.this,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The composite may have been closed before the fetch
                                    // returned, and touching a disposed widget would fail.
                                    if (isDisposed())
                                        return;
                                    contactList = tmp;
                                }
                            });

                } catch (Exception e) {
                    logger.warn("get user contacts failed", e);
                }
            }
        });
    }

    private void createContents() {

        // INHERIT_FORCE makes child widgets take the white background without each one setting it.
        this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        this.setBackgroundMode(SWT.INHERIT_FORCE);

        compositeInviteFriends = new Composite(this, SWT.NONE);
        compositeInviteFriends.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        // Both panels use these same bounds; setEmailShare shows one and hides the other.
        compositeInviteFriends.setBounds(20, 20, 412, 260);

        lblInviteFriendsTip = new Label(compositeInviteFriends, SWT.NONE);
        lblInviteFriendsTip.setSize(412, 17);
        lblInviteFriendsTip.setText(Translations
                .getString("SyncFolderACLComposite.lblAccessRightTip.text"));
        lblInviteFriendsTip.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        btnAdd = new Button(compositeInviteFriends, SWT.NONE);
        // Stays disabled until the modify listener sees real input.
        btnAdd.setEnabled(false);
        btnAdd.setBounds(263, 25, 72, 27);
        btnAdd.setText(Translations.getString("SyncFolderACLComposite.btnAdd.text"));
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // With the hint showing, the text is not an account, so the click only moves focus
                // to the box.
                if (!userNameTxtTipShowing && txtUserName.getText().length() > 0) {
                    addUser(txtUserName.getText(), null);
                } else {
                    txtUserName.setFocus();
                }
            }
        });

        btnContacts = new Button(compositeInviteFriends, SWT.NONE);
        btnContacts.setBounds(341, 25, 72, 27);
        btnContacts.setText(Translations.getString("SyncFolderACLComposite.btnContacts.text"));
        btnContacts.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectFromContacts();
            }
        });

        txtUserName = new Text(compositeInviteFriends, SWT.BORDER);
        txtUserName.setBounds(0, 25, 257, 27);
        txtUserName.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
        // The modify listener is not attached yet, so this setText does not touch btnAdd or
        // autocomplete.
        txtUserName.setText(Translations.getString("SyncFolderACLComposite.txtEnterFriendsAccount.text"));
        userNameTxtTipShowing = true;

        tblPerm = new Table(compositeInviteFriends, SWT.BORDER | SWT.FULL_SELECTION);
        tblPerm.setLocation(0, 62);
        tblPerm.setSize(412, 161);
        tblPerm.addListener(SWT.MeasureItem, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Fixes every table row at 32 pixels high.
                event.height = 32;
            }
        });
        tblPerm.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Point pt = new Point(event.x, event.y);
                TableItem item = tblPerm.getItem(pt);

                // A click on empty table space leaves the menu's visibility as it was.
                if (item == null) {
                    return;
                }

                // Row 0 holds the owner or current user, whose permission cannot be changed or
                // removed here, so the context menu is hidden for it.
                if (tblPerm.indexOf(item) == 0)
                    tblPerm.getMenu().setVisible(false);
                else
                    tblPerm.getMenu().setVisible(true);
            }
        });
        tblPerm.setHeaderVisible(true);

        // Context menu for the table: a cascade of four permission choices plus a remove item.
        Menu checkedFriendOptMenu = new Menu(tblPerm);

        MenuItem mntmAccessRight = new MenuItem(checkedFriendOptMenu, SWT.CASCADE);
        mntmAccessRight.setText(Translations
                .getString("SyncFolderACLComposite.others.accessRight"));

        Menu menu = new Menu(mntmAccessRight);
        mntmAccessRight.setMenu(menu);

        MenuItem mntmFullAccess = new MenuItem(menu, SWT.NONE);
        mntmFullAccess.setText(Translations.getString("SyncFolderACLComposite.others.readwrite"));
        mntmFullAccess.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                changeSelectedAccessRight(SandboxPermission.READ_WRITE);
            }
        });
        MenuItem mntmReadonly = new MenuItem(menu, SWT.NONE);
        mntmReadonly.setText(Translations.getString("SyncFolderACLComposite.others.readonly"));
        mntmReadonly.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                changeSelectedAccessRight(SandboxPermission.READ_ONLY);
            }
        });
        MenuItem mntmWriteonly = new MenuItem(menu, SWT.NONE);
        mntmWriteonly.setText(Translations.getString("SyncFolderACLComposite.others.writeonly"));
        mntmWriteonly.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                changeSelectedAccessRight(SandboxPermission.WRITE_ONLY);
            }
        });

        MenuItem mntmPreviewonly = new MenuItem(menu, SWT.NONE);
        mntmPreviewonly.setText(Translations
                .getString("SyncFolderACLComposite.others.previewonly"));
        mntmPreviewonly.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                changeSelectedAccessRight(SandboxPermission.PREVIEW_ONLY);
            }
        });

        MenuItem mntmRemove = new MenuItem(checkedFriendOptMenu, SWT.NONE);
        mntmRemove.setText(Translations.getString("SyncFolderACLComposite.others.remove"));
        mntmRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                remoteSelectedItem();
            }
        });

        tblPerm.setMenu(checkedFriendOptMenu);

        TableColumn tblclmnNewColumn = new TableColumn(tblPerm, SWT.NONE);
        tblclmnNewColumn.setWidth(260);
        tblclmnNewColumn.setText(Translations
                .getString("SyncFolderACLComposite.tblclmnNewColumn.text"));

        TableColumn tblclmnNewColumn_1 = new TableColumn(tblPerm, SWT.LEFT);
        tblclmnNewColumn_1.setWidth(80);
        tblclmnNewColumn_1.setText(Translations
                .getString("SyncFolderACLComposite.tblclmnNewColumn_1.text"));

        // Column shown only for user rows, where updateRowForUser writes the translated "modify"
        // text; group rows leave it blank.
        TableColumn tabColumnModify = new TableColumn(tblPerm, SWT.LEFT);
        tabColumnModify.setWidth(80);
        tabColumnModify.setText("");

        linkMakeThisFolderPub_ = new Link(compositeInviteFriends, SWT.NONE);
        linkMakeThisFolderPub_.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        linkMakeThisFolderPub_.setBounds(0, 240, 412, 17);
        linkMakeThisFolderPub_.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT's setSelection sends no selection event, so the matching signed permission
                // is set here directly rather than through the radio's listener.
                setEmailShare(false);
                btnRadioPubReadOnly.setSelection(true);
                btnRadioPubReadWrite.setSelection(false);
                btnRadioPubWriteOnly.setSelection(false);
                btnRadioPreviewOnly.setSelection(false);

                sandboxACL_.setSigned(SandboxPermission.READ_ONLY);
            }
        });
        linkMakeThisFolderPub_.setText(Translations
                .getString("SyncFolderACLComposite.link.text"));

        txtUserName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Clearing the hint fires the modify listener while the flag is still true, so the
                // add button stays disabled until the user types.
                if (userNameTxtTipShowing) {
                    txtUserName.setText("");
                    txtUserName.setForeground(lblInviteFriendsTip.getForeground());
                    userNameTxtTipShowing = false;
                }

                updateAutoCompleteData();

            }
        });
        txtUserName.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Fires for programmatic setText as well, e.g. when addUser clears the box, which
                // also refreshes the suggestions.
                btnAdd.setEnabled(!userNameTxtTipShowing && txtUserName.getText().length() > 0);
                updateAutoCompleteData();
            }
        });
        txtUserName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                final String account = txtUserName.getText();

                if (account.length() > 0) {
                    // Enter adds the typed account; an empty box is ignored. Hint text is not
                    // excluded here, so pressing Enter while the hint shows reaches addUser with
                    // that text.
                    if (e.keyCode == SWT.CR) {
                        addUser(account, null);
                        e.doit = false;
                        return;
                    }
                }
            }
        });

        compositePublish = new Composite(this, SWT.NONE);
        compositePublish.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        compositePublish.setBounds(20, 20, 412, 260);

        Label lblPublishTip = new Label(compositePublish, SWT.NONE);
        lblPublishTip.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblPublishTip.setBounds(0, 0, 412, 17);
        lblPublishTip
                .setText(Translations.getString("SyncFolderACLComposite.lblNewLabel.text")); //$NON-NLS-1$

        // Each radio writes its own permission into the ACL as soon as it is picked, so the ACL
        // always matches the last radio chosen by the user.
        btnRadioPubReadOnly = new Button(compositePublish, SWT.RADIO);
        btnRadioPubReadOnly.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sandboxACL_.setSigned(SandboxPermission.READ_ONLY);
            }
        });
        btnRadioPubReadOnly.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        btnRadioPubReadOnly.setBounds(0, 40, 412, 17);
        btnRadioPubReadOnly
                .setText(Translations.getString("SyncFolderACLComposite.btnRadioButton.text")); //$NON-NLS-1$

        btnRadioPubWriteOnly = new Button(compositePublish, SWT.RADIO);
        btnRadioPubWriteOnly.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sandboxACL_.setSigned(SandboxPermission.WRITE_ONLY);
            }
        });
        btnRadioPubWriteOnly.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        btnRadioPubWriteOnly.setBounds(0, 75, 412, 17);
        btnRadioPubWriteOnly
                .setText(Translations.getString("SyncFolderACLComposite.btnRadioButton_1.text")); //$NON-NLS-1$

        btnRadioPubReadWrite = new Button(compositePublish, SWT.RADIO);
        btnRadioPubReadWrite.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sandboxACL_.setSigned(SandboxPermission.READ_WRITE);
            }
        });
        btnRadioPubReadWrite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        btnRadioPubReadWrite.setBounds(0, 110, 412, 17);
        btnRadioPubReadWrite
                .setText(Translations.getString("SyncFolderACLComposite.btnRadioButton_2.text")); //$NON-NLS-1$

        btnRadioPreviewOnly = new Button(compositePublish, SWT.RADIO);
        btnRadioPreviewOnly.setBounds(0, 145, 412, 17);
        btnRadioPreviewOnly.setText(Translations
                .getString("SyncFolderACLComposite.btnRadioPreviewOnly.text")); //$NON-NLS-1$
        btnRadioPreviewOnly.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sandboxACL_.setSigned(SandboxPermission.PREVIEW_ONLY);
            }
        });

        Link linkKeepThisFolderPri = new Link(compositePublish, SWT.NONE);
        linkKeepThisFolderPri.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        linkKeepThisFolderPri.setBounds(0, 240, 412, 17);
        linkKeepThisFolderPri.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Returning to private mode resets the signed permission to NO_RIGHT, the value
                // that applySandboxACLMode maps to the invite panel.
                setEmailShare(true);
                sandboxACL_.setSigned(SandboxPermission.NO_RIGHT);
            }
        });
        linkKeepThisFolderPri
                .setText(Translations.getString("SyncFolderACLComposite.linkKeepThisFolderPri.text")); //$NON-NLS-1$

        // Runs with the default ACL, whose NO_RIGHT value shows the invite panel and hides the
        // publish panel.
        applySandboxACLMode();
    }

    public boolean isRootPath() {
        return isRootPath_;
    }

    /**
     * Also shows or hides the link that switches the folder to public mode.
     */
    public void setRootPath(boolean isRootPath) {
        this.isRootPath_ = isRootPath;
        linkMakeThisFolderPub_.setVisible(isRootPath);
    }

    /**
     * Maps the ACL's signed permission to a panel: NO_RIGHT opens the invite panel; READ_ONLY,
     * WRITE_ONLY, READ_WRITE and PREVIEW_ONLY open the publish panel and select the matching
     * radio. Any other value, such as MANAGE, throws FatalException.
     */
    private void applySandboxACLMode() {
        switch (sandboxACL_.getSigned()) {
        case NO_RIGHT:
            setEmailShare(true);
            break;
        case READ_ONLY:
            setEmailShare(false);
            btnRadioPubReadOnly.setSelection(true);
            break;
        case WRITE_ONLY:
            setEmailShare(false);
            btnRadioPubWriteOnly.setSelection(true);
            break;
        case READ_WRITE:
            setEmailShare(false);
            btnRadioPubReadWrite.setSelection(true);
            break;
        case PREVIEW_ONLY:
            setEmailShare(false);
            btnRadioPreviewOnly.setSelection(true);
            break;
        default:
            throw new FatalException(
                    "Unsupported signed acl: " + sandboxACL_.getSigned());
        }
    }

    /**
     * Keeps a reference to the passed ACL rather than a copy, so later table and radio edits
     * change the caller's object. Rows are appended in this order: the owner row or the current
     * user, then other users, then groups. Existing rows are not removed.
     */
    public void loadACL(SandboxACL newSandboxACL, boolean isOwner) {
        sandboxACL_ = newSandboxACL;
        nickNames = newSandboxACL.getUserNicks();
        applySandboxACLMode();

        // Redraw is paused while rows are added so the table repaints once at the end.
        tblPerm.setRedraw(false);
        String currUserName = RuntimeContext.getContext().getUserName();

        if (isOwner) {
            createOwnerTableItem();
        } else if (sandboxACL_.getUsers().keySet().contains(currUserName)) {
            // The current user's nickname comes from the runtime context, not from the ACL's
            // nickname map.
            UserEntity entity = new UserEntity(
                    currUserName,
                    RuntimeContext.getContext().getUserNickName(),
                    sandboxACL_.getUsers().get(currUserName));
            TableItem item = new TableItem(tblPerm, SWT.NONE);
            item.setData(entity);
            updateRowForUser(item);
        }

        for (Entry<String, SandboxPermission> entry : sandboxACL_
                .getUsers().entrySet()) {
            String account = entry.getKey();
            String nickName = nickNames == null ? null
                    : nickNames.get(account);
            UserEntity entity = new UserEntity(account, nickName,
                    entry.getValue());
            // Users with NO_RIGHT get no row, and the current user was already placed in row 0, so
            // both are skipped.
            if (entity.permission == SandboxPermission.NO_RIGHT
                    || account.equals(currUserName)) {
                continue;
            }
            TableItem item = new TableItem(tblPerm, SWT.NONE);
            item.setData(entity);
            updateRowForUser(item);
        }

        // Each row holds the GroupEntity object from the ACL's own list, so later edits to it and
        // removal by object work on the ACL directly.
        for (GroupEntity group : sandboxACL_.getGroups()) {
            TableItem item = new TableItem(tblPerm, SWT.NONE);
            item.setData(group);
            updateRowForGroup(item);
        }

        tblPerm.setRedraw(true);
    }

    /**
     * The owner row has no data attached, so code that inspects row data treats it as neither a
     * user nor a group.
     */
    private void createOwnerTableItem() {
        TableItem item = new TableItem(tblPerm, SWT.NONE);
        item.setText(
                0,
                StringUtils.getFriendlyAccount(
                        RuntimeContext.getContext().getUserName(),
                        RuntimeContext.getContext().getUserNickName()));
        item.setText(1,
                Translations.getString("SyncFolderACLComposite.others.owner"));
    }

    /**
     * The index refers to the contact list that updateAutoCompleteData stored as the box's data,
     * which is in the same order as the displayed strings.
     */
    public void autoCompleteBox_ItemSelected(int index, boolean selectByMouse) {
        @SuppressWarnings("unchecked")
        List<ContactList.Contact> contacts = (List<ContactList.Contact>) autoCompleteBox.getData();
        Preconditions.checkNotNull(contacts);

        ContactList.Contact contact = contacts.get(index);
        addUser(contact.getAccount(), contact.getNickName());

        // A mouse pick moves focus to the table; a keyboard pick returns focus to the text box for
        // the next entry.
        if (selectByMouse) {
            tblPerm.setFocus();
        } else {
            txtUserName.setFocus();
        }

    }

    /**
     * Runs only while the text box has focus, so a programmatic text change elsewhere does not pop
     * the suggestion box up. The contacts stored as data must stay in step with the strings for
     * the item-selected handler.
     */
    private void updateAutoCompleteData() {
        if (txtUserName.isFocusControl() && contactList != null) {
            String input = txtUserName.getText();
            List<ContactList.Contact> contacts = contactList
                    .getContacts(input, MAX_AUTOCOMPLETE_NUM);
            contacts = removeDuplicateUser(contacts);

            String[] tmp = new String[contacts.size()];
            for (int i = 0; i < contacts.size(); i++) {
                tmp[i] = contacts.get(i).toString();
            }
            autoCompleteBox.setCompleteItems(tmp);
            autoCompleteBox.setData(contacts);

            if (contacts.size() > 0) {
                autoCompleteBox.show();
            } else {
                autoCompleteBox.hide();
            }
        }
    }

    /**
     * Drops contacts whose account already has any entry in the ACL's user map, including NO_RIGHT
     * entries; it builds a new list and leaves the given list unchanged.
     */
    private List<ContactList.Contact> removeDuplicateUser(
            List<ContactList.Contact> contacts) {
        Preconditions.checkNotNull(contacts);

        List<ContactList.Contact> tmp = new ArrayList<ContactList.Contact>(
                contacts.size());
        Map<String, SandboxACL.SandboxPermission> users = sandboxACL_
                .getUsers();
        for (ContactList.Contact contact : contacts) {
            if (!users.containsKey(contact.getAccount())) {
                tmp.add(contact);
            }
        }
        contacts = tmp;
        return contacts;
    }

    /**
     * Rejects an account already shown as a user row, then any account that is not an email
     * address, each with a warning dialog, and leaves the typed text in place. Otherwise it adds
     * the user with READ_WRITE permission.
     */
    private void addUser(String account, String nickName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(account));

        // Only rows holding a UserEntity are compared; the owner row and group rows are skipped.
        for (TableItem item : tblPerm.getItems()) {
            Object data = item.getData();
            if (data instanceof UserEntity) {
                UserEntity entity = (UserEntity) data;
                if (entity.account.equals(account)) {
                    MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
                    mb.setText(Translations.getString("SyncFolderACLComposite.others.duplicateUsers"));
                    mb.setMessage(String.format(
                            Translations.getString("SyncFolderACLComposite.others.enterdAccount"),
                            account));
                    mb.open();
                    return;
                }
            }
        }

        if (!StringUtils.isEmailAddr(account)) {
            MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
            mb.setText(Translations.getString("SyncFolderACLComposite.others.invalidUser"));
            mb.setMessage(String.format(
                    Translations.getString("SyncFolderACLComposite.others.accountNotEmail"),
                    account));
            mb.open();
            return;
        }

        UserEntity entity = new UserEntity(account, nickName,
                SandboxPermission.READ_WRITE);
        TableItem item = new TableItem(tblPerm, SWT.NONE);
        item.setData(entity);
        // The ACL is updated before the box is cleared, so the modify event from setText("")
        // already filters the new account out of the suggestions.
        sandboxACL_.addUser(entity.account, entity.permission);

        contactList.saveNewContactsToLocal(account);
        updateRowForUser(item);
        // Clearing the box also disables btnAdd through the modify listener; checkInputBox relies
        // on the text being empty after a successful add.
        txtUserName.setText("");
        hasNewInvitees_ = true;
    }

    /**
     * A group already in the ACL is skipped silently, unlike a duplicate user, which gets a
     * warning. New groups start with READ_WRITE, stored as its numeric id.
     */
    private void addGroup(int gid, String name) {
        if (sandboxACL_.existsGroup(gid)) {
            return;
        }

        GroupEntity group = new GroupEntity();
        group.id = gid;
        group.name = name;
        group.perm = SandboxPermission.READ_WRITE.getId();

        TableItem item = new TableItem(tblPerm, SWT.NONE);
        item.setData(group);
        updateRowForGroup(item);
        sandboxACL_.getGroups().add(group);

        hasNewInvitees_ = true;
    }

    /**
     * Removes the selected row's entry from the ACL, then the row itself. An index of -1 (nothing
     * selected) or 0 (the protected first row) does nothing.
     */
    private void remoteSelectedItem() {
        int index = tblPerm.getSelectionIndex();

        if (index <= 0) { // the first row is the current user
            return;
        }

        Object data = tblPerm.getItem(index).getData();
        if (data instanceof UserEntity) {
            UserEntity entity = (UserEntity) data;
            sandboxACL_.removeUser(entity.account);
        } else if (data instanceof GroupEntity) {
            GroupEntity entity = (GroupEntity) data;
            // The row holds the same GroupEntity object that is in the ACL's list, so removal
            // finds it even by identity.
            sandboxACL_.getGroups().remove(entity);
        } else {
            // Only the owner row has no data, and index 0 is excluded above, so this is reached
            // only when a row holds some other object.
            throw new IllegalStateException("unknown item data: " + data);
        }
        tblPerm.remove(index);
    }

    /**
     * Only the four menu choices READ_WRITE, READ_ONLY, WRITE_ONLY and PREVIEW_ONLY are accepted;
     * MANAGE, UNDEFINED and NO_RIGHT fail the precondition.
     */
    private void changeSelectedAccessRight(
            SandboxPermission acl) {
        Preconditions.checkArgument(acl != SandboxPermission.MANAGE
                && acl != SandboxPermission.UNDEFINED
                && acl != SandboxPermission.NO_RIGHT);
        if (tblPerm.getSelectionIndex() <= 0) {
            return;
        }

        TableItem item = tblPerm.getItem(tblPerm.getSelectionIndex());
        Object object = item.getData();
        if (object instanceof UserEntity) {
            UserEntity entity = (UserEntity) object;
            entity.permission = acl;
            // User permissions are written both to the row's entity and to the ACL map;
            // setACLOrThrow is the ACL's own method for this.
            sandboxACL_.setACLOrThrow(entity.account, acl);
            updateRowForUser(item);
        } else if (object instanceof GroupEntity) {
            GroupEntity entity = (GroupEntity) object;
            // Only the entity's numeric id is changed, but since it is the ACL's own group object,
            // the ACL sees the new permission.
            entity.perm = acl.getId();
            updateRowForGroup(item);
        }
    }

    /**
     * Builds the translation key from the permission, e.g. WRITE_ONLY gives
     * "SyncFolderACLComposite.others.writeonly". NO_RIGHT and UNDEFINED have no text and throw
     * FatalException, so callers must filter them out first.
     */
    private void updateRowForUser(TableItem item) {
        UserEntity entity = (UserEntity) item.getData();

        String aclText = null;
        switch (entity.permission) {
        case READ_ONLY:
            aclText = "readonly";
            break;
        case WRITE_ONLY:
            aclText = "writeonly";
            break;
        case READ_WRITE:
            aclText = "readwrite";
            break;
        case PREVIEW_ONLY:
            aclText = "previewonly";
            break;
        case MANAGE:
            aclText = "manage";
            break;
        default:
            throw new FatalException(
                    "Unsupported acl: " + entity.permission);
        }

        item.setText(0, StringUtils.getFriendlyAccount(entity.account,
                entity.nickName));
        item.setText(1,
                Translations.getString("SyncFolderACLComposite.others." + aclText));
        item.setText(
                2,
                Translations.getString("SyncFolderACLComposite.others.modify"));
    }

    /**
     * Same mapping as for users, but the stored numeric id is first turned back into a
     * SandboxPermission; the third column is left empty for groups.
     */
    private void updateRowForGroup(TableItem item) {
        GroupEntity entity = (GroupEntity) item.getData();

        String aclText = null;
        switch (SandboxPermission.fromId(entity.perm)) {
        case READ_ONLY:
            aclText = "readonly";
            break;
        case WRITE_ONLY:
            aclText = "writeonly";
            break;
        case READ_WRITE:
            aclText = "readwrite";
            break;
        case PREVIEW_ONLY:
            aclText = "previewonly";
            break;
        case MANAGE:
            aclText = "manage";
            break;
        default:
            throw new FatalException("Unsupported acl: " + entity.perm);
        }

        item.setText(0, entity.name + GROUP_NAME_SUFFIX);
        item.setText(1,
                Translations.getString("SyncFolderACLComposite.others." + aclText));
    }

    /**
     * Returns true when no typed account is pending. Otherwise it asks: Yes runs the add button's
     * listener now and passes only if the add cleared the box, so an invalid or duplicate account
     * gives false; No discards the text and passes; Cancel gives false.
     */
    private boolean checkInputBox() {
        if (userNameTxtTipShowing || Strings.isNullOrEmpty(txtUserName.getText()))
            return true;

        MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES
                | SWT.NO | SWT.CANCEL);
        msgBox.setText(Translations.getString("Common.tipsTitle"));
        msgBox.setMessage(String.format(
                Translations.getString("SyncFolderACLComposite.others.hasInputEmail"),
                txtUserName.getText()));

        int result = msgBox.open();
        switch (result) {
        case SWT.YES:
            btnAdd.notifyListeners(SWT.Selection, null);
            break;
        case SWT.NO:
            txtUserName.setText("");
            break;
        case SWT.CANCEL:
            return false;
        }

        return Strings.isNullOrEmpty(txtUserName.getText());
    }

    /**
     * Switching panels does not change the ACL; callers set the signed permission themselves.
     */
    public void setEmailShare(boolean value) {
        isEmailShare_ = value;
        compositeInviteFriends.setVisible(value);
        compositePublish.setVisible(!value);
    }

    public boolean isEmailShare() {
        return isEmailShare_;
    }

    public SandboxACL getSandboxACL() {
        return sandboxACL_;
    }

    /**
     * In invite mode the folder is made non-public and any typed account must be resolved first; a
     * false result means the user cancelled or the add failed. In public mode all user entries are
     * cleared while groups are kept, and it always returns true.
     */
    public boolean FinishSetup() {

        if (isEmailShare_) {
            sandboxACL_.setSigned(SandboxPermission.NO_RIGHT);
            return checkInputBox();
        }

        sandboxACL_.getUsers().clear();
        return true;
    }

    /**
     * Group rows are skipped, but the owner row has no data, so when present it adds a null entry
     * at the start of the list.
     */
    public List<UserEntity> getAccountTableEntityList() {
        List<UserEntity> result = new ArrayList<UserEntity>(
                tblPerm.getItems().length);

        for (TableItem item : tblPerm.getItems()) {
            if (item.getData() instanceof GroupEntity) {
                continue;
            }
            UserEntity entity = (UserEntity) item.getData();
            result.add(entity);
        }
        return result;
    }

    /**
     * Returns early unless the dialog closed with OK. Users go through addUser one by one, so each
     * duplicate or invalid account shows its own warning, and the rest are still added.
     */
    private void selectFromContacts() {
        ContactSelectDialog d = new ContactSelectDialog(getShell(), contactList);
        if (d.open() != SWT.OK)
            return;

        tblPerm.setRedraw(false);
        Map<String, String> users = d.getSelectedUsers();
        Map<Integer, String> groups = d.getSelectedGroups();
        for (Entry<String, String> user : users.entrySet()) {
            addUser(user.getKey(), user.getValue());
        }

        for (Entry<Integer, String> group : groups.entrySet()) {
            addGroup(group.getKey(), group.getValue());
        }
        tblPerm.setRedraw(true);
    }

    public boolean hasNewInvitees() {
        return hasNewInvitees_;
    }

    /**
     * Holds the data for one user row; permission is changed in place by
     * changeSelectedAccessRight.
     */
    public static class UserEntity {
        public String account;
        public String nickName;
        public SandboxPermission permission;

        public UserEntity(String account, String nickName,
                SandboxPermission permission) {
            super();
            this.account = account;
            this.nickName = nickName;
            this.permission = permission;
        }
    }
}
