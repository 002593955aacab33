/*
 * Holds a license's name, its link and the name of the policy it violates.
 */
package com.valsanor.bolt.model.scan.results.issues.license.violations;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LicenseDetails {
    private String name;
    private String url;
    private String violatedPolicyName;
}
