/*
 * Base for IaC check-run markdown. It picks the check name from the model's naming flag, fixes the
 * hidden header name, and reads the ignore count from the IaC publish model.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.iac;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public abstract class IaCViolationCheckRunMarkdown extends CheckRunMarkdown {

    public IaCViolationCheckRunMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseWhiteSourceCheckNames()) {
            return "WhiteSource IaC Check";
        }
        return "Mend IaC Check";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-IAC";
    }

    @Override
    protected int getNumberOfAlertsToIgnore() {
        // The cast holds because the only constructor accepts just an
        // IaCViolationCheckRunPublishModel.
        return ((IaCViolationCheckRunPublishModel) checkRunPublishModel).getNumberOfAlertsToIgnore();
    }
}
