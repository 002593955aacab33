/*
 * Keeps JSON documents in a concurrent map that tests read and replace directly, while request
 * handling is synchronized so that each request's read-modify-write runs alone.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.*;
import com.sun.net.httpserver.*;
import com.valsanor.common.http.JsonHttp;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

/**
 * Stand-in for the GitHub, SAST and platform APIs: JSON documents by path, seeded from a file where
 * "${baseUrl}" is this server's URL. GET returns the document (an array filtered by the query); POST
 * appends to the array with an id, number and url; PATCH and PUT merge into the item whose id ends the
 * path, else store the document. Own routes: installation tokens, check runs by commit, and the SAST
 * login, which refuses credentials that no item of "/api/v2/users" holds.
 */
public class HttpStandIn {

    private static final ObjectMapper MAPPER = JsonHttp.MAPPER;
    private static final Pattern CHECK_RUNS_OF_COMMIT = Pattern.compile("(.*)/commits/([^/]+)/check-runs");

    private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();
    private final String baseUrl;

    public HttpStandIn(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void seed(Path file) throws IOException {
        documents.clear();
        MAPPER.readTree(Files.readString(file).replace("${baseUrl}", baseUrl)).fields().forEachRemaining(d -> documents.put(d.getKey(), d.getValue()));
    }

    public JsonNode get(String path) {
        return documents.get(path);
    }

    /**
     * Stores the document at path, or removes what is there when it is null.
     */
    public void put(String path, Object document) {
        if (document == null) {
            documents.remove(path);
        } else {
            documents.put(path, MAPPER.valueToTree(document));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        byte[] request = exchange.getRequestBody().readAllBytes();
        ObjectNode body = request.length == 0 ? MAPPER.createObjectNode() : (ObjectNode) MAPPER.readTree(request);
        ArrayNode none = MAPPER.createArrayNode();
        int status = method.equals("POST") ? 201 : 200;
        JsonNode answer = body;
        Matcher checkRuns = CHECK_RUNS_OF_COMMIT.matcher(path);
        if (method.equals("GET") && checkRuns.matches()) {
            query.put("head_sha", checkRuns.group(2));
            query.put("name", query.remove("check_name"));
            answer = MAPPER.createObjectNode().set("check_runs", filter(documents.getOrDefault(checkRuns.group(1) + "/check-runs", none), query));
        } else if (method.equals("GET")) {
            // Every query parameter acts as an equality filter on item fields, whereas GitHub
            // treats parameters such as per_page and page as paging, so a paging parameter here
            // would filter out every item.
            answer = filter(documents.get(path), query);
        } else if (path.matches("/app/installations/[^/]+/access_tokens")) {
            // Issues a token for any installation id and returns only the token, whereas GitHub
            // also returns expires_at and permissions.
            answer = MAPPER.createObjectNode().put("token", "ghs_" + UUID.randomUUID());
        } else if (path.equals("/api/v2/login")) {
            status = 401;
            answer = MAPPER.createObjectNode().put("message", "Bad credentials");
            for (JsonNode user : documents.getOrDefault("/api/v2/users", none)) {
                if (user.path("orgToken").equals(body.path("orgToken")) && user.path("userKey").equals(body.path("userKey"))) {
                    answer = MAPPER.createObjectNode().set("token", user.get("token"));
                    status = 200;
                }
            }
        } else if (method.equals("POST")) {
            ArrayNode items = (ArrayNode) documents.computeIfAbsent(path, empty -> MAPPER.createArrayNode());
            int id = items.size() + 1;
            items.add(body.put("id", id).put("number", id).put("url", baseUrl + path + "/" + id));
        } else if (documents.get(path.substring(0, path.lastIndexOf('/'))) instanceof ArrayNode items) {
            answer = null;
            for (JsonNode item : items) {
                if (path.endsWith("/" + item.path("id").asText())) {
                    answer = ((ObjectNode) item).setAll(body);
                }
            }
        } else {
            documents.put(path, body);
        }
        byte[] response = MAPPER.writeValueAsBytes(answer == null ? MAPPER.createObjectNode().put("message", "Not Found") : answer);
        exchange.sendResponseHeaders(answer == null ? 404 : status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private static JsonNode filter(JsonNode document, Map<String, String> query) {
        if (document == null || !document.isArray()) {
            return document;
        }
        ArrayNode matching = MAPPER.createArrayNode();
        for (JsonNode item : document) {
            if (query.entrySet().stream().allMatch(parameter -> item.path(parameter.getKey()).asText().equals(parameter.getValue()))) {
                matching.add(item);
            }
        }
        return matching;
    }
}
