import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.sast.results.publisher.*;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;
import java.util.zip.GZIPInputStream;

import static com.valsanor.common.queue.HandleMessageResults.*;
import static org.junit.jupiter.api.Assertions.*;

class SastResultsPublisherTest {

    private static final String REPO = "/repos/acme/shop";
    /**
     * Created at startup together with a "-failed" twin, which receives the messages the consumer
     * gives up on.
     */
    private static final String QUEUE = "sastpublishresults";

    private static HttpStandIn http;
    private static String queues;
    private static IocContainer ioc;
    /**
     * Used for direct handleMessage calls; it is never init()ed or started, so it reads no queue.
     */
    private static SastResultsPublisherModule module;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 takes a free port. The HTTP server and the queues must exist before container()
        // runs, because it reads both of their URLs.
        http = new HttpStandIn(0);
        queues = StandIns.startQueues(0, QUEUE);
        ioc = container("ON_PREMISE");
        module = new SastResultsPublisherModule(null, ioc);
    }

    @BeforeEach
    void seed() throws Exception {
        // seed() clears every document first, so settings, comments and check runs changed by one
        // test don't reach the next.
        http.seed(Path.of("stubs/seed.json"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"ON_PREMISE", "SAAS"})
    void consumesTheQueueAndMovesFailedMessagesToTheFailedQueue(String environmentType) throws Exception {
        // Each environment type gets its own container and module, and this module is started so
        // that it polls the queue itself.
        SastResultsPublisherModule consumer = new SastResultsPublisherModule(null, container(environmentType));
        consumer.init();
        consumer.start();
        try (SqsClient sqs = StandIns.client(queues)) {
            PublishSastResultsMsg msg = message("main", "c1", "scan-main");
            // With this installation id, processing fails with the reason asserted below, so the
            // message should land in the failed queue.
            msg.setScmInstallationId("gh_99");
            String body = JsonHttp.MAPPER.writeValueAsString(msg);
            sqs.sendMessage(r -> r.queueUrl(queues + "/000000000000/" + QUEUE).messageBody(body));
            // Long-polls the failed queue for up to 20 seconds; if nothing arrives, get(0) throws
            // and the test fails. The body is read back as a PublishSastResultsMsg so that the
            // fail reason the consumer added to its extra properties can be checked.
            Message failed = sqs.receiveMessage(r -> r.queueUrl(queues + "/000000000000/" + QUEUE + "-failed").waitTimeSeconds(20)).messages().get(0);
            assertEquals(Map.of("failReason", "Failed to retrieve WS identifiers"),
                    JsonHttp.MAPPER.readValue(failed.body(), PublishSastResultsMsg.class).getExtraProperties());
        } finally {
            // Stops the consumer even when an assertion fails, so it does not go on polling the
            // shared queue during later tests.
            consumer.stop();
        }
    }

    @Test
    void baseBranchWithVulnerabilitiesPublishesEverything() throws Exception {
        // Single quotes keep the JSON readable here; settings() turns them into double quotes
        // before storing the file.
        settings("{'repositorySettings': {'sastSettings': {'enableRemediation': true, 'exportToGHAS': true},"
                + " 'issueSettingsSAST': {'issuePerFinding': true}}}");
        // The same message is handled twice: checkRun() still finds exactly one run and there are
        // still three issues, so the second pass updates rather than duplicates.
        assertEquals(SUCCESS, module.handleMessage(message("main", "c1", "scan-main")));
        assertEquals(SUCCESS, module.handleMessage(message("main", "c1", "scan-main")));

        assertEquals("failure", checkRun("conclusion"));
        // The output object is compared as one-line JSON with its newlines escaped, so a regex
        // without DOTALL can match across the markdown table.
        assertTrue(checkRun("output").matches(".*SQL Injection \\| src/shop/OrderDao.java:3 .*\\(https://sast.example/scans/scan-main\\).*"));
        JsonNode issues = http.get(REPO + "/issues");
        assertEquals(3, issues.size(), "one issue per finding, updated rather than filed again");
        // With enableRemediation on, the issue body carries the suggested fix as a removed line
        // followed by an added line.
        assertTrue(issues.get(1).get("body").asText().contains("- return db.query(\"SELECT * FROM orders WHERE id = \" + id);\n+ return db.query(\"SELECT * FROM orders WHERE id = ?\", id);"));
        assertEquals("c1", http.get("/api/v2/scans/scan-main/repo-metadata").get("commitId").asText());
        JsonNode upload = http.get(REPO + "/code-scanning/sarifs").get(0);
        assertEquals("refs/heads/main", upload.get("ref").asText());
        // The SARIF arrives gzipped and then base64-encoded, so it is decoded and unzipped before
        // its fields are read.
        JsonNode sarif = JsonHttp.MAPPER.readTree(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(upload.get("sarif").asText()))));
        assertEquals("error", sarif.at("/runs/0/results/1/level").asText());
        assertEquals(3, sarif.at("/runs/0/results/1/locations/0/physicalLocation/region/startLine").asInt());
    }

    @Test
    void initialScanAndCleanScanSetTheirCheckRunWithDefaultSettings() throws Exception {
        // Removing the settings file makes the publisher fall back to its defaults.
        http.put(REPO + "/contents/.bolt4gh/settings.json", null);
        // Both scans reuse the single check run: the initial scan leaves it neutral and the scan
        // without findings sets success.
        assertEquals(SUCCESS, module.handleMessage(message("main", "c1", "scan-initial")));
        assertEquals("neutral", checkRun("conclusion"));
        assertEquals(SUCCESS, module.handleMessage(message("main", "c1", "scan-clean")));
        assertEquals("success", checkRun("conclusion"));
    }

    @Test
    void featureBranchCommentsOnItsPullRequest() throws Exception {
        // Commit c3 on branch feature reaches pull request 7 of the seed; handling it twice checks
        // that no comment is written again.
        assertEquals(SUCCESS, module.handleMessage(message("feature", "c3", "scan-main")));
        assertEquals(SUCCESS, module.handleMessage(message("feature", "c3", "scan-main")));
        JsonNode comments = http.get(REPO + "/issues/7/comments");
        assertEquals(3, comments.size(), "a summary and a comment for each new finding, each written once");
        // The HTML comment markers let the publisher find its own earlier comments; the summary
        // counts 2 new findings, one for each finding comment that follows it.
        assertTrue(comments.get(0).get("body").asText().startsWith("<!-- SAST-SUMMARY -->\n2 new SAST findings"));
        String sqlInjection = comments.get(1).get("body").asText();
        // The assertion message names whichever line is missing from the SQL Injection comment.
        for (String line : List.of("<!-- SAST-FINDING:f1 -->", "unified platform](https://sast.example/scans/scan-main)",
                "`/suppress <reason>`, a reason of: False positive", "`/fix`", "`/info`", "training on SQL Injection")) {
            assertTrue(sqlInjection.contains(line), line);
        }
        // Under the default settings, /discuss is not offered.
        assertFalse(sqlInjection.contains("/discuss"));
        // With default settings a feature branch gets pull request comments but no issues.
        assertNull(http.get(REPO + "/issues"));
        assertEquals("failure", checkRun("conclusion"));

        // Switches to suppression approval, a MEDIUM comment threshold and issues for pull request
        // findings down to LOW severity.
        settings("{'repositorySettings': {'sastSettings': {'findingSuppressions': 'requireApproval'}, 'sastPullRequestSummaryCommentEnabled': true,"
                + " 'sastPullRequestCommentSeverityThreshold': 'MEDIUM', 'issueSettingsSAST': {'issueType': 'findingIncludingPullRequests', 'minSeverityLevel': 'LOW'}}}");
        // Emptying the comments makes the publisher write them anew under the new settings.
        http.put(REPO + "/issues/7/comments", List.of());
        module.handleMessage(message("feature", "c3", "scan-main"));
        // The issue counts 3 findings against the 2 new ones in the summary.
        assertTrue(http.get(REPO + "/issues").get(0).get("body").asText().startsWith("3 findings on branch feature"), "the lower threshold, and existing findings");
        sqlInjection = http.get(REPO + "/issues/7/comments").get(1).get("body").asText();
        // requireApproval turns the suppress command into a request, and these settings don't
        // enable remediation, so no fix is suggested.
        assertTrue(sqlInjection.contains("\nRequest a suppression") && !sqlInjection.contains("Suggested fix"));
    }

    @Test
    void supersededCommitOnlyMarksItsCheckRun() throws Exception {
        // Unlike c3 in the pull request test, commit c2 on the same branch only gets its check run
        // marked skipped, with no comments and no scan metadata.
        assertEquals(SUCCESS, module.handleMessage(message("feature", "c2", "scan-main")));
        assertEquals("skipped", checkRun("conclusion"));
        assertNull(http.get(REPO + "/issues/7/comments"));
        assertNull(http.get("/api/v2/scans/scan-main/repo-metadata"));
    }

    @Test
    void staleRepublishOnlyUpdatesTheMetadata() throws Exception {
        // A completed c2 run without output stands for the earlier result, and the pull request
        // list is emptied.
        http.put(REPO + "/check-runs", List.of(Map.of("id", 1, "name", "Mend Code Security Check", "head_sha", "c2",
                "status", "completed", "conclusion", "failure")));
        http.put(REPO + "/pulls", List.of());
        PublishSastResultsMsg msg = message("feature", "c2", "scan-main");
        msg.setRepublish(true);
        assertEquals(SUCCESS, module.handleMessage(msg));
        assertEquals("c2", http.get("/api/v2/scans/scan-main/repo-metadata").get("commitId").asText());
        // The preset run has no output, so an empty result shows that the handler left the run
        // alone.
        assertEquals("", checkRun("output"), "the check run stays as it was");
    }

    @Test
    void errorsRetryOrFail() throws Exception {
        // A scan still pending and one without a summary both ask for a retry after a growing
        // pause.
        assertEquals(RETRY_AFTER_INCREASING_PAUSE, module.handleMessage(message("main", "c1", "scan-pending")));
        assertEquals(RETRY_AFTER_INCREASING_PAUSE, module.handleMessage(message("main", "c1", "scan-unsummarized")));
        PublishSastResultsMsg unknownInstallation = message("main", "c1", "scan-main");
        unknownInstallation.setScmInstallationId("99");
        // Installation id 99 fails before any check run is created, which is why the check-run
        // document is still absent afterwards.
        assertEquals(FAILED_UPDATE_MESSAGE, module.handleMessage(unknownInstallation));
        assertNull(http.get(REPO + "/check-runs"));

        // An empty scan id fails with a reason written into the message, and the check run created
        // for the commit ends cancelled.
        PublishSastResultsMsg noScan = message("main", "c1", "");
        assertEquals(FAILED_UPDATE_MESSAGE, module.handleMessage(noScan));
        assertEquals("SAST scan id is empty", noScan.getExtraProperties().get("failReason"));
        assertEquals("cancelled", checkRun("conclusion"));

        PublishSastResultsMsg unknownCommit = message("main", "c9", "scan-main");
        assertEquals(FAILED_UPDATE_MESSAGE, module.handleMessage(unknownCommit));
        // For an unexpected exception, the reason holds the exception text followed by a stack
        // trace that begins with a java. frame.
        assertTrue(unknownCommit.getExtraProperties().get("failReason").toString().matches("(?s)Exception: .*, StackTrace: java\\..*"));
        // Commit c9 still gets its scan metadata before failing. Its check run is the second one
        // (index 1), since the run from the empty scan id is still there, and it ends cancelled.
        assertEquals("c9", http.get("/api/v2/scans/scan-main/repo-metadata").get("commitId").asText());
        assertEquals("cancelled", http.get(REPO + "/check-runs").get(1).get("conclusion").asText());

        http.put("/api/v2/users", List.of());
        PublishSastResultsMsg refused = message("main", "c1", "scan-main");
        assertEquals(FAILED_UPDATE_MESSAGE, module.handleMessage(refused));
        assertEquals("Failed to get SAST API connection data", refused.getExtraProperties().get("failReason"));

        // Leaves 99 calls, with the reset 600 seconds away.
        http.put("/rate_limit", Map.of("resources", Map.of("core", Map.of("remaining", 99, "reset", Instant.now().getEpochSecond() + 600))));
        PublishSastResultsMsg limited = message("main", "c1", "scan-main");
        assertEquals(RETRY, module.handleMessage(limited));
        // The retry waits for the reset: with 600 seconds to go, a bound of 590 leaves room for
        // the seconds the test itself takes.
        assertTrue(limited.getManualRetryVisibilityTimeoutInSeconds() > 590);
    }

    private static IocContainer container(String environmentType) throws Exception {
        Properties settings = SastResultsPublisherMain.loadSettings();
        for (String api : List.of("scm", "sast", "platform")) {
            settings.setProperty("bolt4gh." + api + ".api.url", http.getBaseUrl());
        }
        settings.setProperty("bolt4gh.queue.endpoints", queues);
        settings.setProperty("bolt4gh.environment.type", environmentType);
        return SastResultsPublisherMain.createContainer(new ConfigurationMgr(settings));
    }

    private static PublishSastResultsMsg message(String branch, String commitId, String scanId) throws Exception {
        // Reads a fresh copy of the template on each call, so setters used on one message don't
        // affect another.
        PublishSastResultsMsg msg = JsonHttp.MAPPER.readValue(Path.of("stubs/message.json").toFile(), PublishSastResultsMsg.class);
        msg.setBranchName(branch);
        msg.setCommitId(commitId);
        msg.setSastScanId(scanId);
        return msg;
    }

    private static void settings(String json) {
        // Stored base64-encoded under a content field, the way the GitHub contents API returns a
        // file.
        http.put(REPO + "/contents/.bolt4gh/settings.json", Map.of("content", Base64.getEncoder().encodeToString(json.replace('\'', '"').getBytes())));
    }

    private static String checkRun(String field) {
        JsonNode checkRuns = http.get(REPO + "/check-runs");
        // Requiring exactly one check run makes every caller also prove that reruns update the run
        // rather than create another.
        assertEquals(1, checkRuns.size());
        // toString() gives JSON text; stripping the outer quotes turns "failure" into failure,
        // while object fields stay as JSON.
        return checkRuns.get(0).path(field).toString().replaceAll("^\"|\"$", "");
    }
}
