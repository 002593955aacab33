/*
 * Holds a repository's collection id, owner, repo name and optional branch, and ScmService builds
 * API paths from the owner and repo name.
 */
package com.valsanor.bolt.model.scm;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ScmRepoIdentifiers {
    private String collectionId;
    private String ownerName;
    private String repoName;
    private String branch;

    public ScmRepoIdentifiers(String collectionId, String ownerName, String repoName) {
        this(collectionId, ownerName, repoName, null);
    }

    /**
     * Returns a copy that carries the given branch and leaves this instance unchanged.
     */
    public ScmRepoIdentifiers withBranch(String branch) {
        return new ScmRepoIdentifiers(collectionId, ownerName, repoName, branch);
    }
}
