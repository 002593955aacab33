/*
 * Consumes queue messages that ask for a finished SAST scan's results to be published for one
 * repository commit, and turns each into SCM-side output: issues, pull request comments,
 * remediation previews, a check run and an optional SARIF export. The constructors pull
 * collaborators from the IoC container, and then init, runModule and stop drive a queue consumer
 * in that order. That consumer calls handleMessage for every message. handleMessage resolves
 * identifiers, an access token, repository settings and SAST connection data in a fixed sequence.
 * Any missing piece ends the message early with a failure, retry or success outcome before results
 * are fetched, published and reflected in the check run. Failures go through handleError, which
 * writes a fail reason onto the message and marks the check run FAILED when enough context was
 * resolved.
 */
package com.valsanor.bolt.sast.results.publisher;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.GhasExportManager;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDetailsScope;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.WhiteSourceIdentifiersParameters;
import com.valsanor.bolt.service.WhiteSourceIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.imp.queue.whitesource.WssMultiEnvQueueFactoryImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The value returned by handleMessage tells the consumer created in init whether the message
 * succeeded, should be retried, or failed and should have its message updated.
 */
public class SastResultsPublisherModule extends BaseModule implements QueueMessageHandler<PublishSastResultsMsg> {

    // CONFIGURATION
    private static final String SAST_RESULTS_QUEUE_NAME_KEY = "bolt4gh.publish.sast.results.queue.name";
    /**
     * Used only by the configuration-driven constructor, when the key above is absent from
     * configuration.
     */
    private static final String SAST_RESULTS_QUEUE_NAME_DEFAULT = "sastpublishresults";

    /**
     * Stays null until init runs, and may stay null if the factory returns none, so runModule and
     * stop both guard against null.
     */
    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    /**
     * Chosen in initializeMembers by environment type: the container's factory on premise, a
     * multi-environment factory otherwise.
     */
    private QueueFactory queueFactory;
    private ConfigurationMgr config;
    private SastManager sastManager;
    private ScmService scmService;
    private RateLimitManager rateLimitManager;
    private WhiteSourceIdentifiersService wsIdentifiersService;
    private OrganizationService orgService;
    private GhasExportManager ghasExportManager;
    private RepoConfigurationManager configMgr;

    /**
     * the current sast api connector facade to be used
     */
    protected ApiV2Connector apiV2Connector;

    /**
     * number of seconds to sleep in case of empty message
     */
    private int sleepAfterEmptyMessageInSeconds;

