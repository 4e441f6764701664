/*
 * A FIFO queue of PreambleTask where add appends to an in-memory list and, once the list passes
 * the threshold, moves every queued entry to the end of a temporary file. take always drains the
 * file before memory. Order is kept because each spill empties memory, so file entries are always
 * older than memory entries. All queue state is guarded by the instance monitor, and add wakes a
 * thread blocked in take.
 */
package norravio.client.fslistener.mac;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.DirectoryUtils;

import org.apache.log4j.Logger;

/**
 * 当内存中的队列超过 1k 个时，转存为磁盘队列。
 */
class BigQueue implements AutoCloseable {

  private static final Logger logger_ = Logger.getLogger(BigQueue.class);

  /**
   * 当内存中的队列超过1k个时，转存为磁盘队列
   */
  private static final int OVERFLOW_TO_FILE_THRESHOLD = 1024;

  /**
   * 内存中的队列
   */
  @GuardedBy("this")
  private final LinkedList<PreambleTask> memQ_ = new LinkedList<>();

  /**
   * 磁盘文件上的读位置. 通常读位置总是小于写位置，意味着有数据需要读取
   */
  @GuardedBy("this")
  private long fileReadPos_;

  /**
   * 磁盘文件上的写位置. 通常写位置总是大于等于读位置，
   * 因此当读位置等于写位置时，意味着磁盘队列中已经没有等待消费的任务。
   */
  @GuardedBy("this")
  private long fileWritePos_;

  /**
   * 用来缓存磁盘队列的文件
   */
  @GuardedBy("this")
  private final File file_;

  /**
   * 对应 {@link #file_} 的文件句柄
   */
  @GuardedBy("this")
  private final RandomAccessFile fileQ_;

  BigQueue() throws IOException {
    // The spill file lives in the client temp directory and is also removed at JVM exit if close
    // was never called.
    file_ = File.createTempFile("BigQueue", "dat", DirectoryUtils.NORRAVIO_TMP_DIR);
    file_.deleteOnExit();
    fileQ_ = new RandomAccessFile(file_, "rw");
  }

  /**
   * 添加一个任务。如果当前内存里的队列长度超过 {@value #OVERFLOW_TO_FILE_THRESHOLD},
   * 则将内存队列转存到磁盘队列的末尾
   */
  public synchronized void add(PreambleTask task) throws IOException {
    memQ_.add(task);
    // The check runs after adding, so the spill happens on the 1025th queued entry and writes all
    // 1025 of them.
    if (memQ_.size() > OVERFLOW_TO_FILE_THRESHOLD) {
      logger_.debug("BigQueue start overflow to file");
      addToFile();
    }
    notify();
  }

  /**
   * 将内存中的队列转储到文件
   */
  @GuardedBy("this")
  private void addToFile() throws IOException {
    fileQ_.seek(fileWritePos_);

    PreambleTask task;
    while ((task = memQ_.poll()) != null) {
      byte[] bytes = task.toBytes();
      // Each record is a 4-byte big-endian length followed by the JSON bytes, so a 40-byte payload
      // takes 44 bytes of file.
      fileQ_.write(Ints.toByteArray(bytes.length));
      fileQ_.write(bytes);
    }
    fileWritePos_ = fileQ_.getFilePointer();
  }

  /**
   * 尝试清空临时存放队列的磁盘文件
   */
  private void tryTruncate() throws IOException {
    // Once the reader has caught up with a non-empty file, the file is cut to zero and both
    // positions reset, so it does not keep growing.
    if ((fileReadPos_ == fileWritePos_) && (fileReadPos_ != 0)) {
      fileQ_.getChannel().truncate(0L);
      fileWritePos_ = fileReadPos_ = 0L;
    }
  }

  /**
   * 读取并删除磁盘队列的队首.
   *
   * @throws IOException
   */
  @GuardedBy("this")
  private PreambleTask readFromFile() throws IOException {
    fileQ_.seek(fileReadPos_);
    byte[] bytes = new byte[4];
    fileQ_.readFully(bytes); // 读取之前存储的字节数组长度
    int len = Ints.fromByteArray(bytes);
    bytes = new byte[len];
    fileQ_.readFully(bytes); // 读取之前存储的字节数组

    PreambleTask task = PreambleTask.fromBytes(bytes);

    fileReadPos_ = fileQ_.getFilePointer();
    tryTruncate();
    return task;
  }

  /**
   * 读取并删除队列头实体。如果队列已为空，则将当前线程阻塞直到有新任务被添加
   *
   * @throws IOException
   */
  public synchronized PreambleTask take() throws IOException {
    for (; ; ) {
      if (fileReadPos_ != fileWritePos_) {
        // 磁盘队列包含待处理任务，读取磁盘队列
        return readFromFile();
      }
      if (memQ_.isEmpty()) {
        // 内存队列也为空，阻塞
        try {
          // wait releases the monitor so add can run; the loop then re-checks both queues.
          wait();
          continue;
        } catch (InterruptedException e) {
          // never be interrupted
        }
      }
      // 从内存读取
      return memQ_.poll();
    }
  }

  @Override
  public void close() throws Exception {
    fileQ_.close();
    file_.delete();
  }
}
