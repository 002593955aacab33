/*
 * Queue message carrying what SAST publishing needs: repository and installation ids, commit, org
 * token, environment id, scan id and results link, branch and base branch, an optional pull
 * request id and a republish flag. SastManager.updateScanRepoMetadata copies most of these fields
 * into its metadata request.
 */
package com.valsanor.bolt.model.scan.results.queue;

import com.valsanor.common.queue.QueueMessage;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PublishSastResultsMsg extends QueueMessage {
    private String logCtx;
    private String ownerName;
    private String repoName;
    private String scmInstallationId;
    private String commitId;
    private String orgToken;
    private String envId;
    private String sastScanId;
    private String sastResultsUrl;
    private String branchName;
    private String baseBranch;
    private String prId;
    private boolean republish;
}
