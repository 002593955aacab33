/*
 * Library identified by its source files, whose inventory defaults to an empty list.
 */
package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.ws.SourceFile;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class IssueSourceLibrary extends IssueLibrary {
    private List<SourceFile> sourceFileInventory = List.of();
}
