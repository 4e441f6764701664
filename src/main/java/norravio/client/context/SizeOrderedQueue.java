package norravio.client.context;

import com.google.common.base.Preconditions;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.common.FileVersionObjectInfo;

/**
 * A queue of file commands ordered by size, which keeps only the newest
 * command for each file path
 */
@NotThreadSafe
public final class SizeOrderedQueue extends SimpleQueue<DownstreamObjectCommand> {
  /**
   * This method should not be implemented
   * 
   * @see LinkedList#addFirst(Object)
   */
  @Override
  public void addFirst(DownstreamObjectCommand comamnd) {
    // Rejected so every insert goes through add(), which keeps size order, deduplicates by path
    // and updates the syncing-path set.
    throw new UnsupportedOperationException(
        "This queue does not support this method");
  }

  /**
   * This method should not be implemented
   * 
   * @see LinkedList#addLast(Object)
   */
  @Override
  public void addLast(DownstreamObjectCommand command) {
    throw new UnsupportedOperationException(
        "This queue does not support this method");
  }

  /**
   * Puts the newCommand into the queue. If a command with the same file path
   * is already queued, it is replaced only when newCommand is newer;
   * otherwise newCommand is dropped.
   * 
   * @param newCommand
   * @throws IllegalArgumentException if the type of the newCommand is not file
   */
  public void add(DownstreamObjectCommand newCommand) {
    // A non-file command throws IllegalArgumentException.
    Preconditions
        .checkArgument(newCommand.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE);
    Iterator<DownstreamObjectCommand> it = queue_.iterator();
    while (it.hasNext()) {
      DownstreamObjectCommand command = it.next();
      if (command.getNorravioPath().toNorravioPath()
          .equals(newCommand.getNorravioPath().toNorravioPath())) {
        // A strictly newer version replaces the queued command. The old command's syncing path is
        // released before the new one is inserted below.
        if (newCommand.getVersion() > command.getVersion()) {
          it.remove();
          RuntimeContext.getContext().removeSyncingPath(
              command.getNorravioPath());
          break;
        } else if (newCommand.version_ == command.version_
            && newCommand instanceof ServerAppCommand) {
          /* If the command's destination is a user application and the 
           * command is issued to change the lock of the file, we actually
           * should replace the command with newCommand although their 
           * version numbers are the same.
           */
          ServerAppCommand serverCommand = (ServerAppCommand) newCommand;
          if (FileVersionObjectInfo.isLockOp(serverCommand.getOpType())) {
            it.remove();
            RuntimeContext.getContext().removeSyncingPath(
                command.getNorravioPath());
            break; // We treat these commands as "newer" as the server version.
          }
        }
        // Same path but not newer: newCommand is dropped and the queue is unchanged.
        return;
      }
    }
    // Deletions sort as Long.MAX_VALUE, behind every sized command.
    long mySize = Long.MAX_VALUE;
    if (newCommand.isDeleted() == false) {
      mySize = newCommand.getSize();
    }
    // Scans from the tail and inserts after the last command whose size is <= mySize, so equal
    // sizes stay in arrival order. Example: with sizes [10, 50, 200], a new 50 goes to index 2,
    // giving [10, 50, 50, 200].
    int i = queue_.size();
    it = queue_.descendingIterator();
    while (it.hasNext()) {
      DownstreamObjectCommand command = it.next();
      if (mySize >= command.getSize()) {
        queue_.add(i, newCommand);
        RuntimeContext.getContext()
            .addSyncingPath(newCommand.getNorravioPath());
        return;
      }
      i--;
    }
    assert i == 0 : "We should have been looped back to the head";
    // Empty queue, or newCommand is smaller than everything queued. This goes to queue_ directly
    // because this.addFirst throws.
    queue_.addFirst(newCommand);
    RuntimeContext.getContext().addSyncingPath(newCommand.getNorravioPath());
  }
}