    /**
     * Reads the queue name from configuration and never pauses after an empty message.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        // config is only assigned inside initializeMembers, so this lookup must come after that
        // call.
        queueName = config.getString(SAST_RESULTS_QUEUE_NAME_KEY, SAST_RESULTS_QUEUE_NAME_DEFAULT);
        this.sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Takes the queue name and the empty-message pause directly, so configuration is not consulted
     * for either.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName, int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    /**
     * Some collaborators come straight from the container while managers are built around it.
     * scmService must be set before the environment check below, because that check reads it.
     */
    private void initializeMembers(IocContainer ioc) {
        this.sastManager = new SastManager(ioc);
        this.scmService = ioc.get(ScmService.class);
        this.rateLimitManager = new RateLimitManager(ioc);
        this.wsIdentifiersService = ioc.get(WhiteSourceIdentifiersService.class);
        this.orgService = ioc.get(OrganizationService.class);
        this.ghasExportManager = new GhasExportManager(ioc);
        this.configMgr = new RepoConfigurationManager(ioc);

        // The environment type fixed here decides which factory init later asks for the consumer.
        if (scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            this.queueFactory = ioc.get(QueueFactory.class);
        } else {
            this.queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
        }

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SastResultsPublisherModule.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    @Override
    public void init() {
        // This module is passed as the handler, so each dequeued message reaches handleMessage.
        // The empty-message pause goes in as the last argument.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0, sleepAfterEmptyMessageInSeconds);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // The handler is told the module is running before the consumer starts pulling messages.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        if (queueConsumer != null) {
            queueConsumer.stop();
        }
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(PublishSastResultsMsg msg) {
        // Paired with the processing-time log at the end. Early returns skip that log, so only
        // messages reaching the end of the method report a time.
        long startTime = System.currentTimeMillis();

        ScmLogContext logContext = new ScmLogContext();
        // These are declared outside the try so the catch blocks can use whatever was resolved
        // before a failure. Any that are still null make handleError skip the check run update.
        String commitId = null;
        Supplier<String> scmToken = null;
        ScmRepoIdentifiers scmRepoIdentifiers = null;
        RepositorySettings repoSettings = null;
        WhiteSourceIdentifiers wsIdentifiers = null;
        SastConnectionData connectionData = null;
        String scanId = null;
        // Set once metadata is written on the main path, so the generic catch does not write it a
        // second time.
        boolean repoMetadataUpdated = false;

        // Only the two catch blocks change this value. Every other outcome is returned directly.
        HandleMessageResults results = HandleMessageResults.SUCCESS;
        try {
            if (StringUtils.isNotBlank(msg.getLogCtx())) {
                logContext.setLogContext(msg.getLogCtx());
            }

            String ownerName = msg.getOwnerName();
            String repoName = msg.getRepoName();
            String scmInstallationId = msg.getScmInstallationId();
            // An installation id carrying an underscore is reduced to the part after the first
            // underscore. For example, "x_123" becomes "123", and "a_b_c" becomes "b".
            if (scmInstallationId.contains("_")) {
                scmInstallationId = scmInstallationId.split("_")[1];
            }
            commitId = msg.getCommitId();

            logContext.setOwner(ownerName);
            logContext.setRepo(repoName);

            logger.info(logContext, "Start handling SAST results msg");

            scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);

            // Identifiers are looked up by the message's org token together with the normalized
            // installation id, so the split above must happen first.
            wsIdentifiers = wsIdentifiersService.getWhiteSourceIdentifiers(logContext, WhiteSourceIdentifiersParameters.byOrgAndInstallation(msg.getOrgToken(), scmInstallationId));
            if (StringUtils.isNotBlankOrWhitespace(wsIdentifiers.getWssEnvId())) {
                logger.info(logContext, "EnvId: " + wsIdentifiers.getWssEnvId());
                // The resolved environment id is written back onto the message, which is later
                // passed to the metadata update and the GHAS export.
                msg.setEnvId(wsIdentifiers.getWssEnvId());
            }

            // Token and settings are not resolved yet, so handleError receives nulls here. Only
            // the fail reason is recorded and no check run is touched.
            if (wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                handleError(msg, logContext, commitId, null, scmRepoIdentifiers, null, "Failed to retrieve WS identifiers");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // The token is wrapped in a supplier and get() is called at each use, not held as a
            // single string.
            scmToken = scmService.installationAccessTokenSupplier(logContext, scmInstallationId, wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName());
            // A RateLimitException thrown here or by any later call lands in the first catch,
            // which turns it into RETRY with the exception's delay.
            rateLimitManager.validateRateLimit(logContext, scmToken.get(), scmInstallationId);

            // Settings are loaded before the connection-data and scan-id checks, so those failures
            // can still mark the check run FAILED.
            IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken.get(), scmRepoIdentifiers);
            repoSettings = settings.getRepositorySettings();

            // get sast connection data
            connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
            if (connectionData == null) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Failed to get SAST API connection data");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // a sast scan id is required
            scanId = msg.getSastScanId();
            // A blank scan id fails permanently instead of retrying, since waiting will not
            // produce an id.
            if (StringUtils.isBlank(scanId)) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "SAST scan id is empty");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // check if the sast scan is processing and should be retrieved later
            if (!sastManager.isScanFinalized(logContext, connectionData, scanId)) {
                // An unfinished scan only logs a warning and asks for a retry with a growing
                // pause. The check run and metadata are left unchanged.
                logger.warn(logContext, String.format("SAST scan with id: %s is not processed yet, retrying later", scanId));
                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }

            // Filled only on the republish path, then handed to the final updateCheckRun so the
            // check run is not looked up twice. When it stays null, that call fetches it itself.
            CheckRun sastCheckRun = null;
            if (isFeatureBranchRepublish(msg)) {
                sastCheckRun = getSastCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings);
                if (isStaleRepublish(logContext, msg, scmToken, scmRepoIdentifiers, sastCheckRun)) {
                    logger.info(logContext, String.format(
                            "Skipping SAST republish for branch %s commit %s: the check run already shows the results and no pull request is open",
                            msg.getBranchName(), commitId));
                    // Scan metadata is still updated when the republish is skipped as stale.
                    updateScanRepoMetadata(logContext, connectionData, wsIdentifiers, scanId, msg);
                    return HandleMessageResults.SUCCESS;
                }
            }

