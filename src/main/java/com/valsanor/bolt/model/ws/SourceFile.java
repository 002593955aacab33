/*
 * Holds a local file path, set through the constructor or the setter.
 */
package com.valsanor.bolt.model.ws;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SourceFile {
    private String localPath;
}
