/*
 * Guards against exhausting the SCM API budget. It compares the remaining call count from
 * ScmService with a configured floor, which defaults to 100. When the count is below the floor, it
 * throws RateLimitException carrying the seconds until the reset time.
 */
package com.valsanor.bolt.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.time.Instant;

public class RateLimitManager {

    private final ScmService scmService;
    private final int rateLimitFloor;

    public RateLimitManager(IocContainer ioc) {
        this.scmService = ioc.get(ScmService.class);
        // The configured value must parse as an int, or construction throws NumberFormatException.
        this.rateLimitFloor = Integer.parseInt(ioc.get(ConfigurationMgr.class).getString("bolt4gh.scm.rate.limit.floor", "100"));
    }

    public void validateRateLimit(ScmLogContext logContext, String token, String installationId) throws RateLimitException {
        JsonNode core = scmService.getRateLimit(token);
        // Jackson's path() yields a missing node whose asInt() is 0, so a response without
        // "remaining" counts as exhausted.
        int remaining = core.path("remaining").asInt();
        if (remaining < rateLimitFloor) {
            // Seconds until reset, floored at 1: a reset at 1000 with now at 970 gives 30, and a
            // reset already past gives 1.
            int delay = (int) Math.max(1, core.path("reset").asLong() - Instant.now().getEpochSecond());
            throw new RateLimitException("Installation " + installationId + " has " + remaining + " SCM calls left; retrying in " + delay + " s", delay);
        }
    }
}
