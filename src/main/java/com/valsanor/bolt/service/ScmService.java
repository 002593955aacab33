/*
 * Wraps the GitHub REST API under one configured base URL: it mints installation tokens, reads
 * commits, branches, pull requests and file contents, and writes check runs, issues, comments and
 * SARIF uploads. Every call goes through JsonHttp, so a 404 comes back as null and other error
 * statuses as runtime exceptions; most methods let those propagate, while hasOpenPullRequest turns
 * them into an empty Optional. Check-run creates and updates share the checkRun payload builder,
 * and issue and comment writes share save and find, which look for an existing item before posting
 * a new one.
 */
package com.valsanor.bolt.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ScmService {

    private final ConfigurationMgr config;
    private final Logger logger;
    /**
     * Base for every request URL, read once at construction and defaulting to the public GitHub
     * API host.
     */
    private final String apiUrl;

    public ScmService(IocContainer ioc) {
        this.config = ioc.get(ConfigurationMgr.class);
        this.logger = ioc.get(LoggerFactory.class).getLogger(ScmService.class);
        this.apiUrl = config.getString("bolt4gh.scm.api.url", "https://api.github.com");
    }

    public EnvironmentType getEnvironmentType() {
        // valueOf is case-sensitive and throws IllegalArgumentException for anything other than
        // ON_PREMISE or SAAS.
        return EnvironmentType.valueOf(config.getString("bolt4gh.environment.type", "SAAS"));
    }

    public ScmType getScmType() {
        return ScmType.GITHUB;
    }

    /**
     * Returns a lazy, caching supplier. The first get() posts to the installation's access_tokens
     * endpoint, authenticating with the value stored under the configuration key secretName. Later
     * calls return that same token without sending another request.
     */
    public Supplier<String> installationAccessTokenSupplier(ScmLogContext logContext, String installationId, String appId, String secretName) {
        AtomicReference<String> token = new AtomicReference<>();
        return () -> token.updateAndGet(known -> known != null ? known : JsonHttp.send("POST",
                apiUrl + "/app/installations/" + installationId + "/access_tokens", config.getString(secretName, null), null).get("token").asText());
    }

    public JsonNode getRateLimit(String token) {
        return JsonHttp.get(apiUrl + "/rate_limit", token).path("resources").path("core");
    }

    public Commit getCommit(ScmLogContext logContext, String token, ScmRepoIdentifiers repo, String commitId) {
        return JsonHttp.MAPPER.convertValue(JsonHttp.get(repoUrl(repo) + "/commits/" + commitId, token), Commit.class);
    }

    public Commit getLastCommit(ScmLogContext logContext, String token, ScmRepoIdentifiers repo) {
        // Reads the branch named in repo; a missing branch comes back as null, and so does the
        // returned commit.
        JsonNode branch = JsonHttp.get(repoUrl(repo) + "/branches/" + repo.getBranch(), token);
        return branch == null ? null : JsonHttp.MAPPER.convertValue(branch.get("commit"), Commit.class);
    }

    /**
     * Checks only the single response the pulls listing returns and applies no state filter of its
     * own; it picks the first entry whose head and base refs both equal the given names exactly
     * and returns its number, or null.
     */
    public Integer findOpenPullRequest(String token, ScmRepoIdentifiers repo, String branchName, String baseBranch) {
        JsonNode pull = find(JsonHttp.get(repoUrl(repo) + "/pulls", token), pr -> pr.path("head").path("ref").asText().equals(branchName)
                && pr.path("base").path("ref").asText().equals(baseBranch));
        return pull == null ? null : pull.get("number").asInt();
    }

    /**
     * Gives true or false when the listing succeeds and empty when it throws, so callers can tell
     * a failed lookup from an absent pull request.
     */
    public Optional<Boolean> hasOpenPullRequest(ScmLogContext logContext, String token, ScmRepoIdentifiers repo, String branchName, String baseBranch) {
        try {
            return Optional.of(findOpenPullRequest(token, repo, branchName, baseBranch) != null);
        } catch (RuntimeException e) {
            logger.warn(logContext, "Failed to list the pull requests", e);
            return Optional.empty();
        }
    }

    public CheckRun getCheckRunByName(ScmLogContext logContext, String token, ScmRepoIdentifiers repo, RepositorySettings repoSettings,
                                      String commitId, String checkRunName) {
        // Filters by check name in the query string and takes the first run; a 404 or an empty or
        // missing check_runs array gives null.
        JsonNode checkRuns = JsonHttp.get(repoUrl(repo) + "/commits/" + commitId + "/check-runs" + JsonHttp.query("check_name", checkRunName), token);
        return checkRuns == null || checkRuns.path("check_runs").isEmpty() ? null
                : JsonHttp.MAPPER.convertValue(checkRuns.get("check_runs").get(0), CheckRun.class);
    }

    public void createCheckRun(ScmLogContext logContext, String token, ScmRepoIdentifiers repo, RepositorySettings repoSettings,
                               String commitId, SastCheckRunType type, CheckRunExtraData extraData) {
        // checkRun returns a mutable copy, which is what lets head_sha be added here; updates
        // leave it out.
        Map<String, Object> checkRun = checkRun(repoSettings, type, extraData);
        checkRun.put("head_sha", commitId);
        JsonHttp.send("POST", repoUrl(repo) + "/check-runs", token, checkRun);
    }

    public void updateCheckRun(ScmLogContext logContext, String token, ScmRepoIdentifiers repo, RepositorySettings repoSettings,
                               String commitId, String checkRunId, SastCheckRunType type, CheckRunExtraData extraData) {
        JsonHttp.send("PATCH", repoUrl(repo) + "/check-runs/" + checkRunId, token, checkRun(repoSettings, type, extraData));
    }

    /**
     * True only for a completed run whose conclusion is success, failure or neutral, the
     * conclusions checkRun writes for the result-bearing types; skipped and cancelled runs, and a
     * null conclusion (which String.valueOf turns into "null"), give false.
     */
    public boolean showsSastResults(CheckRun checkRun) {
        return checkRun != null && "completed".equals(checkRun.getStatus())
                && String.valueOf(checkRun.getConclusion()).matches("success|failure|neutral");
    }

    public String getFileContent(String token, ScmRepoIdentifiers repo, String path, String ref) {
        JsonNode file = JsonHttp.get(repoUrl(repo) + "/contents/" + path + JsonHttp.query("ref", ref), token);
        // The MIME decoder skips line breaks, so base64 content that is wrapped over several lines
        // still decodes.
        return file == null ? null : new String(Base64.getMimeDecoder().decode(file.get("content").asText()), StandardCharsets.UTF_8);
    }

    public void createOrUpdateIssue(String token, ScmRepoIdentifiers repo, String title, String body) {
        // Matches on the exact title: an existing issue with that title gets its title and body
        // patched, and otherwise a new issue is created.
        save(token, repoUrl(repo) + "/issues", issue -> issue.path("title").asText().equals(title), Map.of("title", title, "body", body), true);
    }

    public void saveComment(String token, ScmRepoIdentifiers repo, int number, String header, String body, boolean updateExisting) {
        // The header becomes the first line of the body, so a later call with the same header
        // finds this comment again; with updateExisting false, an existing comment is left as it
        // is and nothing is posted.
        save(token, repoUrl(repo) + "/issues/" + number + "/comments", comment -> comment.path("body").asText().startsWith(header),
                Map.of("body", header + "\n" + body), updateExisting);
    }

    public void uploadSarif(String token, ScmRepoIdentifiers repo, String commitId, String ref, String gzippedBase64Sarif) {
        JsonHttp.send("POST", repoUrl(repo) + "/code-scanning/sarifs", token, Map.of("commit_sha", commitId, "ref", ref, "sarif", gzippedBase64Sarif));
    }

    private Map<String, Object> checkRun(RepositorySettings repoSettings, SastCheckRunType type, CheckRunExtraData extraData) {
        // extraData must be non-null; results may be null only for NO_VULNERABILITIES, SUPERSEDED
        // and FAILED, whose titles do not read the counts.
        SastScanResults results = extraData.getSastScanResults();
        String[] conclusionAndTitle = switch (type) {
            case NO_VULNERABILITIES -> new String[]{"success", "No vulnerabilities found"};
            case INITIAL_SCAN -> new String[]{"neutral", "Initial scan: " + results.getTotalVulnerabilities() + " vulnerabilities"};
            case FOUND_VULNERABILITIES -> new String[]{"failure", results.getTotalVulnerabilities() + " vulnerabilities found"};
            case SUPERSEDED -> new String[]{"skipped", "Superseded by a newer commit of the branch"};
            case FAILED -> new String[]{"cancelled", "The SAST results could not be published"};
        };
        // Joins up to three blocks: a branch line when a branch name is set, counts and a findings
        // table when results exist, and a commit line when a URL is set. Example: branch feature
        // on base main with 2 new, 1 resolved and 5 total gives "Branch: feature, base branch:
        // main", then "New: 2, resolved: 1, total: 5" and a table of the new findings, or of all
        // findings when extraData marks the base branch.
        String summary = (extraData.getBranchName() == null ? "" : "Branch: " + extraData.getBranchName() + ", base branch: " + extraData.getBaseBranchName() + "\n\n")
                + (results == null ? "" : "New: " + results.getNewFindingsCount() + ", resolved: " + results.getResolvedFindingsCount() + ", total: "
                + results.getTotalVulnerabilities() + "\n\n" + SastScanResults.findingsTable(extraData.isBaseBranch() ? results.allFindings() : results.getNewFindings())
                + (results.getResultsUrl() == null ? "" : "\n[Scan results](" + results.getResultsUrl() + ")\n"))
                + (extraData.getCommitUrl() == null ? "" : "\nCommit: " + extraData.getCommitUrl() + "\n");
        String name = repoSettings.isUseWhiteSourceCheckNames() ? "WhiteSource Code Security Check" : "Mend Code Security Check";
        // Copied into a HashMap because Map.of is immutable and createCheckRun adds head_sha
        // afterwards.
        return new HashMap<>(Map.of("name", name, "status", "completed", "conclusion", conclusionAndTitle[0],
                "output", Map.of("title", conclusionAndTitle[1], "summary", summary)));
    }

    private String repoUrl(ScmRepoIdentifiers repo) {
        return apiUrl + "/repos/" + repo.getOwnerName() + "/" + repo.getRepoName();
    }

    /**
     * Lists url, then either patches the first matching item through that item's own url field or
     * posts item to url when nothing matches; if a match exists and updateExisting is false, it
     * does nothing.
     */
    private static void save(String token, String url, Predicate<JsonNode> match, Map<String, String> item, boolean updateExisting) {
        JsonNode existing = find(JsonHttp.get(url, token), match);
        if (existing == null) {
            JsonHttp.send("POST", url, token, item);
        } else if (updateExisting) {
            JsonHttp.send("PATCH", existing.get("url").asText(), token, item);
        }
    }

    private static JsonNode find(JsonNode items, Predicate<JsonNode> match) {
        // A null listing, as from a 404, counts as no match.
        if (items != null) {
            for (JsonNode item : items) {
                if (match.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }
}
