package com.valrefen.logger;

/**
 * A Logger instance that redirects log items to another logger instance. This allows
 * logger instances to be shared between different subsystems.
 */
public final class LogShim extends Logger {
  private Logger logger;

  public LogShim(Logger logger) {
    // Copies the target's tag, level and flags so willLog on the shim answers like the target did
    // at construction.
    super(logger);
    this.logger = logger;
  }

  public void setLogger(Logger logger) {
    // Changing the target later does not update the copied configuration; a null target silences
    // the shim.
    this.logger = logger;
  }

  @Override
  protected void printLog(LogLevel level, String message) {
    // This should *never* be run! Our logInner method is overridden, so printLog is never reached.
    throw new RuntimeException("This should never be called!");
  }

  @Override
  void logInner(LogLevel level, Iterable<String> contextTags, String message) {
    // Delegation applies the target's own level filter and tags, not the shim's.
    if (logger != null) {
      logger.log(level, contextTags, message);
    }
  }
}
