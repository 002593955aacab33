/*
 * Immutable pair of org token and installation id, built through byOrgAndInstallation.
 */
package com.valsanor.bolt.service;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(staticName = "byOrgAndInstallation")
public class WhiteSourceIdentifiersParameters {
    String orgToken;
    String installationId;
}
