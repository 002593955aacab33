/*
 * Data holder for one SAST finding: id, name, severity, file and line, an optional remediation and
 * its rendered preview.
 */
package com.valsanor.bolt.model.sast;

import lombok.Data;

@Data
public class SastFinding {
    private String id;
    private String name;
    private String severity;
    private String file;
    private int line;
    private String remediation;
    private String remediationPreview;

    /**
     * Only null counts as absent, so an empty remediation string still counts as present.
     */
    public boolean hasRemediation() {
        return remediation != null;
    }
}
