/*
 * Immutable, builder-made scope that SastManager.getScanResults uses to pick an issue type, two
 * severity thresholds and a base-branch match.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SastFindingDetailsScope {
    String issueType;
    SastFindingSeverity minIssueSeverity;
    SastFindingSeverity prSummarySeverityThreshold;
    boolean branchMatchingBase;
}
