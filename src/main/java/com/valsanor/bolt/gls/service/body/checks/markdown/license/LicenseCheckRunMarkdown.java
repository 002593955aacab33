/*
 * Shared base for license check-run bodies, supplying the check name, the hidden comment header
 * name and the ignore count taken from the license model. It also offers two rendering helpers:
 * appendResolvedRows writes resolved-alert table rows with a truncation note, and
 * getHierarchyString fixes the label used for the dependency hierarchy.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.ws.Library;

import java.util.List;

public abstract class LicenseCheckRunMarkdown extends CheckRunMarkdown {

    public LicenseCheckRunMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The check name is one of two fixed strings, chosen by a model flag.
        if (checkRunPublishModel.isUseWhiteSourceCheckNames()) {
            return "WhiteSource License Check";
        }
        return "Mend License Check";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-LICENSE";
    }

    @Override
    protected int getNumberOfAlertsToIgnore() {
        return ((LicenseCheckRunPublishModel)checkRunPublishModel).getNumberOfAlertsToIgnore();
    }

    protected void appendResolvedRows(StringBuilder builder, List<CheckRunHiddenLicenseAlert> resolved) {
        // Keeps the first size minus getResolvedToIgnore entries; e.g. 30 resolved with 10 to
        // ignore writes 20 rows and then "Showing 20 of 30".
        int resolvedToShow = resolved.size() - getResolvedToIgnore(resolved.size());
        List<CheckRunHiddenLicenseAlert> newResolved = resolved.subList(0, resolvedToShow);
        for(CheckRunHiddenLicenseAlert alert : newResolved) {
            builder.append("| ").append(alert.getLibraryName()).append(" |  ").append(alert.getLicenseName()).append("  |\n");
        }

        if (resolvedToShow < resolved.size()) {
            builder.append("\n> Showing ").append(resolvedToShow).append(" of ")
                    .append(resolved.size())
                    .append(" resolved policy violations due to a content size limitation in GitLab.\n");
        }
    }

    protected String getHierarchyString(List<Library> libraries) {
        return getHierarchyString(libraries, "Library containing License Policy Violation");
    }
}
