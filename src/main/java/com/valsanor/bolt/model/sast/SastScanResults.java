/*
 * Holds one scan's counts, its existing and new findings, a results link, suppression reasons and
 * feature flags, which SastManager reads to build issues and comments. allFindings concatenates
 * the two finding lists, and findingsTable renders any list as a markdown table.
 */
package com.valsanor.bolt.model.sast;

import lombok.Data;

import java.util.List;
import java.util.stream.Stream;

@Data
public class SastScanResults {
    private boolean initialScan;
    private String branchType;
    private int totalVulnerabilities;
    private int newFindingsCount;
    private int resolvedFindingsCount;
    /**
     * Both finding lists default to empty, so allFindings works before they are set.
     */
    private List<SastFinding> findings = List.of();
    private List<SastFinding> newFindings = List.of();
    private String resultsUrl;
    private List<String> suppressionReasons;
    private boolean unifiedPlatform;
    private boolean suppressionEnabled;
    private boolean suppressionRequestEnabled;
    private boolean commentActionsEnabled;
    private boolean commentInfoEnabled;
    private boolean discussionEnabled;
    private boolean issuePerFinding;
    private boolean codeTrainingEnabled;

    public List<SastFinding> allFindings() {
        // Existing findings first, then new ones, returned as an unmodifiable list.
        return Stream.concat(findings.stream(), newFindings.stream()).toList();
    }

    public boolean hasRemediations() {
        return allFindings().stream().anyMatch(SastFinding::hasRemediation);
    }

    public static String findingsTable(List<SastFinding> findings) {
        StringBuilder table = new StringBuilder("| Severity | Finding | File |\n|---|---|---|\n");
        findings.forEach(finding -> table.append("| ").append(finding.getSeverity()).append(" | ").append(finding.getName())
                .append(" | ").append(finding.getFile()).append(':').append(finding.getLine()).append(" |\n"));
        return table.toString();
    }
}
