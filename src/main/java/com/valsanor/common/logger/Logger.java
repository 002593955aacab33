/*
 * Wraps an SLF4J logger and prefixes every message with a log context object, rendered through its
 * toString.
 */
package com.valsanor.common.logger;

public class Logger {

    private final org.slf4j.Logger logger;

    Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public void info(Object logContext, String message) {
        logger.info("{} {}", logContext, message);
    }

    public void warn(Object logContext, String message) {
        logger.warn("{} {}", logContext, message);
    }

    public void warn(Object logContext, String message, Throwable throwable) {
        // Context and message are joined into one string so that the throwable is passed on
        // separately and its stack trace is logged.
        logger.warn(logContext + " " + message, throwable);
    }

    public void error(Object logContext, String message) {
        logger.error("{} {}", logContext, message);
    }

    public void error(Object logContext, String message, Throwable throwable) {
        logger.error(logContext + " " + message, throwable);
    }
}
