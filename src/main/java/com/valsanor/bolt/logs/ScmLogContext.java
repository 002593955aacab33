/*
 * Lombok data holder for a log context string plus a repository owner and name.
 */
package com.valsanor.bolt.logs;

import lombok.Data;

@Data
public class ScmLogContext {
    private String logContext;
    private String owner;
    private String repo;
}
