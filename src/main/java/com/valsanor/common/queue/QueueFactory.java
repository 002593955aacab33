package com.valsanor.common.queue;

public interface QueueFactory {

    // zero keeps the queue's visibility timeout, polls short and doesn't sleep after an empty receive
    <T extends QueueMessage> QueueConsumer getQueueConsumer(QueueMessageHandler<T> handler, String queueName,
                                                            int visibilityTimeoutInSeconds, int waitTimeInSeconds,
                                                            int sleepAfterEmptyMessageInSeconds);
}
