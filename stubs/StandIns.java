import com.valsanor.bolt.sast.results.publisher.SastResultsPublisherMain;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import software.amazon.awssdk.auth.credentials.*;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

import java.net.URI;
import java.nio.file.Path;
import java.util.*;

/**
 * Starts the stand-ins on the ports of bolt4gh.properties: ElasticMQ in place of SQS, with the queue and
 * its failed queue, and HttpStandIn, seeded from stubs/seed.json, in place of the HTTP APIs.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        Properties settings = SastResultsPublisherMain.loadSettings();
        String queues = startQueues(URI.create(settings.getProperty("bolt4gh.queue.endpoints")).getPort(),
                settings.getProperty("bolt4gh.publish.sast.results.queue.name"));
        HttpStandIn http = new HttpStandIn(URI.create(settings.getProperty("bolt4gh.scm.api.url")).getPort());
        http.seed(Path.of("stubs/seed.json"));
        System.out.println("ElasticMQ at " + queues + ", HttpStandIn at " + http.getBaseUrl());
    }

    /**
     * Starts ElasticMQ on port (0: a free one) with the queue and its failed queue; returns its endpoint.
     */
    public static String startQueues(int port, String queueName) {
        String endpoint = "http://localhost:" + SQSRestServerBuilder.withInterface("localhost").withPort(port).start().waitUntilStarted().localAddress().getPort();
        try (SqsClient sqs = client(endpoint)) {
            for (String name : List.of(queueName, queueName + "-failed")) {
                sqs.createQueue(r -> r.queueName(name).attributes(Map.of(QueueAttributeName.RECEIVE_MESSAGE_WAIT_TIME_SECONDS, "1")));
            }
        }
        return endpoint;
    }

    public static SqsClient client(String endpoint) {
        return SqsClient.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local", "local")))
                .httpClient(UrlConnectionHttpClient.create()).build();
    }
}
