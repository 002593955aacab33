/*
 * Builds sample license and IaC publish models and prints three check-run markdown renderings made
 * from them. One package library with a dependency tree and one source library each get a GPL-2.0
 * violation. One hidden alert is marked as resolved. The package's dependency tree also serves as
 * the list of scanned libraries. The three IaC issues cover a line range, a single line and no
 * range, and each renderer is printed as a level-two heading of its name and status, followed by
 * its markdown.
 */
import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.license.*;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.*;
import com.valsanor.bolt.model.scan.results.issues.*;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.bolt.model.scan.results.issues.license.violations.*;
import com.valsanor.bolt.model.ws.*;

import java.util.List;

public class CheckRunMarkdownExample {

    public static void main(String[] args) {
        IssuePackage library = new IssuePackage();
        library.setName("mysql-connector-8.0.jar");
        library.setDependencyFilePath("pom.xml");
        library.setDependencyTree(List.of(new Library("shop-1.0.jar"), new Library("mysql-connector-8.0.jar")));
        IssueSourceLibrary sources = new IssueSourceLibrary();
        sources.setName("readline-8.1");
        sources.setSourceFileInventory(List.of(new SourceFile("vendor/readline/readline.c")));

        LicenseCheckRunPublishModel license = new LicenseCheckRunPublishModel();
        // The same violation shape is applied to both library kinds, so the renderers see one
        // package and one source library side by side.
        for (var issueLibrary : List.of(library, sources)) {
            LicenseIssue violation = new LicenseIssue();
            violation.setSingleLibrary(issueLibrary);
            violation.setLicenses(List.of(new LicenseDetails("GPL-2.0", "https://spdx.org/licenses/GPL-2.0", "No copyleft")));
            license.getLicenseViolations().add(violation);
        }
        license.getResolvedLicenseViolations().add(new CheckRunHiddenLicenseAlert("jquery-1.4.js", "AGPL-3.0"));
        // The tree has two entries, so totalLibraryCount() on this model gives 2.
        license.setLibraries(library.getDependencyTree());
        license.setScanToken("token-1");

        IaCViolationCheckRunPublishModel iac = new IaCViolationCheckRunPublishModel();
        // IaCIssue.computeLineRange renders this range as "3-9".
        iac.getIacViolations().add(new IaCIssue("aws-20", "S3 bucket is public", "terraform", "s3.tf", List.of(3, 9)));
        // Equal start and end collapse to a single line, so computeLineRange gives "12" here.
        iac.getIacViolations().add(new IaCIssue("aws-16", "RDS is not encrypted", "terraform", "db.tf", List.of(12, 12)));
        // A null range makes computeLineRange return an empty string.
        iac.getIacViolations().add(new IaCIssue("k8s-8", "No liveness probe", "kubernetes", "deploy.yaml", null));

        for (CheckRunMarkdown markdown : List.of(new FoundLicenseViolationsMarkdown(license), new NoLicenseViolationsMarkdown(license),
                new FoundIaCViolationsMarkdown(iac))) {
            // The IaC model leaves useWhiteSourceCheckNames false, so its heading shows "Mend IaC
            // Check".
            System.out.println("## " + markdown.getName() + " (" + markdown.getStatus() + ")\n\n" + markdown.createMarkdown() + "\n");
        }
    }
}
