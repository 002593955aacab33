/*
 * Lombok data holder for branch names, a commit link, a base-branch flag and SAST scan results.
 */
package com.valsanor.bolt.model.gh.pojo;

import com.valsanor.bolt.model.sast.SastScanResults;
import lombok.Data;

@Data
public class CheckRunExtraData {
    private String branchName;
    private String baseBranchName;
    private String commitUrl;
    private boolean baseBranch;
    private SastScanResults sastScanResults;
}
