/*
 * Adds a growable list of IaC issues and an ignore count to the shared publish model;
 * IaCViolationCheckRunMarkdown reads both.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class IaCViolationCheckRunPublishModel extends CheckRunPublishModel {
    private List<IaCIssue> iacViolations = new ArrayList<>();
    /**
     * Defaults to 0, so the ignore helpers then ignore nothing.
     */
    private int numberOfAlertsToIgnore;
}
