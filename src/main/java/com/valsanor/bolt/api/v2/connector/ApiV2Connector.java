/*
 * Contract for a JSON API: login with an org token and user key returns connection data, which get
 * and put then take for later requests.
 */
package com.valsanor.bolt.api.v2.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.sast.SastConnectionData;

public interface ApiV2Connector {

    SastConnectionData login(String orgToken, String userKey);

    JsonNode get(SastConnectionData connectionData, String path);

    void put(SastConnectionData connectionData, String path, Object document);
}