            // mark the commit as superseded when a newer commit of the branch was scanned
            String supersedingCommit = findSupersedingCommit(logContext, msg, scmToken, scmRepoIdentifiers, repoSettings);
            // A superseded commit gets a SUPERSEDED check run and SUCCESS. Results are never
            // fetched, and scan metadata is not updated on this path.
            if (supersedingCommit != null) {
                logger.info(logContext, String.format("Skipping superseded SAST publish for branch %s commit %s; newer commit %s was scanned",
                        msg.getBranchName(), commitId, supersedingCommit));
                // The superseded check run carries only the branch and base branch names, with no
                // results or commit URL.
                CheckRunExtraData supersededExtraData = new CheckRunExtraData();
                supersededExtraData.setBranchName(msg.getBranchName());
                supersededExtraData.setBaseBranchName(msg.getBaseBranch());
                updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, SastCheckRunType.SUPERSEDED, supersededExtraData);
                return HandleMessageResults.SUCCESS;
            }

            String branchName = msg.getBranchName();
            String baseBranch = msg.getBaseBranch();
            boolean enableRemediation = repoSettings.getSASTSettings().isEnableRemediation();
            // The suppression setting is compared case-insensitively against two literals. Any
            // other value, including null, leaves both flags false.
            boolean disableSuppressions = "disabled".equalsIgnoreCase(repoSettings.getSASTSettings().getFindingSuppressions());
            boolean approveSuppressions = "requireApproval".equalsIgnoreCase(repoSettings.getSASTSettings().getFindingSuppressions());
            String issueType = repoSettings.getIssueSettingsSAST().getIssueType();
            // Results are fetched against the feature branch's identifiers, with a scope built
            // from the same settings. Remediation data is requested only when the repository
            // enables it.
            SastScanResults sastResults = sastManager.getScanResults(logContext, connectionData, scmToken.get(), scmRepoIdentifiers.withBranch(branchName),
                    scanId, enableRemediation, createFindingDetailsScope(repoSettings, branchName, baseBranch));
            if (sastResults == null) {
                logger.warn(logContext, String.format("Failed to retrieve SAST scan results for scan id: %s, retrying later", scanId));
                // Null results are treated as temporary and retried, unlike the permanent failures
                // above.
                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }
            sastResults.setResultsUrl(msg.getSastResultsUrl());
            sastResults.setSuppressionReasons(repoSettings.getSASTSettings().getEffectiveSuppressionReasons());
            sastResults.setUnifiedPlatform(wsIdentifiers.isSastEntitlement());
            // Examples: "disabled" gives suppression false and request false. "requireApproval"
            // gives suppression false and request true. Any other value gives suppression true and
            // request false.
            sastResults.setSuppressionEnabled(!disableSuppressions && !approveSuppressions);
            sastResults.setSuppressionRequestEnabled(approveSuppressions);
            // Each feature flag is queried from the SAST API on every message, not cached in this
            // class.
            sastResults.setCommentActionsEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentActions"));
            sastResults.setCommentInfoEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentInfo"));
            sastResults.setDiscussionEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentDiscuss"));
            sastResults.setIssuePerFinding(repoSettings.getIssueSettingsSAST().isIssuePerFinding());

            // A branch equal to its base still counts as non-base when the results report the
            // branch type "FEATURE". For example, branch "main" with base "main" and type
            // "FEATURE" gives false.
            boolean isBaseBranch = branchName.equals(baseBranch) && !"FEATURE".equals(sastResults.getBranchType());

            // When capabilities cannot be read, code training defaults to enabled and a warning is
            // logged, so the lookup failure does not stop publishing.
            OrganizationCapabilities orgCapabilities = orgService.getOrganizationCapabilities(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getOrgToken(), wsIdentifiers.getUserKey());
            if (orgCapabilities != null) {
                sastResults.setCodeTrainingEnabled(orgService.isCodeTrainingEnabled(orgCapabilities));
            } else {
                sastResults.setCodeTrainingEnabled(true);
                logger.warn(logContext, "Failed to retrieve Organization Capabilities");
            }

            // Remediation previews are built on every SCM type except GitLab server, and only when
            // the results contain remediations.
            if (sastResults.hasRemediations() && scmService.getScmType() != ScmType.GITLAB_SERVER) {
                List<SastFinding> findingsWithRemediation;
                // On a base branch with issue type "repo", both existing and new findings are
                // considered. Otherwise only new findings are. A null list counts as empty, so
                // either side may be absent.
                if (isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
                    findingsWithRemediation = Stream.concat(
                                    Optional.ofNullable(sastResults.getFindings()).orElse(List.of()).stream(),
                                    Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).stream())
                            .filter(SastFinding::hasRemediation)
                            .toList();
                } else {
                    findingsWithRemediation = Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).stream()
                            .filter(SastFinding::hasRemediation)
                            .toList();
                }
                sastManager.updateRemediationPreviews(logContext, findingsWithRemediation, scmToken, scmRepoIdentifiers, commitId);
            }

            // The commit URL fetched here feeds the issue bodies, pull request comments and check
            // run details below.
            Commit commit = scmService.getCommit(logContext, scmToken.get(), scmRepoIdentifiers, commitId);
            String commitUrl = commit.getUrl();

            // Issues are published for base-branch scans, or for any branch when the issue type is
            // "findingIncludingPullRequests".
            if (isBaseBranch || "findingIncludingPullRequests".equalsIgnoreCase(issueType)) {
                sastManager.publishIssues(logContext, sastResults, branchName, isBaseBranch, scmToken, scmRepoIdentifiers, wsIdentifiers, repoSettings, commitUrl);
            } else {
                logger.info(logContext, String.format("Skipping publishing of SAST issue for non-base branch: %s", branchName));
            }

            // Pull request comments are refreshed only for non-base branches, and only when at
            // least one comment-producing feature is on: remediations, direct or approval-based
            // suppressions, or the summary comment.
            boolean pullRequestCommentsActive = sastResults.hasRemediations() || sastResults.isSuppressionEnabled()
                    || sastResults.isSuppressionRequestEnabled() || repoSettings.isSastPullRequestSummaryCommentEnabled();
            if (!isBaseBranch && pullRequestCommentsActive) {
                String prId = msg.getPrId();
                sastManager.updatePullRequestComments(logContext, sastResults, scmToken.get(), scmRepoIdentifiers.withBranch(branchName), baseBranch, commitId, commitUrl, prId, repoSettings);
            }

            // Metadata is written before the check run, and the flag is set right after, so a
            // later exception does not repeat the update in the catch.
            updateScanRepoMetadata(logContext, connectionData, wsIdentifiers, scanId, msg);
            repoMetadataUpdated = true;

            // NO_VULNERABILITIES carries only branch names. An initial scan takes priority over
            // the vulnerability count and is always flagged as a base branch, even when
            // isBaseBranch is false.
            SastCheckRunType sastCheckRunType = SastCheckRunType.NO_VULNERABILITIES;
            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
            checkRunExtraData.setBranchName(branchName);
            checkRunExtraData.setBaseBranchName(baseBranch);
            if (sastResults.isInitialScan()) {
                sastCheckRunType = SastCheckRunType.INITIAL_SCAN;
                checkRunExtraData.setCommitUrl(commitUrl);
                checkRunExtraData.setBaseBranch(true);
                checkRunExtraData.setSastScanResults(sastResults);
            } else if (sastResults.getTotalVulnerabilities() > 0) {
                sastCheckRunType = SastCheckRunType.FOUND_VULNERABILITIES;
                checkRunExtraData.setCommitUrl(commitUrl);
                checkRunExtraData.setBaseBranch(isBaseBranch);
                checkRunExtraData.setSastScanResults(sastResults);
            }
            // Passing the check run found on the republish path makes this update it in place
            // without a second lookup.
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, sastCheckRunType, checkRunExtraData, sastCheckRun);

            // The export runs when the scan is initial or changed the finding set. It also
            // requires a base branch and the repository's export setting.
            boolean shouldExportToGHAS = sastResults.isInitialScan()
                    || sastResults.getNewFindingsCount() > 0
                    || sastResults.getResolvedFindingsCount() > 0;
            if (isBaseBranch && shouldExportToGHAS && repoSettings.getSASTSettings().isExportToGHAS()) {
                ghasExportManager.exportSarifToGhas(logContext, msg, wsIdentifiers, sastResults, scmToken.get(), scmRepoIdentifiers);
            }
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The exception's delay becomes the message's visibility timeout, so the next attempt
            // waits at least that long.
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle publish issues request due to an unexpected exception.", ex);

            // The full stack trace is rendered into a string so it can be stored in the message's
            // fail reason, not just logged.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();

            // addErrorLog is false because the line above already logged the exception together
            // with its stack.
            handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace, false);

            // update the scan metadata if it was not updated before the failure
            if (!repoMetadataUpdated && connectionData != null && StringUtils.isNotBlank(scanId)) {
                updateScanRepoMetadata(logContext, connectionData, wsIdentifiers, scanId, msg);
            }

            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Reached only after the try finishes or after a catch. Results from early returns are not
        // logged here.
        logger.info(logContext, "Finished handling SAST results queue message [PROCESSING_TIME=" + (System.currentTimeMillis() - startTime) + ";HANDLE_MESSAGE_RESULT=" + results + "]");

        return results;
    }

    /**
     * Builds the scope that limits which finding details the results fetch returns, using the same
     * issue settings as handleMessage.
     */
    private SastFindingDetailsScope createFindingDetailsScope(RepositorySettings repoSettings, String branchName,
                                                              String baseBranch) {
        // Lowercased before lookup, and a null passes through as null to getType.
        String minSeverityLevel = repoSettings.getIssueSettingsSAST().getMinSeverityLevel();
        // The summary severity threshold is included only when the summary comment is enabled,
        // otherwise null.
        SastFindingSeverity prSummarySeverityThreshold = repoSettings.isSastPullRequestSummaryCommentEnabled()
                ? repoSettings.getSastPullRequestCommentSeverityThreshold() : null;
        return SastFindingDetailsScope.builder()
                .issueType(repoSettings.getIssueSettingsSAST().getIssueType())
                .minIssueSeverity(SastFindingSeverity.getType(minSeverityLevel == null ? null : minSeverityLevel.toLowerCase()))
                .prSummarySeverityThreshold(prSummarySeverityThreshold)
                .branchMatchingBase(branchName.equals(baseBranch))
                .build();
    }

    /**
     * Returns the newer scanned commit when the message's commit is no longer worth publishing,
     * else null. It applies only to GitHub feature branches with a known base branch, no pull
     * request id and the skip setting on.
     */
    private String findSupersedingCommit(ScmLogContext logContext, PublishSastResultsMsg msg, Supplier<String> scmToken,
                                         ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings) {
        String commitId = msg.getCommitId();
        String branchName = msg.getBranchName();
        if (!repoSettings.getSASTSettings().isSkipSupersededResults() || scmService.getScmType() != ScmType.GITHUB
                || StringUtils.isBlankOrWhitespace(commitId) || StringUtils.isBlankOrWhitespace(branchName)
                || StringUtils.isNotBlankOrWhitespace(msg.getPrId())
                || StringUtils.isBlankOrWhitespace(msg.getBaseBranch()) || branchName.equals(msg.getBaseBranch())) {
            return null;
        }

        // Reads the latest commit recorded as triggering a scan for this branch. A missing record
        // means nothing superseded this commit.
        String latestTriggered = sastManager.getLatestTriggeredCommit(logContext, scmRepoIdentifiers.getCollectionId(),
                        scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), branchName)
                .orElse(null);
        if (latestTriggered == null || latestTriggered.equals(commitId)) {
            return null;
        }

        // Example: the message has commit A, the latest triggered is B, and the branch head is C,
        // so B is returned and A is skipped. If the head is still A, null is returned and A is
        // published.
        try {
            Commit branchHead = scmService.getLastCommit(logContext, scmToken.get(), scmRepoIdentifiers.withBranch(branchName));
            if (branchHead == null || StringUtils.isBlankOrWhitespace(branchHead.getId())
                    || commitId.equals(branchHead.getId())) {
                return null;
            }
            return latestTriggered;
        } catch (RuntimeException ex) {
            logger.warn(logContext, "Failed to read the branch head, publishing SAST results", ex);
            return null;
        }
    }

    /**
     * Logs the message as an error before recording it, unlike the overload called from the
     * generic catch.
     */
    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId, Supplier<String> scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String errorMessage) {
        handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, errorMessage, true);
    }

    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId, Supplier<String> scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String errorMessage, boolean addErrorLog) {
        if (addErrorLog) {
            logger.error(logContext, errorMessage);
        }
        // The fail reason is a single entry, so a later call for the same message replaces an
        // earlier reason.
        msg.getExtraProperties().put("failReason", errorMessage);
        // The FAILED check run is written only when token, repository, commit and settings are all
        // known. Early failures therefore leave the check run unchanged.
        if (scmToken != null && scmRepoIdentifiers != null && commitId != null && repoSettings != null) {
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, SastCheckRunType.FAILED, new CheckRunExtraData());
        }
    }

    /**
     * A failed metadata update is only logged and never changes the message's result.
     */
    private void updateScanRepoMetadata(ScmLogContext logContext, SastConnectionData connectionData, WhiteSourceIdentifiers wsIdentifiers, String scanId, PublishSastResultsMsg msg) {
        boolean result = sastManager.updateScanRepoMetadata(logContext, connectionData, wsIdentifiers, scanId, msg);
        if (!result) {
            logger.warn(logContext, "Failed to update SAST Scan Repo metadata for scan id: " + scanId);
        }
    }

    /**
     * Holds only for GitHub republish messages on a branch that has a commit, differs from a
     * non-blank base branch, and carries no pull request id.
     */
    private boolean isFeatureBranchRepublish(PublishSastResultsMsg msg) {
        String branchName = msg.getBranchName();
        // a republish on a GitHub feature branch that is not tied to a pull request id
        return msg.isRepublish() && scmService.getScmType() == ScmType.GITHUB
                && StringUtils.isNotBlankOrWhitespace(msg.getCommitId())
                && StringUtils.isNotBlankOrWhitespace(branchName)
                && StringUtils.isNotBlankOrWhitespace(msg.getBaseBranch())
                && !branchName.equals(msg.getBaseBranch())
                && StringUtils.isBlankOrWhitespace(msg.getPrId());
    }

    private boolean isStaleRepublish(ScmLogContext logContext, PublishSastResultsMsg msg, Supplier<String> scmToken,
                                     ScmRepoIdentifiers scmRepoIdentifiers, CheckRun sastCheckRun) {
        // A check run that does not already show results is never stale, so the republish proceeds
        // and fills it.
        if (!scmService.showsSastResults(sastCheckRun)) {
            return false;
        }
        // Stale only when no pull request is open for the branch; an unknown state counts as open.
        return !scmService.hasOpenPullRequest(logContext, scmToken.get(), scmRepoIdentifiers,
                        msg.getBranchName(), msg.getBaseBranch())
                .orElse(true);
    }

    /**
     * A repository setting picks one of two fixed check names. The same name serves both lookup
     * and creation in updateCheckRun, so they stay consistent.
     */
    private CheckRun getSastCheckRun(ScmLogContext logContext, String commitId, Supplier<String> scmToken,
                                    ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings) {
        String checkRunName = repoSettings.isUseWhiteSourceCheckNames()
                ? "WhiteSource Code Security Check" : "Mend Code Security Check";
        return scmService.getCheckRunByName(logContext, scmToken.get(), scmRepoIdentifiers, repoSettings, commitId, checkRunName);
    }

    private void updateCheckRun(ScmLogContext logContext, String commitId, Supplier<String> scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, SastCheckRunType sastCheckRunType, CheckRunExtraData checkRunExtraData) {
        updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, sastCheckRunType, checkRunExtraData, null);
    }

    /**
     * Creates a new check run when none exists or its id is blank, and otherwise updates the
     * existing one by id. This keeps one check run of this name per commit.
     */
    private void updateCheckRun(ScmLogContext logContext, String commitId, Supplier<String> scmToken,
                                ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings,
                                SastCheckRunType sastCheckRunType, CheckRunExtraData checkRunExtraData,
                                CheckRun knownCheckRun) {
        CheckRun checkRun;
        if (knownCheckRun != null) {
            checkRun = knownCheckRun;
        } else {
            checkRun = getSastCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings);
        }
        if (checkRun == null || StringUtils.isBlankOrWhitespace(checkRun.getId())) {
            scmService.createCheckRun(logContext, scmToken.get(), scmRepoIdentifiers, repoSettings, commitId, sastCheckRunType, checkRunExtraData);
        } else {
            scmService.updateCheckRun(logContext, scmToken.get(), scmRepoIdentifiers, repoSettings, commitId, checkRun.getId(), sastCheckRunType, checkRunExtraData);
        }
    }
}
