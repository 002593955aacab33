/*
 * Renders the license check-run body when no new policy violations are reported: a success line,
 * or a table of resolved violations when any exist. It follows with base-branch details in diff
 * mode and the library-count and scan-token rows. getStatus can still report failed when strict
 * mode and partial SCA scan problems call for it.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class NoLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

    private static String successImage = "https://assets.example/completed_success.png";

    public NoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        int totalResolvedLicenseViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();
        addPartialFailureMessage(builder);
        // With nothing resolved, the first matching case sets the message: no libraries at all,
        // then a plain result outside diff mode, then a branch-relative result in diff mode.
        if (totalResolvedLicenseViolations == 0) {
            if (model.totalLibraryCount() == 0) {
                builder.append("<a href=\"#\"><img src='").append(successImage)
                        .append("' width=20 height=20></a> The License Check did not "
                        + "find any open source libraries to report on.\n");
            } else if (!model.isShowDiff()) {
                builder.append("<a href=\"#\"><img src='").append(successImage)
                        .append("' width=20 height=20></a> The License Check did not "
                                + "find any license policy violations.\n");
            } else {
                builder.append("<a href=\"#\"><img src='").append(successImage)
                        .append("' width=20 height=20></a> The License Check did not "
                        + "find any new license policy violations in this branch.\n");
            }
        } else {

            builder.append(":heavy_check_mark: :thumbsup: You have successfully resolved  ")
                    .append(totalResolvedLicenseViolations).append(" policy violations in this branch:\n\n");

            builder.append("| Library  | License\n").append("| -------------  |-------------|\n");

            // Resolved rows follow the truncation rule in appendResolvedRows, so a long list ends
            // with a "Showing n of m" note.
            appendResolvedRows(builder, model.getResolvedLicenseViolations());
        }

        if (model.isShowDiff()) {
            builder.append("\n\n").append("Base branch total remaining policy violations: **")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("**<br>\n");
            builder.append("Base branch commit: <b>[").append(model.getBaseBranchCommitId())
                    .append("](").append(model.getBaseBranchCommitUrl()).append(")</b>");
        }

        builder.append("\n<br>\n\n").append(createTotalLibrariesRow(model.totalLibraryCount())).append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        // FAILURE fails only on partial scan errors, while FAIL_ON_WARNING also fails on warnings;
        // any other strict mode, or no partial problems, gives success.
        if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
            return "failed";
        }
        if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING && (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
            return "failed";
        }

        return "success";
    }
}
