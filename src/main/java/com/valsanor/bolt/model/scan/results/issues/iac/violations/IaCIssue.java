/*
 * Data holder for one infrastructure-as-code finding: key, name, check type, file path and an
 * optional line range. A static helper turns the range into display text.
 */
package com.valsanor.bolt.model.scan.results.issues.iac.violations;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class IaCIssue {
    private String uniqueKey;
    private String name;
    private String checkType;
    private String filepath;
    private List<Integer> lineRange;

    /**
     * Reads only the first two elements: [3, 9] gives "3-9" and [12, 12] gives "12". A null range
     * or one with fewer than two elements gives "".
     */
    public static String computeLineRange(List<Integer> lineRange) {
        if (lineRange == null || lineRange.size() < 2) {
            return "";
        }
        return lineRange.get(0).equals(lineRange.get(1)) ? String.valueOf(lineRange.get(0)) : lineRange.get(0) + "-" + lineRange.get(1);
    }
}
