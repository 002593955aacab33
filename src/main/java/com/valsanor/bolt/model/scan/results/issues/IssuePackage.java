/*
 * Library found through a dependency file, carrying the file's path, a path and an ordered
 * dependency tree that defaults to empty.
 */
package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.ws.Library;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class IssuePackage extends IssueLibrary {
    private String dependencyFilePath;
    private String path;
    private List<Library> dependencyTree = List.of();
}
