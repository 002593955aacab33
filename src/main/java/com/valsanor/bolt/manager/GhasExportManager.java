/*
 * Converts SAST scan results into a SARIF 2.1.0 document and uploads it through ScmService for the
 * message's commit and branch. Each finding becomes one result whose level comes from its
 * severity. The document is serialised with the shared JSON mapper, gzip-compressed,
 * Base64-encoded and passed as a string.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class GhasExportManager {

    private final ScmService scmService;

    public GhasExportManager(IocContainer ioc) {
        this.scmService = ioc.get(ScmService.class);
    }

    public void exportSarifToGhas(ScmLogContext logContext, PublishSastResultsMsg msg, WhiteSourceIdentifiers wsIdentifiers,
                                  SastScanResults sastResults, String token, ScmRepoIdentifiers repo) throws IOException {
        // Existing findings come first and new findings follow, in the order allFindings
        // concatenates them.
        List<Map<String, Object>> results = sastResults.allFindings().stream()
                .map(GhasExportManager::sarifResult).toList();
        // Map.of rejects null values, so each finding needs a non-null name and file, or building
        // the document throws.
        Map<String, Object> sarif = Map.of("version", "2.1.0", "runs", List.of(Map.of("tool", Map.of("driver", Map.of("name", "SAST")), "results", results)));
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes must be read only after this
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(JsonHttp.MAPPER.writeValueAsBytes(sarif));
        }
        // A branch "main" becomes the ref "refs/heads/main".
        scmService.uploadSarif(token, repo, msg.getCommitId(), "refs/heads/" + msg.getBranchName(), Base64.getEncoder().encodeToString(gzipped.toByteArray()));
    }

    private static Map<String, Object> sarifResult(SastFinding finding) {
        // Severity is compared case-insensitively: "HIGH" gives "error", "Medium" gives "warning",
        // and anything else, including a null severity (which becomes "null"), gives "note".
        String level = switch (String.valueOf(finding.getSeverity()).toLowerCase()) {
            case "high" -> "error";
            case "medium" -> "warning";
            default -> "note";
        };
        return Map.of("ruleId", finding.getName(), "level", level,
                "message", Map.of("text", finding.getName()),
                "locations", List.of(Map.of("physicalLocation", Map.of("artifactLocation", Map.of("uri", finding.getFile()),
                        "region", Map.of("startLine", finding.getLine())))));
    }
}
