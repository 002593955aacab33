/*
 * Ties one library to the licenses it violates, a policy name and an optional SCM issue.
 */
package com.valsanor.bolt.model.scan.results.issues.license.violations;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import lombok.Data;

import java.util.List;

@Data
public class LicenseIssue {
    private IssueLibrary singleLibrary;
    private String policyName;
    private List<LicenseDetails> licenses = List.of();
    private Issue scmIssue;

    /**
     * Delegates to the library, so singleLibrary must be set first or this throws
     * NullPointerException.
     */
    public String getLibraryName() {
        return singleLibrary.getName();
    }
}
