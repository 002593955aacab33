/*
 * Handler outcomes that the SQS consumer maps to delete, timed retry, growing retry, or copying to
 * the failed queue.
 */
package com.valsanor.common.queue;

public enum HandleMessageResults {
    SUCCESS, RETRY, RETRY_AFTER_INCREASING_PAUSE, FAILED_UPDATE_MESSAGE
}
