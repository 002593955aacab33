/*
 * Lombok data holder for a check run's id, name, status and conclusion.
 */
package com.valsanor.bolt.model.gh;

import lombok.Data;

@Data
public class CheckRun {
    private String id;
    private String name;
    private String status;
    private String conclusion;
}
