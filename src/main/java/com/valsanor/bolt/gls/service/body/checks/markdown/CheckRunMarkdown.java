/*
 * Abstract base for rendering one check run's markdown from a shared publish model. Subclasses
 * supply the markdown itself, status, name, hidden header name and how many alerts to ignore. The
 * helpers here split that ignore budget between resolved and new alerts. They also build a quoted
 * warning block for a partial SCA scan, a nested HTML list for a dependency path, and rows for the
 * library total and the scan token.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown;

import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public abstract class CheckRunMarkdown {

    /**
     * Held as the base type; subclasses cast it to their own model type to read specific fields.
     */
    protected CheckRunPublishModel checkRunPublishModel;

    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }

    public abstract String createMarkdown();

    public abstract String getStatus();

    public abstract String getName();

    public abstract String getCommentHiddenHeaderName();

    protected abstract int getNumberOfAlertsToIgnore();

    /**
     * Resolved alerts use up the ignore budget first: with a budget of 5, 3 resolved gives 3, and
     * 8 resolved gives 5.
     */
    protected int getResolvedToIgnore(int resolvedCount) {
        return Math.min(resolvedCount, getNumberOfAlertsToIgnore());
    }

    /**
     * New alerts get what resolved ones left over, never below zero: with a budget of 5, 3
     * resolved and 4 new gives min(4, 2) = 2, and 7 resolved gives 0.
     */
    protected int getAlertsToIgnore(int newCount, int resolvedCount) {
        return Math.min(newCount, Math.max(0, getNumberOfAlertsToIgnore() - resolvedCount));
    }

    protected boolean hasPartialScaScanErrors() {
        return !checkRunPublishModel.getPartialScaScanErrors().isEmpty();
    }

    protected boolean hasPartialScaScanWarnings() {
        return !checkRunPublishModel.getPartialScaScanWarnings().isEmpty();
    }

    /**
     * Writes nothing unless there is at least one error or warning. Each line starts with "> " so
     * the block renders as a quote, and the trailing blank line ends it.
     */
    protected void addPartialFailureMessage(StringBuilder builder) {
        if (!hasPartialScaScanErrors() && !hasPartialScaScanWarnings()) {
            return;
        }
        builder.append("> :warning: The SCA scan was partial.\n");
        checkRunPublishModel.getPartialScaScanErrors().forEach(error -> builder.append("> Error: ").append(error).append('\n'));
        checkRunPublishModel.getPartialScaScanWarnings().forEach(warning -> builder.append("> Warning: ").append(warning).append('\n'));
        builder.append('\n');
    }

    /**
     * Each library opens a nested list item, only the last one gets the leaf title, and all items
     * are closed at the end. For example, [shop-1.0.jar, mysql-connector-8.0.jar] with title X
     * gives "<ul><li>shop-1.0.jar<ul><li>mysql-connector-8.0.jar (X)</li></ul></li></ul>". An
     * empty list gives "".
     */
    protected String getHierarchyString(List<Library> libraries, String leafTitle) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < libraries.size(); i++) {
            builder.append("<ul><li>").append(libraries.get(i).getName());
            if (i == libraries.size() - 1) {
                builder.append(" (").append(leafTitle).append(")");
            }
        }
        return builder.append("</li></ul>".repeat(libraries.size())).toString();
    }

    protected String createTotalLibrariesRow(int totalLibraries) {
        return "Total libraries scanned: **" + totalLibraries + "**<br>\n";
    }

    /**
     * A blank token produces an empty string, so the row drops out of the markdown.
     */
    protected String createScanTokenRow() {
        String scanToken = checkRunPublishModel.getScanToken();
        return StringUtils.isBlank(scanToken) ? "" : "Scan token: " + scanToken + "\n";
    }
}
