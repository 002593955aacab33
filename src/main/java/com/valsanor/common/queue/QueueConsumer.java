/*
 * Consumer lifecycle; the SQS implementation resolves queue URLs in init, and start depends on
 * them.
 */
package com.valsanor.common.queue;

public interface QueueConsumer {

    void init();

    void start();

    void stop();
}
