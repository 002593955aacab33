/*
 * Checks the markdown that the check-run builders produce for license and IaC results. Each test
 * fills a publish model, renders it and matches fragments of the output, covering truncation by
 * numberOfAlertsToIgnore, row formats, the status chosen under strict mode, and line ranges.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown;

import com.valsanor.bolt.gls.service.body.checks.markdown.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.license.*;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.*;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.bolt.model.scan.results.issues.license.violations.*;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.ws.Library;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CheckRunMarkdownTest {

    @Test
    void foundLicenseViolationsTruncateResolvedRowsFirst() {
        LicenseCheckRunPublishModel model = new LicenseCheckRunPublishModel();
        // Names are added out of order so that the output shows the rows sorted by name.
        for (String name : List.of("c", "a", "b")) {
            IssuePackage library = new IssuePackage();
            library.setName(name);
            library.setDependencyTree(List.of(new Library("app"), new Library(name)));
            LicenseIssue violation = new LicenseIssue();
            violation.setSingleLibrary(library);
            violation.setLicenses(List.of(new LicenseDetails("GPL", null, "No GPL")));
            model.getLicenseViolations().add(violation);
            // Each library also gets a resolved alert, for 3 resolved rows in all.
            model.getResolvedLicenseViolations().add(new CheckRunHiddenLicenseAlert(name, "AGPL"));
        }
        model.setShowDiff(true);
        // Ignoring 4 alerts removes the 3 resolved rows first ("Showing 0 of 3 resolved"), then
        // one violation, c, the last by name, leaving 2 of 3.
        model.setNumberOfAlertsToIgnore(4);
        model.setScanToken("t1");
        String markdown = new FoundLicenseViolationsMarkdown(model).createMarkdown();

        assertTrue(markdown.contains("Partial results (2 policy violations)"));
        // The row nests the dependency tree as lists, app and then a, follows each license name
        // and policy text with <br>, and ends with None.
        assertTrue(markdown.contains("| <details><summary>a</summary><p>Dependency Hierarchy:</p><ul><li>app<ul><li>a "
                + "(Library containing License Policy Violation)</li></ul></li></ul></details> |GPL <br>  | No GPL <br>  |None\n"));
        assertFalse(markdown.contains("<summary>c"));
        assertTrue(markdown.contains("Showing 0 of 3 resolved"));
        // No library count is set, so the total shows 0.
        assertTrue(markdown.endsWith("Total libraries scanned: **0**<br>\nScan token: t1\n"));
    }

    @Test
    void noLicenseViolationsFailOnlyAsStrictModeSays() {
        LicenseCheckRunPublishModel model = new LicenseCheckRunPublishModel();
        model.setPartialScaScanWarnings(List.of("w1"));
        // The markdown is built before strict mode is set, so getStatus has to read the model each
        // time it is called.
        NoLicenseViolationsMarkdown markdown = new NoLicenseViolationsMarkdown(model);
        model.setStrictMode(CheckRunStrictMode.FAILURE);
        // With only a warning, FAILURE gives success and FAIL_ON_WARNING fails; once an error is
        // present, FAILURE fails too.
        assertEquals("success", markdown.getStatus());
        model.setStrictMode(CheckRunStrictMode.FAIL_ON_WARNING);
        assertEquals("failed", markdown.getStatus());
        model.setPartialScaScanErrors(List.of("e1"));
        model.setStrictMode(CheckRunStrictMode.FAILURE);
        assertEquals("failed", markdown.getStatus());
        // Errors come before warnings in the quoted block, and the block comes before the
        // no-libraries text.
        assertTrue(markdown.createMarkdown().matches("(?s)> :warning: .*> Error: e1\n> Warning: w1\n.*did not find any open source libraries.*"));
    }

    @Test
    void iacViolationsAreSortedByKeyAndTruncated() {
        IaCViolationCheckRunPublishModel model = new IaCViolationCheckRunPublishModel();
        // The issues are added as k3, k1, k2; sorting by key puts k3 last, so ignoring one alert
        // drops it.
        model.getIacViolations().add(new IaCIssue("k3", "Open port", "tf", "main.tf", List.of(7, 7)));
        model.getIacViolations().add(new IaCIssue("k1", "Public bucket", "tf", "s3.tf", List.of(12, 14)));
        model.getIacViolations().add(new IaCIssue("k2", "No encryption", "cf", "db.yaml", null));
        model.setNumberOfAlertsToIgnore(1);
        String markdown = new FoundIaCViolationsMarkdown(model).createMarkdown();
        assertTrue(markdown.contains("Partial results (2 violations)"));
        assertTrue(markdown.contains("| Public bucket | tf | s3.tf:[12-14] |\n| No encryption | cf | db.yaml:[] |\n\n"));
        // An equal start and end collapse to one number.
        assertEquals("7", IaCIssue.computeLineRange(List.of(7, 7)));
    }
}
