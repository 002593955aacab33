/*
 * Data holder for an issue's number and its HTML link.
 */
package com.valsanor.bolt.model.gh;

import lombok.Data;

@Data
public class Issue {
    private int number;
    private String htmlUrl;
}
