package com.valrefen.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base logger that builds tagged log lines and hands them to {@link #printLog(LogLevel, String)}.
 * Subclasses decide where the lines are written.
 * <p>
 * Log tags are always bracketed.
 */
public abstract class Logger {

  /**
   * The default time stamp format for this logger.
   */
  private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
  static final String DEBUG_WARNING = "Debug logging is on! Make sure you disable this in production!";
  protected String contextTag;
  protected LogLevel minLogLevel;
  protected boolean printLevelTag;
  protected boolean printTimestamp;

  /**
   * Copies the configuration of the logger that is passed into the Logger.
   *
   * @param shim The logger to shim to.
   */
  Logger(Logger shim) {
    if (shim != null) {
      this.contextTag = shim.contextTag;
      this.minLogLevel = shim.minLogLevel;
      this.printLevelTag = shim.printLevelTag;
      this.printTimestamp = shim.printTimestamp;
    }
  }

  /**
   * Simple constructor. Uses the given minimum log level, with no tag, level tag or timestamp.
   */
  public Logger(LogLevel minLogLevel) {
    // Passing null as the level disables all logging.
    this(null, minLogLevel, false, false);
  }

  /**
   * Constructor for every available parameters. This also calls {@link #init()}.
   *
   * @param tag           A string to tag all logs with, or null.
   * @param minLogLevel   The minimum priority of logs to be logged.
   * @param printLevelTag Whether to print a log level tag to the log line.
   * @param printTimestamp Whether to print a timestamp to the log line.
   */
  public Logger(String tag, LogLevel minLogLevel, boolean printLevelTag, boolean printTimestamp) {
    this.contextTag = tag;
    this.minLogLevel = minLogLevel;
    this.printLevelTag = printLevelTag;
    this.printTimestamp = printTimestamp;
    // init runs before subclass field initialisers and constructor bodies, so it must not rely on
    // them.
    init();

    // The warning goes through printLog during construction, so subclasses must be usable right
    // after init.
    if (this.willLog(LogLevel.DEBUG)) {
      log(LogLevel.WARN, DEBUG_WARNING);
    }
  }

  /**
   * Returns the timestamp string of the current time, formatted by {@link #TIMESTAMP_FORMAT}.
   */
  private final String getTimestampString() {
    return formatTag(TIMESTAMP_FORMAT.format(new Date()));
  }

  private final String getThrowableMessageAndTrace(Throwable exception) {
    if (exception == null) {
      return "";
    }
    StringWriter sw = new StringWriter(256);
    PrintWriter pw = new PrintWriter(sw, false);
    exception.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /**
   * Returns a LogLevel string to log along the log message.
   */
  private final String getLogLevelTag(LogLevel logLevel) {
    return formatTag(logLevel.name());
  }

  /**
   * Runs a string formatter over a tag, and return the formatted tag.
   */
  final String formatTag(String tag) {
    return String.format("[%s]", tag);
  }

  /**
   * Check if logs are able to be logged at a certain level.
   */
  public final boolean willLog(LogLevel logLevel) {
    // A null level means logging is off rather than an error.
    if (minLogLevel == null) {
      return false;
    }
    return minLogLevel.lessThanOrEqualTo(logLevel);
  }

  /**
   * Logs a message to the log, if logging is enabled at the given level.
   *
   * @param logLevel Log with a particular priority.
   * @param message  The message to be logged.
   */
  public final void log(LogLevel logLevel, String message) {
    log(logLevel, null, message);
  }

  /**
   * Logs a message to the log, if logging is enabled at the given level.
   *
   * @param logLevel        Log with a particular priority.
   * @param subsystemFilter Additional tags to prefix the message with, or null.
   * @param message         The message to be logged.
   */
  public final void log(LogLevel logLevel, Iterable<String> subsystemFilter, String message) {
    logInner(logLevel, subsystemFilter, message);

  }

  /**
   * This method should be overridden to add any internal initialization needed by the subclass. The
   * base class constructor can only receive parameters; anything other than that must be
   * initialized in the subclass itself.
   */
  protected void init() {
    // Default no-op
  }

  /**
   * Output order is timestamp, level, context tag, subsystem tags, then a space and the message,
   * e.g. "[WARN][Pay] text".
   */
  void logInner(LogLevel logLevel, Iterable<String> subsystemFilter, String message) {
    if (willLog(logLevel)) {
      final StringBuilder messageBuilder = new StringBuilder();
      if (printTimestamp) {
        messageBuilder.append(getTimestampString());
      }
      if (printLevelTag) {
        messageBuilder.append(getLogLevelTag(logLevel));
      }
      if (contextTag != null) {
        messageBuilder.append(formatTag(contextTag));
      }
      if (subsystemFilter != null) {
        for (String subsystem : subsystemFilter) {
          messageBuilder.append(formatTag(subsystem));
        }
      }
      // A null message is appended as the text "null".
      @SuppressWarnings("UnnecessaryLocalVariable") final String outputMessage =
          messageBuilder.append(" ").append(message).toString();
      printLog(logLevel, outputMessage);
    }
  }

  protected abstract void printLog(LogLevel logLevel, String message);

  /**
   * Log a verbose message.
   *
   * @param message The message to be logged.
   */
  public final void v(String message) {
    log(LogLevel.VERBOSE, message);
  }

  /**
   * Log a verbose exception.
   *
   * @param message The message to be logged.
   * @param exception The exception to be logged.
   */
  public final void v(String message, Throwable exception) {
    logWithThrowable(LogLevel.VERBOSE, message, exception);
  }

  /**
   * Log a debug message.
   *
   * @param message The message to be logged.
   */
  public final void d(String message) {
    log(LogLevel.DEBUG, message);
  }

  /**
   * Log a debug message, with an exception.
   *
   * @param message The message to be logged.
   * @param exception The exception to be logged.
   */
  public final void d(String message, Exception exception) {
    logWithThrowable(LogLevel.DEBUG, message, exception);
  }

  /**
   * Log an info message.
   *
   * @param message The message to be logged.
   */
  public final void i(String message) {
    log(LogLevel.INFO, message);
  }

  /**
   * Log an info message, with an exception.
   *
   * @param message The message to be logged.
   * @param exception The exception to be logged.
   */
  public final void i(String message, Exception exception) {
    logWithThrowable(LogLevel.INFO, message, exception);
  }

  /**
   * Log a warning message.
   *
   * @param message The message to be logged.
   */
  public final void w(String message) {
    log(LogLevel.WARN, message);
  }

  /**
   * Log a warning message, with an exception.
   *
   * @param message The message to be logged.
   * @param exception The exception to be logged.
   */
  public final void w(String message, Exception exception) {
    logWithThrowable(LogLevel.WARN, message, exception);
  }

  /**
   * Log an error message.
   *
   * @param message The message to be logged.
   */
  public final void e(String message) {
    log(LogLevel.ERROR, message);
  }

  /**
   * Log an error message, with an exception.
   *
   * @param message The message to be logged.
   * @param exception The exception to be logged.
   */
  public final void e(String message, Exception exception) {
    logWithThrowable(LogLevel.ERROR, message, exception);
  }

  /**
   * Log a what-a-terrible-failure message.
   *
   * @param message The WTF message to be logged.
   */
  public final void wtf(String message) {
    log(LogLevel.ASSERT, message);
  }

  /**
   * Log a WTF message, with an exception.
   *
   * @param message The message to be logged.
   * @param exception The exception to be logged.
   */
  public final void wtf(String message, Exception exception) {
    logWithThrowable(LogLevel.ASSERT, message, exception);
  }

  /**
   * Compile the message and exception into one string, and call {@link #log(LogLevel, Iterable, String)} with
   * the compiled message and exception.
   *
   * @param logLevel The priority of the log that will be logged.
   * @param message  The message to be logged.
   */
  private final void logWithThrowable(LogLevel logLevel, String message, Throwable exception) {
    // A null exception still adds a newline and a space after the message.
    log(logLevel, null, String.format("%s\n %s", message, getThrowableMessageAndTrace(exception)));
  }
}
