/*
 * Per-repository options for SAST check runs, issues and pull request comments, read from JSON by
 * Jackson; both nested groups start as non-null defaults, so a document that omits them still
 * yields usable objects.
 */
package com.valsanor.bolt.model.settings.repo;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class RepositorySettings {
    /**
     * Binds the JSON key sastSettings to this upper-case field name.
     */
    @JsonProperty("sastSettings")
    private SASTSettings SASTSettings = new SASTSettings();
    private IssueSettingsSAST issueSettingsSAST = new IssueSettingsSAST();
    private boolean sastPullRequestSummaryCommentEnabled;
    private SastFindingSeverity sastPullRequestCommentSeverityThreshold;
    private boolean useWhiteSourceCheckNames;

    @Data
    public static class SASTSettings {
        private static final List<String> DEFAULT_SUPPRESSION_REASONS = List.of("False positive", "Acceptable risk", "Test code");

        private boolean enableRemediation;
        private String findingSuppressions;
        private List<String> suppressionReasons;
        private boolean exportToGHAS;
        private boolean skipSupersededResults;

        /**
         * Falls back to the three defaults when no reasons are configured: null and an empty list
         * both give the defaults, while a list with one entry is returned as it is.
         */
        public List<String> getEffectiveSuppressionReasons() {
            return suppressionReasons == null || suppressionReasons.isEmpty() ? DEFAULT_SUPPRESSION_REASONS : suppressionReasons;
        }
    }

    @Data
    public static class IssueSettingsSAST {
        /**
         * New issue settings start with the issue type repo.
         */
        private String issueType = "repo";
        private String minSeverityLevel;
        private boolean issuePerFinding;
    }
}
