/*
 * Reads stored server events page by page and turns them into a newest-first list of merged
 * downstream events. Each event goes to an EventGroup keyed by sandbox, editor account and source
 * machine. Only events of the sandboxes passed to the constructor are kept. startId and
 * readedCount persist in the instance, so each call continues where the previous one stopped.
 */
package norravio.client.helper.event;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.EventDAO.CurrentDBUpdateException;
import norravio.client.DAO.EventDAO.Event;
import norravio.client.common.FileVersionObjectInfo.OperationType;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.EventGroup.GroupKey;
import norravio.client.helper.event.IEventHandler.DownstreamEvent;

public class EventMergeHelper {
    /**
     * Page size for each EventDAO query.
     */
    private static final int MAX_GET_EVENTS_NUM = 500;
    private long startId;
    /**
     * Offset of the next page relative to startId; it grows by every row read, including rows that
     * are skipped.
     */
    private long readedCount;

    private Map<GroupKey, EventGroup> allGroups;
    private Map<Long, NSSandbox> allSandboxes;

    public EventMergeHelper(long startId, List<NSSandbox> sandboxes) {
        this.startId = startId;
        this.readedCount = 0;

        allGroups = new HashMap<GroupKey, EventGroup>();
        allSandboxes = new HashMap<Long, NSSandbox>();
        for (NSSandbox sandbox : sandboxes) {
            allSandboxes.put(sandbox.getId(), sandbox);
        }
    }

    public List<DownstreamEvent> getEventsBySandboxId(int num, long sdid)
            throws CurrentDBUpdateException {
        List<DownstreamEvent> ret = new ArrayList<IEventHandler.DownstreamEvent>();
        // Checked once per page, so the result can exceed num by a whole page's worth of merged
        // events.
        while (ret.size() < num) {
            List<Event> retList;
            // A positive sdid restricts reading to that sandbox; zero or a negative value reads
            // all sandboxes.
            if (sdid > 0) {
                retList = EventDAO
                        .getEventsBySandboxId(startId, readedCount, MAX_GET_EVENTS_NUM, sdid);
            } else {
                retList = EventDAO
                        .getEvents(startId, readedCount, MAX_GET_EVENTS_NUM);
            }
            int nr = retList.size();
            if (nr == 0) {
                break;
            }
            readedCount += nr;
            EventGroup group;
            ServerAppCommand.Bean command;
            for (Event event : retList) {
                command = event.getCommand();
                group = getGroup(event.getSandboxId(), command.editorAccount,
                        command.srcMachineName);
                // Events from sandboxes not passed to the constructor are dropped.
                if (group == null)
                    continue;
                group.addEvent(event);
            }

            // Groups export finished merges after every page; merges still open carry over to the
            // next page.
            for (EventGroup g : allGroups.values()) {
                g.handle();
                ret.addAll(g.export());
                g.clear();
            }
        }
        // Once reading stops, every group is flushed, so open merges and buffered deletes are
        // exported too.
        for (EventGroup g : allGroups.values()) {
            if (g.end()) {
                ret.addAll(g.export());
                g.clear();
            }
        }
        sortEvents(ret);
        cleanLockedEvents(ret);
        return ret;
    }

    private void sortEvents(List<DownstreamEvent> list) {
        // 先升序排列，然后再转成降序
        Collections.sort(list, new Comparator<DownstreamEvent>() {
            @Override
            public int compare(DownstreamEvent o1, DownstreamEvent o2) {
                int r = Long.compare(o1.timestamp, o2.timestamp);
                if (r != 0)
                    return r;
                // Ties on timestamp fall back to srcPath; after the reverse, tied events come in
                // descending path order.
                return o1.srcPath.compareTo(o2.srcPath);
            }
        });
        Collections.reverse(list);
    }

    private EventGroup getGroup(long sandboxId, String account, String srcMachineName) {
        NSSandbox sandbox = allSandboxes.get(sandboxId);
        if (sandbox == null) {
            return null;
        }
        GroupKey key = new GroupKey(sandboxId, account, srcMachineName);
        EventGroup group = allGroups.get(key);
        if (group == null) {
            group = new EventGroup(key, sandbox);
            allGroups.put(key, group);
        }
        return group;
    }

    private void cleanLockedEvents(List<DownstreamEvent> list) {
        // 清除掉锁定和解锁的低时间戳事件
        Set<NorravioPath> lockFiles = Sets.newHashSet();
        // Relies on the newest-first order: the first lock event seen for a path decides. Unlock a
        // (time 9) followed by Lock a (time 5) removes both; Lock a (9) followed by Unlock a (5)
        // keeps only the Lock.
        for (int i = 0; i < list.size();) {
            DownstreamEvent evt = list.get(i);
            if (evt.type != OperationType.Lock && evt.type != OperationType.Unlock) {
                i++;
                continue;
            }
            if (lockFiles.contains(evt.srcPath)) {
                // 已经处理过同样的锁定，新增的都是小的，丢弃掉
                list.remove(i);
            }
            else {
                // 第一次处理本文件的锁定信息，加入到集合中
                lockFiles.add(evt.srcPath);
                if (evt.type == OperationType.Unlock) {
                    // 最新的是解锁事件，移除
                    list.remove(i);
                }
                else {
                    i++;
                }
            }
        }
    }
}
