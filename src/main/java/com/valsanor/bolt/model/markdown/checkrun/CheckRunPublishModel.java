/*
 * Settings shared by every check-run markdown: the naming flag, strict mode, scan token, and
 * partial SCA scan errors and warnings.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import lombok.Data;

import java.util.List;

@Data
public class CheckRunPublishModel {
    private boolean useWhiteSourceCheckNames;
    private CheckRunStrictMode strictMode;
    private String scanToken;
    /**
     * Empty defaults let CheckRunMarkdown's isEmpty checks run without a null check when no
     * partial scan is reported.
     */
    private List<String> partialScaScanErrors = List.of();
    private List<String> partialScaScanWarnings = List.of();
}
