/*
 * Looks up an organization's connection identifiers on the platform API by org token and
 * installation id. It returns the first match, or otherwise a new object marked ERROR, so callers
 * get an object rather than an exception when the lookup fails.
 */
package com.valsanor.bolt.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

public class WhiteSourceIdentifiersService {

    private final String platformUrl;
    private final Logger logger;

    public WhiteSourceIdentifiersService(IocContainer ioc) {
        this.platformUrl = ioc.get(ConfigurationMgr.class).getString("bolt4gh.platform.api.url", null);
        this.logger = ioc.get(LoggerFactory.class).getLogger(WhiteSourceIdentifiersService.class);
    }

    public WhiteSourceIdentifiers getWhiteSourceIdentifiers(ScmLogContext logContext, WhiteSourceIdentifiersParameters parameters) {
        try {
            // Sent without a token; a null parameter is left out of the query, and a 404 gives
            // null.
            JsonNode found = JsonHttp.get(platformUrl + "/api/v2/identifiers" + JsonHttp.query(
                    "orgToken", parameters.getOrgToken(), "installationId", parameters.getInstallationId()), null);
            if (found != null && !found.isEmpty()) {
                return JsonHttp.MAPPER.convertValue(found.get(0), WhiteSourceIdentifiers.class);
            }
        } catch (RuntimeException e) {
            logger.warn(logContext, "Failed to look up the identifiers", e);
        }
        // Reached on no match, on a 404 or on any runtime failure; every other field stays unset,
        // so ERROR is what marks the lookup as unresolved.
        WhiteSourceIdentifiers unresolved = new WhiteSourceIdentifiers();
        unresolved.setMultiOrgMode(MultiOrgMode.ERROR);
        return unresolved;
    }
}
