/*
 * A modal SWT dialog lets the user pick recipients from two tabs: a filterable, checkable table of
 * local contacts and a lazily loaded, checkable tree of team groups and their members fetched from
 * the server. open() builds the widgets, fills the table, starts a background fetch of the root
 * groups and then runs the event loop until the shell is disposed. Fetch results come back on a
 * worker thread and are posted to the UI thread through the swappable getResultCompleted listener:
 * first initData for the root list, then loadSubGroups for each expanded node. Check events keep
 * three selection maps in step, and callers read them after open returns.
 */
package norravio.client.gui;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Maps;

import java.beans.Beans;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ContactList;
import norravio.client.common.ContactList.Contact;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.TeamGroupsBean;
import norravio.client.helper.NorravioRequestHelper.TeamGroupsBean.Group;
import norravio.client.helper.NorravioRequestHelper.TeamGroupsBean.Member;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ContactSelectDialog extends Dialog {
  private static final Logger logger = LogManager.getLogger(ContactSelectDialog.class);
  /**
   * Id of the initial root fetch. Groups with this id get no placeholder child, and a
   * ConcurrentUpdate failure while it is loading closes the dialog.
   */
  private final int GROUP_ALL_ID = 0;

  private ContactList contactList;
  /**
   * Maps account to nickname for contacts checked in the table.
   */
  private Map<String, String> selectedUsersInContacts;
  /**
   * Maps member email to nickname for members checked individually in the tree.
   */
  private Map<String, String> selectedUsersInGroups;
  /**
   * Maps groupId to name for checked groups. A checked group stands for all its descendants, which
   * are kept out of the maps.
   */
  private Map<Integer, String> selectedGroups;

  /**
   * Tree item whose children are being fetched. It is null while the root groups load and when no
   * fetch is pending.
   */
  private TreeItem curLoadItem;
  /**
   * Set while treeGroups_AfterCheck runs, so any nested check event is ignored instead of changing
   * the maps twice.
   */
  private boolean treeUpdating;

  /**
   * Future of the most recent fetch. An expansion checks that it is done before starting another.
   */
  private Future<?> bgWorker;

  /**
   * Handler run on the UI thread with the fetched TeamGroupsBean in event.data. It is replaced
   * after the root load, or set to null when groups are unavailable, which makes the worker drop
   * later results.
   */
  private Listener getResultCompleted;

  /**
   * Set to SWT.OK or SWT.CANCEL by the buttons. It stays 0 if the shell is closed any other way.
   */
  protected int result;
  protected Shell shlContacts;
  private TabFolder tabFolder;
  private Button btnOk;
  private Button btnCancel;
  private TabItem tbtmContacts;
  private TabItem tbtmGroups;
  private Composite compositeContacts;
  private Text txtFilter;
  private Table tblContacts;
  private FormData fd_txtFilter;
  private Composite compositeGroups;
  private Tree treeGroups;
  private Label lblLoading;
  private Composite compositePaidTips;
  private Link linkPaidTips;

  /**
   * Create the dialog.
   * 
   * @param parent
   * @param contactList
   */
  public ContactSelectDialog(Shell parent, ContactList contactList) {
    super(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
    this.contactList = contactList;
    // The maps start empty, so no row or node starts out checked.
    selectedUsersInContacts = Maps.newHashMap();
    selectedUsersInGroups = Maps.newHashMap();
    selectedGroups = Maps.newHashMap();
  }

  /**
   * Open the dialog.
   * 
   * @return the result
   */
  public int open() {
    // The widgets must exist before load() fills the table and before the worker posts work
    // against shlContacts.
    createContents();
    load();
    shlContacts.open();
    shlContacts.layout();

    Display display = getParent().getDisplay();
    // Worker results run inside readAndDispatch here. The loop ends once OK, Cancel, a fatal load
    // error or the window frame disposes the shell.
    while (!shlContacts.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result;
  }

  private void load() {
    // The first response is treated as the list of root groups.
    getResultCompleted = new Listener() {
      public void handleEvent(Event event) {
        TeamGroupsBean data = (TeamGroupsBean) event.data;
        initData(data);
      };
    };

    // The worker starts before the table is filled, but its result can only be applied after this
    // thread goes back to the event loop.
    startBgWorker(GROUP_ALL_ID);

    if (contactList != null) {
      // Redraw is suspended so the table repaints once instead of once per row.
      tblContacts.setRedraw(false);
      // Every contact is listed; each row's check mark comes from selectedUsersInContacts, and the
      // row keeps the Contact for tblContacts_ItemCheck.
      List<ContactList.Contact> allContacts = contactList.getContacts(-1);
      for (ContactList.Contact contact : allContacts) {
        String account = contact.getAccount();
        TableItem item = new TableItem(tblContacts, SWT.NONE);
        item.setData(contact);
        item.setText(contact.toString());
        item.setChecked(selectedUsersInContacts.containsKey(account));
      }
      tblContacts.setRedraw(true);
    }
  }

  /**
   * A null bean means groups are unavailable, because the NoSuchUser and UnAuthorized paths send
   * an empty Event. In that case the paid-tips panel is shown and the callback is cleared.
   * Otherwise the tree is shown and later results go to loadSubGroups. The loading label is hidden
   * either way.
   */
  private void initData(TeamGroupsBean data) {
    if (data != null) {
      treeGroups.setVisible(true);
      loadRootGroups(data);
      getResultCompleted = new Listener() {
        public void handleEvent(Event event) {
          TeamGroupsBean d = (TeamGroupsBean) event.data;
          loadSubGroups(d);
        }
      };
    } else {
      compositePaidTips.setVisible(true);
      getResultCompleted = null;
    }
    lblLoading.setVisible(false);
  }

  /**
   * Adds one top-level item per group. Each item gets a placeholder child, so it shows an expand
   * arrow before its children are fetched.
   */
  private void loadRootGroups(TeamGroupsBean data) {
    treeGroups.setRedraw(false);
    if (data != null) {
      List<Group> groups = data.subGroups;
      for (Group group : groups) {
        TreeItem item = new TreeItem(treeGroups, SWT.NONE);
        toDisplayItem(item, group);
      }
    }
    treeGroups.setRedraw(true);
  }

  /**
   * Fills curLoadItem with the fetched sub-groups, then the members, after disposing the
   * placeholder. New children copy the parent's check mark. It then marks the node loaded,
   * re-enables the tree and clears curLoadItem, so the next expansion passes its checkState
   * guards.
   */
  private void loadSubGroups(TeamGroupsBean data) {
    checkState(curLoadItem != null, "why current loading item is null");

    ItemData itemData = (ItemData) curLoadItem.getData();
    checkState(!itemData.loaded, "why the node was loaded");

    treeGroups.setRedraw(false);
    // The only existing child is the loading placeholder added by toDisplayItem.
    for (TreeItem item : curLoadItem.getItems()) {
      item.dispose();
    }
    if (data != null) {
      List<Group> groups = data.subGroups;
      List<Member> members = data.members;

      for (Group group : groups) {
        TreeItem item = new TreeItem(curLoadItem, SWT.NONE);
        toDisplayItem(item, group);
        if (curLoadItem.getChecked()) {
          item.setChecked(true);
        }
      }

      for (Member member : members) {
        TreeItem item = new TreeItem(curLoadItem, SWT.NONE);
        ItemData parentData = (ItemData) curLoadItem.getData();
        // Members of a group that cannot be shared are shown grey, and treeGroups_AfterCheck
        // undoes any check on them.
        if (!parentData.group.canShare) {
          item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
        }
        toDisplayItem(item, member);
        if (curLoadItem.getChecked()) {
          item.setChecked(true);
        }
      }
    }
    curLoadItem.setExpanded(true);
    treeGroups.setEnabled(true);
    treeGroups.setRedraw(true);

    // Once loaded is set, treeGroups_BeforeExpand returns early, so collapsing and expanding again
    // does not fetch again.
    itemData.loaded = true;
    curLoadItem.setData(itemData);
    curLoadItem = null;
  }

  /**
   * Group items with an id other than GROUP_ALL_ID get a placeholder child with no data.
   * uncheckParent skips it, and toggleChildrensChecked only sets its check mark. The ItemData
   * starts with loaded false.
   */
  private void toDisplayItem(TreeItem item, Group group) {
    item.setText(group.name);
    if (group.groupId != GROUP_ALL_ID) {
      TreeItem itemLoading = new TreeItem(item, SWT.NONE);
      itemLoading.setText(Translations.getString("ContactSelectDialog.others.loading"));
    }
    if (!group.canShare) {
      item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
    }
    item.setData(new ItemData(group));
  }

  /**
   * The Member itself is stored as data, so the check handlers tell members from groups by the
   * data type.
   */
  private void toDisplayItem(TreeItem item, Member member) {
    item.setText(StringUtils.getFriendlyAccount(member.email, member.nickName));
    item.setData(member);
  }

  /**
   * Calls browseTeamGroups(gid) off the UI thread and posts the outcome back with
   * executeInUIThread. getResultCompleted is read when the result arrives, so a handler swapped by
   * initData applies to later fetches. NoSuchUser (404) and UnAuthorized (401) feed an empty Event
   * to the handler. ConcurrentUpdate (409) and RemoteException show an error box. Any other
   * failure is logged and rethrown as FatalException.
   */
  private void startBgWorker(final int gid) {
    bgWorker = BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {

      @Override
      public void run() {

        try {
          TeamGroupsBean bean = NorravioRequestHelper.browseTeamGroups(gid);
          // A null handler means groups were found unavailable, so the result is discarded.
          if (getResultCompleted != null) {
            final Event ev = new Event();
            ev.data = bean;
            GUIHelper.executeInUIThread(shlContacts, new Runnable() {

              @Override
              public void run() {
                // The dialog may have closed while the request was in flight, so every posted
                // runnable checks this first.
                if (shlContacts.isDisposed()) {
                  return;
                }
                getResultCompleted.handleEvent(ev);
              }
            });
          }
          return;
        } catch (Exception e) {
          if (e instanceof RequestException) {
            final RequestException ex = (RequestException) e;
            // The status is compared first, and the error code string must also match; any other
            // combination falls through to the fatal path.
            if (ex.getHttpStatus() == 404 && ex.getErrorCode().equals("NoSuchUser")) {
              if (logger.isDebugEnabled()) {
                logger.debug("can't get team groups", ex);
              }
              GUIHelper.executeInUIThread(shlContacts, new Runnable() {

                @Override
                public void run() {
                  if (shlContacts.isDisposed()) {
                    return;
                  }
                  // The empty Event has null data. During the root load, initData shows the
                  // paid-tips panel. During a sub-group load, loadSubGroups clears the node and
                  // marks it loaded with no children.
                  getResultCompleted.handleEvent(new Event());
                }
              });
              return;
            }

            if (ex.getHttpStatus() == 409 && ex.getErrorCode().equals("ConcurrentUpdate")) {
              if (logger.isDebugEnabled()) {
                logger.debug("can't get team groups", ex);
              }
              GUIHelper.executeInUIThread(shlContacts, new Runnable() {

                @Override
                public void run() {
                  if (shlContacts.isDisposed()) {
                    return;
                  }
                  GUIHelper.messageBox(shlContacts, Translations.getString("Common.tipsTitle"),
                      Translations.getString("Common.failedToConnectServer"), SWT.ICON_ERROR);

                  // no loading item means the root groups were being loaded
                  if (curLoadItem == null
                      || ((ItemData) curLoadItem.getData()).group.groupId == GROUP_ALL_ID) {
                    // Closing ends the loop in open(), which returns with result still unset.
                    shlContacts.close();
                  }
                }
              });
              return;
            }

            if (ex.getHttpStatus() == 401 && ex.getErrorCode().equals("UnAuthorized")) {
              if (logger.isDebugEnabled()) {
                logger.debug("can't get team groups", ex);
              }
              GUIHelper.executeInUIThread(shlContacts, new Runnable() {

                @Override
                public void run() {
                  if (shlContacts.isDisposed()) {
                    return;
                  }
                  getResultCompleted.handleEvent(new Event());
                }
              });
              return;
            }

            logger.error("uncaught request exception", ex);
            // The exception leaves the worker's run method; what happens then depends on
            // BackgroundExecutor.
            throw new FatalException(ex);
          } else if (e instanceof RemoteException) {
            if (logger.isDebugEnabled()) {
              logger.debug("can't get team groups", e);
            }

            GUIHelper.executeInUIThread(shlContacts, new Runnable() {
              @Override
              public void run() {
                if (shlContacts.isDisposed()) {
                  return;
                }
                GUIHelper.messageBox(shlContacts, Translations.getString("Common.tipsTitle"),
                    Translations.getString("Common.failedToConnectServer"), SWT.ICON_ERROR);
                // The label still covers the groups tab if the root load failed, so it now shows
                // the failure text.
                lblLoading.setText(Translations.getString("Common.failedToConnectServer"));
                // a sub group was being loaded: let the user expand it again
                if (curLoadItem != null) {
                  // The node's loaded flag stays false and its placeholder stays, so expanding it
                  // again starts a new fetch.
                  curLoadItem.setExpanded(false);
                  curLoadItem = null;
                  treeGroups.setEnabled(true);
                }
              }
            });

            return;
          } else {

            logger.error("uncaught request exception", e);
            throw new FatalException(e);
          }
        }

      }
    });
  }

  /**
   * Merges both user maps into a new read-only copy. On a shared key, the tree entry overwrites
   * the contact entry.
   */
  public Map<String, String> getSelectedUsers() {
    Map<String, String> tmp = Maps.newHashMap();
    tmp.putAll(selectedUsersInContacts);
    tmp.putAll(selectedUsersInGroups);
    return Collections.unmodifiableMap(tmp);
  }

  /**
   * A read-only view of the live map, not a copy.
   */
  public Map<Integer, String> getSelectedGroups() {
    return Collections.unmodifiableMap(selectedGroups);
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shlContacts = new Shell(getParent(), getStyle());
    shlContacts.setSize(450, 400);
    shlContacts.setText(Translations.getString("ContactSelectDialog.shlContacts.text"));
    shlContacts.setImage(
        SWTResourceManager.getImage(ContactSelectDialog.class, "/norravio/client/gui/pics/norravio.png"));
    shlContacts.setLayout(new FormLayout());
    tabFolder = new TabFolder(shlContacts, SWT.NONE);
    FormData fd_tabFolder = new FormData();
    // Margins are 12 px; the bottom offset of 52 leaves room for the OK and Cancel buttons.
    fd_tabFolder.top = new FormAttachment(0, 12);
    fd_tabFolder.right = new FormAttachment(100, -12);
    fd_tabFolder.bottom = new FormAttachment(100, -52);
    fd_tabFolder.left = new FormAttachment(0, 12);
    tabFolder.setLayoutData(fd_tabFolder);
    tbtmContacts = new TabItem(tabFolder, SWT.NONE);
    tbtmContacts.setText(Translations.getString("ContactSelectDialog.tbtmContacts.text"));
    compositeContacts = new Composite(tabFolder, SWT.NONE);
    tbtmContacts.setControl(compositeContacts);
    compositeContacts.setLayout(new FormLayout());
    txtFilter = new Text(compositeContacts, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
    fd_txtFilter = new FormData();
    fd_txtFilter.left = new FormAttachment(0, 10);
    fd_txtFilter.right = new FormAttachment(100, -10);
    fd_txtFilter.top = new FormAttachment(0, 10);
    txtFilter.setLayoutData(fd_txtFilter);
    // Each edit rebuilds the table through txtFilter_TextChanged.
    txtFilter.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        txtFilter_TextChanged();
      }
    });

    tblContacts = new Table(compositeContacts, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
    FormData fd_tblContacts = new FormData();
    fd_tblContacts.right = new FormAttachment(100, -10);
    fd_tblContacts.bottom = new FormAttachment(100, -10);
    fd_tblContacts.top = new FormAttachment(txtFilter, 6);
    fd_tblContacts.left = new FormAttachment(0, 10);
    tblContacts.setLayoutData(fd_tblContacts);
    tblContacts.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only check-box toggles change the selection; plain row selection is ignored.
        if (e.detail != SWT.CHECK) {
          return;
        }
        tblContacts_ItemCheck(e);
      }
    });
    tblContacts.setLinesVisible(true);
    tbtmGroups = new TabItem(tabFolder, SWT.NONE);
    tbtmGroups.setText(Translations.getString("ContactSelectDialog.tbtmGroups.text"));
    compositeGroups = new Composite(tabFolder, SWT.NONE);
    tbtmGroups.setControl(compositeGroups);
    compositeGroups.setLayout(new FormLayout());
    compositePaidTips = new Composite(compositeGroups, SWT.NONE);
    compositePaidTips.setLayout(new FormLayout());
    FormData fd_compositePaidTips = new FormData();
    fd_compositePaidTips.right = new FormAttachment(100, -10);
    fd_compositePaidTips.top = new FormAttachment(0, 10);
    fd_compositePaidTips.left = new FormAttachment(0, 10);
    fd_compositePaidTips.height = 100;
    compositePaidTips.setLayoutData(fd_compositePaidTips);
    // Outside a design-time builder, the panel and the tree start hidden until initData shows one
    // of them.
    compositePaidTips.setVisible(Beans.isDesignTime());

    linkPaidTips = new Link(compositePaidTips, SWT.NONE);
    FormData fd_linkPaidTips = new FormData();
    fd_linkPaidTips.bottom = new FormAttachment(100, -10);
    fd_linkPaidTips.right = new FormAttachment(100, -10);
    fd_linkPaidTips.top = new FormAttachment(0, 10);
    fd_linkPaidTips.left = new FormAttachment(0, 10);
    linkPaidTips.setLayoutData(fd_linkPaidTips);
    linkPaidTips
        .setText("Sorry, the groups feature only for Team or Enterprise.\nPlease sign up <a>Bussiness</a> for more details.");
    treeGroups = new Tree(compositeGroups, SWT.CHECK | SWT.BORDER);
    FormData fd_treeGroups = new FormData();
    fd_treeGroups.bottom = new FormAttachment(100, -10);
    fd_treeGroups.right = new FormAttachment(100, -10);
    fd_treeGroups.top = new FormAttachment(0, 10);
    fd_treeGroups.left = new FormAttachment(0, 10);
    treeGroups.setLayoutData(fd_treeGroups);
    treeGroups.setVisible(Beans.isDesignTime());
    treeGroups.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (e.detail != SWT.CHECK) {
          return;
        }
        treeGroups_AfterCheck(e);
      }
    });
    // SWT fires Expand before the item opens, which lets the children be fetched lazily.
    treeGroups.addListener(SWT.Expand, new Listener() {
      public void handleEvent(Event event) {
        treeGroups_BeforeExpand(event);
      }
    });
    // The label covers the same area as the tree and stays visible until initData runs.
    lblLoading = new Label(compositeGroups, SWT.CENTER);
    lblLoading.setLayoutData(new FormData());
    FormData fd_lblLoading = new FormData();
    fd_lblLoading.bottom = new FormAttachment(100, -10);
    fd_lblLoading.right = new FormAttachment(100, -10);
    fd_lblLoading.top = new FormAttachment(0, 10);
    fd_lblLoading.left = new FormAttachment(0, 10);
    lblLoading.setLayoutData(fd_lblLoading);
    lblLoading.setText(Translations.getString("ContactSelectDialog.others.loading"));
    btnOk = new Button(shlContacts, SWT.NONE);
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        result = SWT.OK;
        shlContacts.close();
      }
    });
    FormData fd_btnOk = new FormData();
    fd_btnOk.bottom = new FormAttachment(100, -10);
    fd_btnOk.right = new FormAttachment(100, -10);
    fd_btnOk.width = 91;
    btnOk.setLayoutData(fd_btnOk);
    btnOk.setText(Translations.getString("ContactSelectDialog.btnOk.text"));

    btnCancel = new Button(shlContacts, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        result = SWT.CANCEL;
        shlContacts.close();
      }
    });
    FormData fd_btnCancel = new FormData();
    fd_btnCancel.width = 91;
    // Cancel sits 6 px left of OK, aligned to its top.
    fd_btnCancel.top = new FormAttachment(btnOk, 0, SWT.TOP);
    fd_btnCancel.right = new FormAttachment(btnOk, -6);
    btnCancel.setLayoutData(fd_btnCancel);
    btnCancel.setText(Translations.getString("ContactSelectDialog.btnCancel.text"));
  }

  /**
   * Only group items can expand, since member items have no children, so the data is always
   * ItemData here.
   */
  protected void treeGroups_BeforeExpand(Event e) {
    TreeItem item = (TreeItem) e.item;
    ItemData data = (ItemData) item.getData();

    if (data.loaded) {
      return;
    }
    // These guards throw if another fetch is still pending. Disabling the tree below is what keeps
    // a second expansion from reaching them.
    checkState(bgWorker == null || bgWorker.isDone(), "background worker should be idle");
    checkState(curLoadItem == null, "current loading item shoud be null");

    treeGroups.setEnabled(false);
    int gid = data.group.groupId;
    curLoadItem = item;
    startBgWorker(gid);
  }

  /**
   * A member under a shareable group is added or removed by email. A shareable group that is
   * checked checks all its descendants and is recorded alone; one that is unchecked is unrecorded
   * along with everything below it. A toggle on anything not shareable is reverted.
   */
  protected void treeGroups_AfterCheck(SelectionEvent e) {

    if (treeUpdating) {
      return;
    }
    TreeItem item = (TreeItem) e.item;
    Object data = item.getData();

    treeUpdating = true;
    treeGroups.setRedraw(false);
    if (data instanceof Member) {
      Member member = (Member) data;
      ItemData parentData = (ItemData) item.getParentItem().getData();
      if (parentData.group.canShare) {
        if (item.getChecked()) {
          selectedUsersInGroups.put(member.email, member.nickName);
        } else {
          uncheckParent(item);
          selectedUsersInGroups.remove(member.email);
        }
      } else {
        // Re-inverting the check restores the state the user just changed.
        item.setChecked(!item.getChecked());
      }
    } else {
      // group
      Group group = ((ItemData) data).group;
      if (group.canShare) {
        if (item.getChecked()) {
          // Example: group A holds selected sub-group B and member m. Checking A checks B and m,
          // removes B from selectedGroups and m from selectedUsersInGroups, then adds A. Only the
          // top checked group is recorded.
          toggleChildrensChecked(item, true);
          selectedGroups.put(group.groupId, group.name);
        } else {
          // uncheckParent first records G's still-checked children, and the toggle below then
          // unchecks and removes them. Swapping the two calls would leave those children in the
          // maps.
          uncheckParent(item);
          toggleChildrensChecked(item, false);
          selectedGroups.remove(group.groupId);
        }
      } else {
        item.setChecked(!item.getChecked());
      }
    }
    treeUpdating = false;
    treeGroups.setRedraw(true);
  }

  /**
   * First makes the maps match the check marks of childItem's direct children. Then, if the parent
   * is checked, it unchecks and unrecords the parent and recurses from it. Example: A is checked
   * with children B and m, and the user unchecks m. A is unchecked and removed, then the recursion
   * adds B, which is still checked, and removes m. The next level up is then treated the same way.
   */
  private void uncheckParent(TreeItem childItem) {
    for (TreeItem item : childItem.getItems()) {
      Object data = item.getData();
      // Loading placeholders have no data.
      if (data == null) {
        continue;
      }
      if (data instanceof ItemData) {
        Group group = ((ItemData) data).group;
        if (item.getChecked()) {
          selectedGroups.put(group.groupId, group.name);
        } else {
          selectedGroups.remove(group.groupId);
        }
      } else {
        Member member = (Member) data;
        if (item.getChecked()) {
          selectedUsersInGroups.put(member.email, member.nickName);
        } else {
          selectedUsersInGroups.remove(member.email);
        }
      }
    }
    TreeItem parent = childItem.getParentItem();
    if (parent == null) {
      return;
    }

    if (!parent.getChecked()) {
      return;
    }

    parent.setChecked(false);
    ItemData data = (ItemData) parent.getData();
    selectedGroups.remove(data.group.groupId);
    uncheckParent(parent);
  }

  /**
   * Sets every descendant to check and removes each descendant from the maps whatever its state.
   * When checking, the top group entry covers them; when unchecking, nothing below stays selected.
   */
  private void toggleChildrensChecked(TreeItem parentItem, boolean check) {
    for (TreeItem item : parentItem.getItems()) {
      Object data = item.getData();
      // Placeholder items have no data and only get the check mark.
      if (data == null) {
        item.setChecked(check);
      } else if (data instanceof Member) {
        Member member = (Member) data;
        item.setChecked(check);
        selectedUsersInGroups.remove(member.email);
      } else {
        ItemData itemData = (ItemData) data;
        int gid = itemData.group.groupId;
        if (selectedGroups.containsKey(gid)) {
          selectedGroups.remove(gid);
        }
        item.setChecked(check);
        toggleChildrensChecked(item, check);
      }
    }
  }

  /**
   * Keeps selectedUsersInContacts in step with one row, keyed by account. Rows always carry a
   * Contact, set by load() or the filter.
   */
  private void tblContacts_ItemCheck(SelectionEvent e) {
    TableItem item = (TableItem) e.item;
    Contact contact = (Contact) item.getData();

    checkNotNull(contact, "why data is null");

    // A repeated check keeps the nickname that was stored first.
    if (item.getChecked()) {
      if (!selectedUsersInContacts.containsKey(contact.getAccount()))
        selectedUsersInContacts.put(contact.getAccount(), contact.getNickName());
    } else {
      selectedUsersInContacts.remove(contact.getAccount());
    }
  }

  /**
   * Rebuilds the table from the contacts matching the trimmed filter text. Check marks are
   * restored from selectedUsersInContacts, so selections survive filtering even for rows that were
   * hidden for a while.
   */
  private void txtFilter_TextChanged() {
    if (contactList == null) {
      return;
    }

    String pattern = txtFilter.getText().trim();

    List<Contact> filteredContacts = contactList.getContacts(pattern, -1);

    tblContacts.setRedraw(false);
    // Disposing rows does not change the selection map, which is kept separately from the table.
    for (TableItem item : tblContacts.getItems()) {
      item.dispose();
    }
    for (Contact contact : filteredContacts) {
      TableItem item = new TableItem(tblContacts, SWT.NONE);
      item.setText(contact.toString());
      item.setData(contact);
      item.setChecked(selectedUsersInContacts.containsKey(contact.getAccount()));
    }
    tblContacts.setRedraw(true);
  }

  /**
   * Data on group tree items. loaded turns true once loadSubGroups has filled the node's children.
   */
  private static class ItemData {
    public boolean loaded = false;
    public Group group;

    public ItemData(Group g) {
      this.group = g;
    }
  }
}
