/*
 * Pairs a library name with a license name, built through an all-arguments constructor.
 */
package com.valsanor.bolt.model.gh.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CheckRunHiddenLicenseAlert {
    private String libraryName;
    private String licenseName;
}
