/*
 * Consumes SQS queues spread over several endpoints, with one client per endpoint, all sharing one
 * region and one pair of credentials. A consumer's init resolves, on each endpoint, the named
 * queue and its -failed companion; start then launches one thread that polls every endpoint in
 * turn. Each message is parsed into the handler's message type, and the handler's result decides
 * what happens next: the message is deleted, hidden for a pause so it is received again, or copied
 * to the failed queue and deleted. init must run before start, because the poll loop walks the
 * list that init builds.
 */
package com.valsanor.common.imp.queue.whitesource;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;

import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class WssMultiEnvQueueFactoryImpl implements QueueFactory {

    // the longest visibility timeout SQS allows
    private static final int MAX_VISIBILITY_TIMEOUT_IN_SECONDS = 43200;
    /**
     * Retry step: the Nth receive of a message pauses for 30 × N seconds.
     */
    private static final int INCREASING_PAUSE_STEP_IN_SECONDS = 30;

    private final List<SqsClient> environments;
    private final Logger logger;

    public WssMultiEnvQueueFactoryImpl(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.logger = ioc.get(LoggerFactory.class).getLogger(WssMultiEnvQueueFactoryImpl.class);
        // Each comma-separated entry is trimmed and becomes its own client; the region defaults to
        // us-east-1.
        this.environments = Arrays.stream(config.getString("bolt4gh.queue.endpoints", "").split(","))
                .map(endpoint -> SqsClient.builder().endpointOverride(URI.create(endpoint.trim()))
                        .region(Region.of(config.getString("bolt4gh.queue.region", "us-east-1")))
                        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                                config.getString("bolt4gh.queue.access.key", ""), config.getString("bolt4gh.queue.secret.key", ""))))
                        .httpClient(UrlConnectionHttpClient.create()).build())
                .toList();
    }

    @Override
    public <T extends QueueMessage> QueueConsumer getQueueConsumer(QueueMessageHandler<T> handler, String queueName,
                                                                   int visibilityTimeoutInSeconds, int waitTimeInSeconds,
                                                                   int sleepAfterEmptyMessageInSeconds) {
        return new SqsQueueConsumer<>(handler, queueName, visibilityTimeoutInSeconds, waitTimeInSeconds, sleepAfterEmptyMessageInSeconds);
    }

    private record Queue(SqsClient sqs, String url, String failedUrl) {
    }

    private class SqsQueueConsumer<T extends QueueMessage> implements QueueConsumer {

        private final QueueMessageHandler<T> handler;
        private final Class<T> messageType;
        private final String queueName;
        private final Integer visibilityTimeout;
        private final Integer waitTime;
        private final int sleepAfterEmptyMessageInSeconds;
        private List<Queue> queues;
        private volatile boolean running;

        @SuppressWarnings("unchecked")
        SqsQueueConsumer(QueueMessageHandler<T> handler, String queueName, int visibilityTimeout, int waitTime, int sleepAfterEmptyMessageInSeconds) {
            this.handler = handler;
            // Reads T from a QueueMessageHandler<T> that the handler's own class implements
            // directly; if that class does not name the interface with a concrete type argument,
            // this throws NoSuchElementException.
            this.messageType = (Class<T>) Arrays.stream(handler.getClass().getGenericInterfaces())
                    .filter(type -> type instanceof ParameterizedType parameterized && parameterized.getRawType() == QueueMessageHandler.class)
                    .map(type -> ((ParameterizedType) type).getActualTypeArguments()[0]).findFirst().orElseThrow();
            this.queueName = queueName;
            // A zero or negative value becomes null, so the receive request leaves that setting
            // unset.
            this.visibilityTimeout = visibilityTimeout > 0 ? visibilityTimeout : null;
            this.waitTime = waitTime > 0 ? waitTime : null;
            this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
        }

        @Override
        public void init() {
            // Two lookups per endpoint; if either queue is missing, the SDK call throws and init
            // fails.
            queues = environments.stream().map(sqs -> new Queue(sqs, sqs.getQueueUrl(r -> r.queueName(queueName)).queueUrl(),
                    sqs.getQueueUrl(r -> r.queueName(queueName + "-failed")).queueUrl())).toList();
        }

        @Override
        public void start() {
            running = true;
            new Thread(this::poll, queueName + "-consumer").start();
        }

        @Override
        public void stop() {
            // Only clears the flag; the thread finishes its current round, including a long poll
            // and any sleep, before it sees the change.
            running = false;
        }

        private void poll() {
            while (running) {
                boolean received = false;
                // One receive per endpoint per round, of up to ten messages, requesting the
                // receive count that the increasing pause needs.
                for (Queue queue : queues) {
                    try {
                        List<Message> messages = queue.sqs().receiveMessage(r -> r.queueUrl(queue.url())
                                .maxNumberOfMessages(10).visibilityTimeout(visibilityTimeout).waitTimeSeconds(waitTime)
                                .messageSystemAttributeNames(MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT)).messages();
                        for (Message message : messages) {
                            handle(queue, message);
                        }
                        received |= !messages.isEmpty();
                    } catch (Exception e) {
                        // An error while receiving or handling ends this endpoint's batch for the
                        // round; the messages not yet handled stay in the queue and are received
                        // again once their visibility timeout passes.
                        logger.error(queueName, "Failed to consume the queue", e);
                    }
                }
                // Sleeps only when no endpoint returned a message this round; an interrupt during
                // the sleep ends the thread.
                if (!received && sleepAfterEmptyMessageInSeconds > 0) {
                    try {
                        Thread.sleep(sleepAfterEmptyMessageInSeconds * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private void handle(Queue queue, Message message) throws Exception {
            SqsClient sqs = queue.sqs();
            T msg;
            try {
                msg = JsonHttp.MAPPER.readValue(message.body(), messageType);
            } catch (Exception e) {
                // The same body would fail to parse on every receive, so it is logged and deleted
                // instead of retried.
                logger.error(queueName, "Deleting an unreadable message: " + message.body(), e);
                sqs.deleteMessage(r -> r.queueUrl(queue.url()).receiptHandle(message.receiptHandle()));
                return;
            }
            int pause = switch (handler.handleMessage(msg)) {
                // -1 means delete, and any other value is a visibility pause in seconds.
                case SUCCESS -> -1;
                case RETRY -> msg.getManualRetryVisibilityTimeoutInSeconds();
                // Example: on the third receive the pause is 90 seconds; a missing count is
                // treated as 1, and the 43200 cap is reached at the 1440th receive.
                case RETRY_AFTER_INCREASING_PAUSE -> INCREASING_PAUSE_STEP_IN_SECONDS
                        * Integer.parseInt(message.attributes().getOrDefault(MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT, "1"));
                // Sends the message re-serialized from the parsed object, not the raw body, to the
                // failed queue, and then the original is deleted.
                case FAILED_UPDATE_MESSAGE -> {
                    String failed = JsonHttp.MAPPER.writeValueAsString(msg);
                    sqs.sendMessage(r -> r.queueUrl(queue.failedUrl()).messageBody(failed));
                    yield -1;
                }
            };
            if (pause < 0) {
                sqs.deleteMessage(r -> r.queueUrl(queue.url()).receiptHandle(message.receiptHandle()));
            } else {
                // Hiding the message for pause seconds makes SQS deliver it again afterwards; a
                // pause of zero makes it visible at once.
                sqs.changeMessageVisibility(r -> r.queueUrl(queue.url()).receiptHandle(message.receiptHandle())
                        .visibilityTimeout(Math.min(pause, MAX_VISIBILITY_TIMEOUT_IN_SECONDS)));
            }
        }
    }
}
