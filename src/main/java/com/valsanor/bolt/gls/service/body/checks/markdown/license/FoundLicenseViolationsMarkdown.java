/*
 * Builds the failing license check-run body. It writes an optional partial-failure note and a
 * headline that, in diff mode, contrasts new and resolved policy violations. Then come a table of
 * violations sorted by library name, a resolved table, base-branch details in diff mode, and
 * footer rows from base-class helpers. Package libraries expand into file paths and a dependency
 * hierarchy, while source libraries list their source files.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.List;

public class FoundLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

    public FoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        int totalLicenseViolations = model.getLicenseViolations().size();
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();

        StringBuilder builder = new StringBuilder();
        addPartialFailureMessage(builder);

        // Both the new and resolved totals go in, but the result is subtracted only from the
        // new-violation rows below; appendResolvedRows trims the resolved table on its own.
        int numberOfAlertsToIgnore = getAlertsToIgnore(totalLicenseViolations, totalResolvedPolicyViolations);

        builder.append("<a href=\"#\"><img src='https://assets.example/completed_action_required.png' width=20 " +
                "height=20></a> ");

        // Without diff mode only a flat count is shown; in diff mode, e.g. 2 resolved and 3 new
        // gives "You have successfully resolved 2 policy violations, but introduced 3 new policy
        // violations".
        if (!model.isShowDiff()) {
            builder.append("The License Check found ").append(totalLicenseViolations).append(" policy violations.\n");
        } else {

            if (totalResolvedPolicyViolations == 0) {
                builder.append("<b>").append(totalLicenseViolations)
                        .append(" new policy violations</b> were introduced in this branch.");
            } else {
                builder.append("You have successfully resolved <b>")
                        .append(totalResolvedPolicyViolations)
                        .append(" policy violations</b>, but introduced <b>")
                        .append(totalLicenseViolations)
                        .append(" new policy violations</b> in this branch.");
            }

            builder.append("<br><br>:x: New policy violations:");
        }

        if (numberOfAlertsToIgnore > 0) {
            builder.append("\n> Partial results (").append(totalLicenseViolations - numberOfAlertsToIgnore)
                    .append(" policy violations) are displayed below due to a content size limitation in GitLab. To " +
                            "view information on the remaining policy violations, navigate to the " +
                            "Mend Application.<br>\n\n");
        }
        // Table presentation
        builder.append("<br>\n\n | Library  | License | :no_entry: Policy Details | Issue |\n").append("| " +
                "-------------  |-------------|-------------|-----|\n");

        // The in-place sort decides which violations fall inside the shown prefix; subList then
        // takes the first alertsToShow entries, which must lie between 0 and the list size or
        // subList throws.
        model.getLicenseViolations().sort(Comparator.comparing(LicenseIssue::getLibraryName));
        int alertsToShow = totalLicenseViolations - numberOfAlertsToIgnore;
        List<LicenseIssue> violationsToShow = model.getLicenseViolations().subList(0, alertsToShow);

        for (LicenseIssue licenseViolation : violationsToShow) {
            IssueLibrary library = licenseViolation.getSingleLibrary();

            builder.append("| <details><summary>").append(library.getName()).append("</summary>");
            if (library instanceof IssuePackage) {
                IssuePackage issuePackage = (IssuePackage) library;
                if (StringUtils.isNotBlank(issuePackage.getDependencyFilePath())) {
                    builder.append("<p>Path to dependency file: ").append(issuePackage.getDependencyFilePath())
                            .append("</p>");                }
                if(StringUtils.isNotBlank(issuePackage.getPath())) {
                    builder.append("<p>Path to library: ").append(issuePackage.getPath()).append("</p>");
                }
                builder.append("<p>Dependency Hierarchy:</p>")
                        .append(getHierarchyString(issuePackage.getDependencyTree()));
            } else {
                // Any library that is not an IssuePackage is cast to IssueSourceLibrary, so
                // another subtype would throw ClassCastException here.
                IssueSourceLibrary sourceLibrary = (IssueSourceLibrary) library;
                if (sourceLibrary.getSourceFileInventory().isEmpty() == false) {
                    builder.append("<p>").append("Source Files: ").append("</p>");
                    for (SourceFile sourceFile : sourceLibrary.getSourceFileInventory()) {
                        builder.append("<p>").append(" :x: ").append(sourceFile.getLocalPath()).append("</p>");
                    }
                }
            }

            builder.append("</details> |");
            String policyName = licenseViolation.getPolicyName();

            StringBuilder policyNames = new StringBuilder();

            // One pass writes the License cell straight into builder, each name linked when it has
            // a URL and followed by " <br> ", while violated policy names collect in a separate
            // buffer for the next cell.
            for (LicenseDetails licenseDetails : licenseViolation.getLicenses()) {
                if(StringUtils.isNotBlankOrWhitespace(licenseDetails.getViolatedPolicyName())) {
                    policyNames.append(licenseDetails.getViolatedPolicyName()).append(" <br> ");
                }
                if(StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                    builder.append(licenseDetails.getName()).append(" <br> ");
                } else {
                    builder.append("[").append(licenseDetails.getName()).append("](").
                            append(licenseDetails.getUrl()).append(" \"Go to License\") <br> ");
                }
            }
            // A policy name on the issue wins; otherwise, e.g. licenses violating policies A and B
            // yield "A <br> B <br> ".
            if(policyName == null) {
                policyName = policyNames.toString();
            }
            builder.append(" | ").append(policyName).append(" |");
            // The Issue cell links the attached SCM issue by number, or reads None.
            if (licenseViolation.getScmIssue() != null) {
                builder.append("[#").append(licenseViolation.getScmIssue().getNumber()).append("]").append("(").append(licenseViolation.getScmIssue().getHtmlUrl()).append(" \"Go to Issue\")");
            } else {
                builder.append("None");
            }
            builder.append("\n");
        }

        // The resolved table appears whenever there are resolved entries, in or out of diff mode.
        if (totalResolvedPolicyViolations > 0) {
            builder.append("\n\n:heavy_check_mark: Resolved policy violations:\n\n").append("| Library  | " +
                    "License\n").append("| -------------  |-------------|\n");
            appendResolvedRows(builder, model.getResolvedLicenseViolations());
        }

        // Base-branch totals and the commit link appear only in diff mode, where a base branch is
        // being compared.
        if (model.isShowDiff()) {
            builder.append("\n\n").append("Base branch total remaining license policy violations: **")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("**");

            builder.append("<br>\n").append("Base branch commit: <b>[").append(model.getBaseBranchCommitId())
                    .append("](").append(model.getBaseBranchCommitUrl()).append(")</b>");
        }

        builder.append("\n<br>\n\n").append(createTotalLibrariesRow(model.totalLibraryCount())).append(createScanTokenRow());

        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "failed";
    }
}
