/*
 * JSON-over-HTTP helper shared by the services: send serializes a body with MAPPER, adds a bearer
 * token when one is given, and parses the reply into a JsonNode. A 404 returns null, other
 * statuses of 400 or above throw IllegalStateException with the response body, and checked I/O and
 * interrupt exceptions are rethrown unchecked, so callers that catch RuntimeException see every
 * failure.
 */
package com.valsanor.common.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public final class JsonHttp {

    /**
     * Unknown JSON properties are ignored, so model classes can declare only the fields they read.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private JsonHttp() {
    }

    public static JsonNode get(String url, String token) {
        return send("GET", url, token, null);
    }

    public static JsonNode send(String method, String url, String token, Object body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, body == null
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400 && response.statusCode() != 404) {
                throw new IllegalStateException(method + " " + url + " failed with " + response.statusCode() + ": " + response.body());
            }
            return response.statusCode() == 404 ? null : MAPPER.readTree(response.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Names and values alternate, and pairs whose value is null are skipped: query("ref", "main",
     * "x", null) gives "?ref=main", and all-null input gives an empty string.
     */
    public static String query(String... namesAndValues) {
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                query.add(namesAndValues[i] + "=" + URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }
}
