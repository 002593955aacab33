/*
 * Connection values for one organization, filled from the identifiers lookup; a failed lookup
 * leaves every field unset except multiOrgMode ERROR.
 */
package com.valsanor.bolt.model.settings;

import lombok.Data;

@Data
public class WhiteSourceIdentifiers {
    private String wssEnvId;
    private String wssUrl;
    private String orgToken;
    private String userKey;
    private String scmAppId;
    private String scmSecretName;
    private boolean sastEntitlement;
    private MultiOrgMode multiOrgMode;
}
