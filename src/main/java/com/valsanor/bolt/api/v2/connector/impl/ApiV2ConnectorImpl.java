/*
 * Talks to the SAST API over JSON HTTP, starting from a base URL that is read once from
 * configuration at construction. login posts the credentials to the login endpoint and pairs the
 * returned token with that base URL. get and put then send that URL and token with each request.
 * get alone also accepts null connection data and then calls the configured URL without a token.
 */
package com.valsanor.bolt.api.v2.connector.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Map;

public class ApiV2ConnectorImpl implements ApiV2Connector {

    private final String apiUrl;

    public ApiV2ConnectorImpl(IocContainer ioc) {
        this.apiUrl = ioc.get(ConfigurationMgr.class).getString("bolt4gh.sast.api.url", null);
    }

    @Override
    public SastConnectionData login(String orgToken, String userKey) {
        JsonNode session = JsonHttp.send("POST", apiUrl + "/api/v2/login", null, Map.of("orgToken", orgToken, "userKey", userKey));
        // The session token is read from the "token" field of the login response.
        return new SastConnectionData(apiUrl, session.get("token").asText());
    }

    @Override
    public JsonNode get(SastConnectionData connectionData, String path) {
        // Null connection data means an unauthenticated call on the configured URL;
        // SastManager.getLatestTriggeredCommit relies on this path.
        return connectionData == null ? JsonHttp.get(apiUrl + path, null) : JsonHttp.get(connectionData.getUrl() + path, connectionData.getToken());
    }

    @Override
    public void put(SastConnectionData connectionData, String path, Object document) {
        // Unlike get, put has no fallback for null connection data, so it must be given data from
        // a successful login.
        JsonHttp.send("PUT", connectionData.getUrl() + path, connectionData.getToken(), document);
    }
}
