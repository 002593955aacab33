/*
 * Renders the failing IaC check-run body: a headline with the total violation count, an optional
 * partial-results notice, a Markdown table of violations sorted by unique key, and then the scan
 * token row from the base class. When the model asks for alerts to be ignored, rows are cut from
 * the end of the sorted list. The status is always failed.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;

import java.util.Comparator;

public class FoundIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown{

    public FoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        int totalIaCViolations = model.getIacViolations().size();
        // Clamping to the list size keeps the loop bound from going below zero; e.g. 120
        // violations with 200 to ignore gives 120, so no rows are printed and the notice reports 0
        // shown.
        int numberOfAlertsToIgnore = Math.min(totalIaCViolations, model.getNumberOfAlertsToIgnore());

        StringBuilder builder = new StringBuilder();

        builder.append("<a href=\"#\"><img src='https://assets.example/completed_action_required.png' width=18 height=18></a> ")
                .append("The IaC Check found ").append(totalIaCViolations).append(" violations.");

        if (numberOfAlertsToIgnore > 0) {
            builder.append("\n> Partial results (").append(totalIaCViolations - numberOfAlertsToIgnore)
                    .append(" violations) are displayed below due to a content size limitation in GitLab. To view information on the remaining IaC violations, navigate to the issues tab.<br>\n\n");
        }

        builder.append("<br>\n\n | :no_entry: Violation Details  | File Type | File |\n").append("| -------------  |-------------|-------------|\n");

        // Sorting the model's own list in place fixes which violations fall in the shown prefix
        // and which are dropped for a given set of keys.
        model.getIacViolations().sort(Comparator.comparing(IaCIssue::getUniqueKey));
        for (int i = 0; i < totalIaCViolations - numberOfAlertsToIgnore; i++) {
            IaCIssue iacViolation = model.getIacViolations().get(i);
            builder.append("| ").append(iacViolation.getName()).append(" | ").append(iacViolation.getCheckType()).append(" | ")
                    .append(iacViolation.getFilepath()).append(":[").append(IaCIssue.computeLineRange(iacViolation.getLineRange())).append("]").append( " |").append("\n");
        }

        builder.append("\n<br>\n").append(createScanTokenRow());

        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "failed";
    }



}
