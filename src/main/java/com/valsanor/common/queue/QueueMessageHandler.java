/*
 * Handler contract: process one message and report the outcome as HandleMessageResults.
 */
package com.valsanor.common.queue;

public interface QueueMessageHandler<T extends QueueMessage> {

    HandleMessageResults handleMessage(T message);
}
