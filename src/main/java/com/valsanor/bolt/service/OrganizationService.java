/*
 * Reads an organization's capability list from the platform API and checks that list for the
 * CODE_TRAINING entry.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

public class OrganizationService {

    private final Logger logger;

    public OrganizationService(IocContainer ioc) {
        this.logger = ioc.get(LoggerFactory.class).getLogger(OrganizationService.class);
    }

    public OrganizationCapabilities getOrganizationCapabilities(ScmLogContext logContext, String url, String orgToken, String userKey) {
        try {
            // The user key is sent as the bearer token; a 404 makes JsonHttp return null, which
            // converts to a null result.
            return JsonHttp.MAPPER.convertValue(JsonHttp.get(url + "/api/v2/orgs/" + orgToken + "/capabilities", userKey), OrganizationCapabilities.class);
        } catch (RuntimeException e) {
            // Any runtime failure, including an HTTP error status, is logged and turned into null,
            // so callers must check the result before passing it to isCodeTrainingEnabled.
            logger.warn(logContext, "Failed to read the organization capabilities", e);
            return null;
        }
    }

    public boolean isCodeTrainingEnabled(OrganizationCapabilities capabilities) {
        return capabilities.getCapabilities().contains("CODE_TRAINING");
    }
}
