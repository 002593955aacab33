/*
 * Checked exception carrying how many seconds to wait after a rate-limited call.
 */
package com.valsanor.common.exception;

public class RateLimitException extends Exception {

    private final int delayInSeconds;

    public RateLimitException(String message, int delayInSeconds) {
        super(message);
        this.delayInSeconds = delayInSeconds;
    }

    public int getDelayInSeconds() {
        return delayInSeconds;
    }
}
