package norravio.client.common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public final class LogUtil {
  private static final String LOG_FILE_NAME = "norravio.log";
  /**
   * ISO date, level padded to 5 characters, thread, and last part of the logger name.
   */
  private static final String LOG_PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

  private LogUtil() {
  }

  /**
   * Sends the log of the program to norravio.log in the logs directory of the user data,
   * rolled over at 10M with 5 old files kept.
   */
  public static synchronized void init() {
    Logger root = Logger.getRootLogger();
    // nothing is logged before the appender is there
    root.setLevel(Level.WARN);
    File logFile = new File(DirectoryUtils.NORRAVIO_LOGS_DIR, LOG_FILE_NAME);
    try {
      RollingFileAppender appender = new RollingFileAppender(new PatternLayout(LOG_PATTERN),
          logFile.getAbsolutePath(), true);
      appender.setMaxFileSize("10MB");
      appender.setMaxBackupIndex(5);
      root.removeAllAppenders();
      root.addAppender(appender);
    } catch (IOException e) {
      // Here the old appenders are kept, because removeAllAppenders was not reached.
      System.err.println("Can not log into " + logFile + ": " + throwableToString(e));
    }
    // Set after a failure too, so INFO goes to whatever appenders remain.
    root.setLevel(Level.INFO);
  }

  /**
   * Full stack trace, including causes. The flush makes sure the writer's content is in sw.
   */
  public static String throwableToString(Throwable e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  public static String throwableToString(String msg, Throwable e) {
    return msg + ": " + throwableToString(e);
  }
}
