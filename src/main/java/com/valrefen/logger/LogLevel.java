package com.valrefen.logger;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT;

    // Compares levels by declaration order.
    boolean lessThanOrEqualTo(LogLevel level) {
        // ASSERT is highest; VERBOSE logs everything.
        return this.ordinal() <= level.ordinal();
    }

    // Whether a logger set to this level writes lines of the given level.
    public boolean isLoggable(LogLevel level) {
        return lessThanOrEqualTo(level);
    }
}
