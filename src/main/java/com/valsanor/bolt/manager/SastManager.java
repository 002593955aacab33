/*
 * Moves SAST results between the SAST API and the SCM. A typical run logs in with
 * getConnectionData, checks isScanFinalized, and loads findings filtered by severity with
 * getScanResults. It then fills diff previews with updateRemediationPreviews and renders issues or
 * pull request comments. Previews must be set before publishing, because describe prefers them
 * over the raw remediation. updateScanRepoMetadata sends the repository context of a scan back to
 * the API. getLatestTriggeredCommit reads trigger history without logging in.
 */
package com.valsanor.bolt.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDetailsScope;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class SastManager {

    /**
     * Passed as the header of the single summary comment, while each per-finding comment gets a
     * marker that carries its finding id.
     */
    private static final String SUMMARY_COMMENT_HEADER = "<!-- SAST-SUMMARY -->";

    private final ApiV2Connector apiV2Connector;
    private final ScmService scmService;
    private final Logger logger;

    public SastManager(IocContainer ioc) {
        this.apiV2Connector = new ApiV2ConnectorImpl(ioc);
        this.scmService = ioc.get(ScmService.class);
        this.logger = ioc.get(LoggerFactory.class).getLogger(SastManager.class);
    }

    /**
     * Any runtime failure of the login is logged and turned into null, so callers must handle a
     * null result.
     */
    public SastConnectionData getConnectionData(ScmLogContext logContext, WhiteSourceIdentifiers wsIdentifiers) {
        try {
            return apiV2Connector.login(wsIdentifiers.getOrgToken(), wsIdentifiers.getUserKey());
        } catch (RuntimeException e) {
            logger.warn(logContext, "The SAST API login failed", e);
            return null;
        }
    }

    public boolean isScanFinalized(ScmLogContext logContext, SastConnectionData connectionData, String scanId) {
        JsonNode scan = apiV2Connector.get(connectionData, "/api/v2/scans/" + scanId);
        // True only when the state text is exactly "FINISHED"; a missing state reads as "" and
        // gives false.
        return scan != null && "FINISHED".equals(scan.path("state").asText());
    }

    public SastScanResults getScanResults(ScmLogContext logContext, SastConnectionData connectionData, String scmToken,
                                          ScmRepoIdentifiers repo, String scanId, boolean enableRemediation, SastFindingDetailsScope scope) {
        // A null response converts to null, and the method then returns null rather than empty
        // results.
        SastScanResults results = JsonHttp.MAPPER.convertValue(apiV2Connector.get(connectionData, "/api/v2/scans/" + scanId + "/summary"), SastScanResults.class);
        if (results == null) {
            return null;
        }
        // Takes the lower of the two severities in the enum's declaration order, so a finding
        // passes if it meets either one. When both are null the threshold is null and every
        // finding is kept.
        SastFindingSeverity threshold = Stream.of(scope.getMinIssueSeverity(), scope.getPrSummarySeverityThreshold())
                .filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
        // Existing findings are fetched only when the branch matches the base or the issue type is
        // "findingIncludingPullRequests" in any case. Otherwise only new findings are returned.
        boolean keepExisting = scope.isBranchMatchingBase() || "findingIncludingPullRequests".equalsIgnoreCase(scope.getIssueType());
        results.setFindings(keepExisting ? inScope(connectionData, scanId + "/findings?new=false", threshold, enableRemediation) : List.of());
        results.setNewFindings(inScope(connectionData, scanId + "/findings?new=true", threshold, enableRemediation));
        return results;
    }

    public boolean isFeatureActive(ScmLogContext logContext, SastConnectionData connectionData, String featureName) {
        JsonNode feature = apiV2Connector.get(connectionData, "/api/v2/features/" + featureName);
        // A missing "active" field reads as false.
        return feature != null && feature.path("active").asBoolean();
    }

    /**
     * Builds, for each finding, a diff that shows the source line at the commit and the suggested
     * remediation below it.
     */
    public void updateRemediationPreviews(ScmLogContext logContext, List<SastFinding> findings, Supplier<String> scmToken,
                                          ScmRepoIdentifiers repo, String commitId) {
        // Caches file content by path, so a file is fetched once however many findings it has.
        // HashMap.computeIfAbsent stores nothing for a null result, so a missing file is requested
        // again for each of its findings.
        Map<String, String> sources = new HashMap<>();
        for (SastFinding finding : findings) {
            String source = sources.computeIfAbsent(finding.getFile(), file -> scmService.getFileContent(scmToken.get(), repo, file, commitId));
            // The -1 limit keeps trailing empty strings, so the array has one entry per line even
            // at the end of the file.
            String[] lines = source == null ? new String[0] : source.split("\n", -1);
            if (finding.getLine() >= 1 && finding.getLine() <= lines.length) {
                // The remediation is stripped unconditionally, so each finding passed here must
                // have one.
                finding.setRemediationPreview("```diff\n- " + lines[finding.getLine() - 1].strip() + "\n+ " + finding.getRemediation().strip() + "\n```");
            }
        }
    }

    public void publishIssues(ScmLogContext logContext, SastScanResults results, String branchName, boolean isBaseBranch,
                              Supplier<String> scmToken, ScmRepoIdentifiers repo, WhiteSourceIdentifiers wsIdentifiers,
                              RepositorySettings repoSettings, String commitUrl) {
        List<SastFinding> findings = results.allFindings();
        // Either one issue per finding, titled with its file and line, or a single report issue
        // per branch holding a table of all findings.
        if (results.isIssuePerFinding()) {
            for (SastFinding finding : findings) {
                scmService.createOrUpdateIssue(scmToken.get(), repo, "SAST: " + finding.getName() + " in " + finding.getFile() + ":" + finding.getLine(),
                        describe(finding, results) + "\nCommit: " + commitUrl);
            }
        } else {
            scmService.createOrUpdateIssue(scmToken.get(), repo, "Code security report: " + branchName,
                    findings.size() + " findings on branch " + branchName + "\n\n" + SastScanResults.findingsTable(findings)
                            + resultsLink(results) + "\nCommit: " + commitUrl);
        }
    }

    public void updatePullRequestComments(ScmLogContext logContext, SastScanResults results, String scmToken, ScmRepoIdentifiers repo,
                                          String baseBranch, String commitId, String commitUrl, String prId, RepositorySettings repoSettings) {
        // A non-blank PR id must parse as an integer. Without one, the open pull request from the
        // repository branch into the base branch is looked up.
        Integer number = StringUtils.isNotBlankOrWhitespace(prId) ? Integer.valueOf(prId)
                : scmService.findOpenPullRequest(scmToken, repo, repo.getBranch(), baseBranch);
        if (number == null) {
            logger.info(logContext, "No open pull request for " + repo.getBranch());
            return;
        }
        if (repoSettings.isSastPullRequestSummaryCommentEnabled()) {
            // The summary lists only new findings at or above the PR comment threshold; a null
            // threshold keeps them all.
            List<SastFinding> shown = results.getNewFindings().stream()
                    .filter(finding -> atLeast(finding, repoSettings.getSastPullRequestCommentSeverityThreshold())).toList();
            scmService.saveComment(scmToken, repo, number, SUMMARY_COMMENT_HEADER, shown.size() + " new SAST findings at " + commitUrl
                    + "\n\n" + SastScanResults.findingsTable(shown) + resultsLink(results), true);
        }
        for (SastFinding finding : results.getNewFindings()) {
            // A finding gets its own comment only if it has a remediation or suppression is
            // offered; otherwise it appears at most in the summary.
            if (finding.hasRemediation() || results.isSuppressionEnabled() || results.isSuppressionRequestEnabled()) {
                scmService.saveComment(scmToken, repo, number, "<!-- SAST-FINDING:" + finding.getId() + " -->", describe(finding, results), false);
            }
        }
    }

    public boolean updateScanRepoMetadata(ScmLogContext logContext, SastConnectionData connectionData, WhiteSourceIdentifiers wsIdentifiers,
                                          String scanId, PublishSastResultsMsg msg) {
        try {
            // Failures are caught below and reported as false instead of being thrown.
            apiV2Connector.put(connectionData, "/api/v2/scans/" + scanId + "/repo-metadata", JsonHttp.MAPPER.createObjectNode()
                    .put("envId", wsIdentifiers.getWssEnvId()).put("installationId", msg.getScmInstallationId())
                    .put("owner", msg.getOwnerName()).put("repo", msg.getRepoName()).put("branch", msg.getBranchName())
                    .put("baseBranch", msg.getBaseBranch()).put("commitId", msg.getCommitId()).put("prId", msg.getPrId()));
            return true;
        } catch (RuntimeException e) {
            logger.warn(logContext, "The SAST API refused the scan repo metadata", e);
            return false;
        }
    }

    public Optional<String> getLatestTriggeredCommit(ScmLogContext logContext, String collectionId, String ownerName, String repoName, String branchName) {
        // Null connection data makes the connector call the configured URL without a token.
        JsonNode triggers = apiV2Connector.get(null, "/api/v2/triggers" + JsonHttp.query("collectionId", collectionId, "owner", ownerName, "repo", repoName, "branch", branchName));
        // A null or empty response gives an empty Optional; otherwise the commit id of the last
        // array element is returned.
        return triggers == null || triggers.isEmpty() ? Optional.empty() : Optional.of(triggers.get(triggers.size() - 1).get("commitId").asText());
    }

    private List<SastFinding> inScope(SastConnectionData connectionData, String findingsOfScan, SastFindingSeverity threshold, boolean enableRemediation) {
        SastFinding[] findings = JsonHttp.MAPPER.convertValue(apiV2Connector.get(connectionData, "/api/v2/scans/" + findingsOfScan), SastFinding[].class);
        // peek clears the remediation when remediation is disabled. hasRemediation then turns
        // false, which drops the suggested fix and the /fix line from describe.
        return Stream.of(findings == null ? new SastFinding[0] : findings).filter(finding -> atLeast(finding, threshold)).peek(finding -> {
            if (!enableRemediation) {
                finding.setRemediation(null);
            }
        }).toList();
    }

    private static boolean atLeast(SastFinding finding, SastFindingSeverity threshold) {
        // The lowercased severity is mapped to the enum. A finding whose mapping is null passes
        // only when there is no threshold.
        SastFindingSeverity severity = SastFindingSeverity.getType(String.valueOf(finding.getSeverity()).toLowerCase());
        return threshold == null || severity != null && severity.compareTo(threshold) >= 0;
    }

    private static String resultsLink(SastScanResults results) {
        // Empty when there is no results URL; otherwise the link text names the unified platform
        // or the SAST application, according to the flag.
        return results.getResultsUrl() == null ? "" : "\n[View the scan in the " + (results.isUnifiedPlatform() ? "unified platform" : "SAST application")
                + "](" + results.getResultsUrl() + ")\n";
    }

    private static String describe(SastFinding finding, SastScanResults results) {
        // String.join throws on a null list, so suppressionReasons must be set whenever describe
        // runs.
        String reasons = String.join(", ", results.getSuppressionReasons());
        // Prefers the rendered preview over the raw remediation in backticks. Each action line
        // appears only when its flag is on, and the /fix line also needs a remediation.
        return "**" + finding.getSeverity() + "** " + finding.getName() + " in `" + finding.getFile() + ":" + finding.getLine() + "`\n"
                + (finding.hasRemediation() ? "\nSuggested fix:\n" + Objects.requireNonNullElse(finding.getRemediationPreview(), "`" + finding.getRemediation() + "`") + "\n" : "")
                + resultsLink(results)
                + (results.isSuppressionEnabled() ? "Suppress it: reply `/suppress <reason>`, a reason of: " + reasons + "\n" : "")
                + (results.isSuppressionRequestEnabled() ? "Request a suppression: reply `/request-suppression <reason>`, a reason of: " + reasons + "\n" : "")
                + (results.isCommentActionsEnabled() && finding.hasRemediation() ? "Apply the fix: reply `/fix`\n" : "")
                + (results.isCommentInfoEnabled() ? "Rule details: reply `/info`\n" : "")
                + (results.isDiscussionEnabled() ? "Discuss it: reply `/discuss`\n" : "")
                + (results.isCodeTrainingEnabled() ? "Secure code training on " + finding.getName() + " is open to you in the platform\n" : "");
    }
}
