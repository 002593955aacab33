/*
 * Base holder for a library's name, extended by the package and source-library kinds.
 */
package com.valsanor.bolt.model.scan.results.issues;

import lombok.Data;

@Data
public class IssueLibrary {
    private String name;
}
