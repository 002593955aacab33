/*
 * Adds license data to the shared publish model: current and resolved violations, base-branch diff
 * details, an ignore count and the scanned libraries. Its lists start as growable ArrayLists, so
 * callers can add to them directly, as the example does.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.ws.Library;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class LicenseCheckRunPublishModel extends CheckRunPublishModel {
    private List<LicenseIssue> licenseViolations = new ArrayList<>();
    private List<CheckRunHiddenLicenseAlert> resolvedLicenseViolations = new ArrayList<>();
    /**
     * The diff flag and the base-branch total, commit id and link describe a comparison against
     * the base branch.
     */
    private boolean showDiff;
    private int totalLicenseViolationsInBaseBranch;
    private String baseBranchCommitId;
    private String baseBranchCommitUrl;
    private int numberOfAlertsToIgnore;
    private List<Library> libraries = new ArrayList<>();

    /**
     * Counts list entries, duplicates included; the example's two-entry tree gives 2.
     */
    public int totalLibraryCount() {
        return libraries.size();
    }
}
