/*
 * A stand-in for a TestRail server, for trying and testing this library. It serves the API v2
 * endpoints that the library's client calls, on 127.0.0.1, with data read from a JSON file and
 * held in memory. It is not TestRail: only those endpoints, users and refusals are covered.
 */
package testrail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class TestRailStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int PAGE_LIMIT = 250;

    private final JsonNode data;
    private final HttpServer server;
    private final Map<Integer, ObjectNode> runs = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> tests = new HashMap<>();
    private int lastId;

    /**
     * Starts serving at once; port 0 takes a free port.
     */
    public TestRailStub(int port, Path dataFile) throws IOException {
        data = MAPPER.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", this::handle);
        server.start();
    }

    /**
     * Arguments: the port (8080 by default) and the data file (stubs/testrail-data.json by default).
     */
    public static void main(String[] args) throws IOException {
        TestRailStub stub = new TestRailStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/testrail-data.json"));
        System.out.println("TestRail stand-in serving http://127.0.0.1:" + stub.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<Integer, ObjectNode> getRuns() {
        return runs;
    }

    /**
     * The status of each test of the run, by case id.
     */
    public Map<Integer, Integer> getStatuses(int runId) {
        return tests.get(runId).stream().collect(Collectors.toMap(t -> t.get("case_id").asInt(), t -> t.get("status_id").asInt()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        System.out.println("TestRail stand-in: " + exchange.getRequestMethod() + " " + query + " " + body);
        String[] parts = query.split("&");
        Map<String, Integer> params = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String[] param = parts[i].split("=");
            params.put(param[0], Integer.parseInt(param[1]));
        }
        String[] endpoint = parts[0].replaceFirst("^/api/v2/", "").split("/");
        String user = data.get("user").asText() + ":" + data.get("password").asText();
        int code = 200;
        Object answer;
        try {
            // Only the single user and password from the data file are accepted here. TestRail
            // itself has many users and also takes a user's API key in place of the password.
            if (!("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refusal(401, "Authentication failed: invalid or missing user/password or session cookie.");
            }
            if (!exchange.getRequestMethod().equals(endpoint[0].startsWith("get_") ? "GET" : "POST")) {
                throw new Refusal(400, "Wrong HTTP method for " + endpoint[0] + ".");
            }
            int id = endpoint.length > 1 ? Integer.parseInt(endpoint[1]) : 0;
            answer = answer(endpoint[0], id, params, body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body));
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = Map.of("error", refusal.getMessage());
        }
        byte[] bytes = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String endpoint, int id, Map<String, Integer> params, JsonNode body) {
        switch (endpoint) {
            case "get_project":
                return project(id);
            case "get_suites":
                return items("suites", "project_id", project(id).get("id").asInt());
            case "get_case_fields":
                return data.get("case_fields");
            case "get_result_fields":
                return data.get("result_fields");
            case "get_cases":
                // A missing suite_id looks up suite 0 and is refused unless the data holds such a
                // suite. TestRail instead lets a project in single suite mode leave suite_id out.
                int suiteId = suite(params.getOrDefault("suite_id", 0), project(id).get("id").asInt()).get("id").asInt();
                return page(items("cases", "suite_id", suiteId), params, "cases", "/api/v2/get_cases/" + id + "&suite_id=" + suiteId);
            case "get_tests":
                return page(tests.get(run(id).get("id").asInt()), params, "tests", "/api/v2/get_tests/" + id);
            case "add_run":
                ObjectNode run = MAPPER.createObjectNode().put("id", ++lastId).put("project_id", project(id).get("id").asInt())
                        .put("suite_id", suite(body.path("suite_id").asInt(), id).get("id").asInt())
                        .put("name", body.path("name").asText()).put("include_all", body.path("include_all").asBoolean(true))
                        .put("is_completed", false);
                run.set("case_ids", body.has("case_ids") ? body.get("case_ids") : MAPPER.createArrayNode());
                runs.put(lastId, run);
                return makeTests(run);
            case "get_run":
                return run(id);
            case "update_run":
                run = run(id);
                // Only these three fields are updated here. TestRail's update_run also changes
                // other fields, such as description and milestone_id.
                for (String field : List.of("name", "include_all", "case_ids")) {
                    if (body.has(field)) {
                        run.set(field, body.get(field));
                    }
                }
                return makeTests(run);
            case "close_run":
                return run(id).put("is_completed", true);
            case "delete_run":
                runs.remove(run(id).get("id").asInt());
                tests.remove(id);
                return null;
            case "add_results_for_cases":
                return addResults(run(id), body.path("results"));
            default:
                throw new Refusal(404, "Unknown method '" + endpoint + "'.");
        }
    }

    private ObjectNode project(int id) {
        return items("projects", "id", id).stream().findFirst()
                .orElseThrow(() -> new Refusal(400, "Field :project_id is not a valid or accessible project."));
    }

    private ObjectNode suite(int id, int projectId) {
        return items("suites", "id", id).stream().filter(suite -> suite.get("project_id").asInt() == projectId).findFirst()
                .orElseThrow(() -> new Refusal(400, "Field :suite_id is not a valid test suite."));
    }

    private ObjectNode run(int id) {
        if (!runs.containsKey(id)) {
            throw new Refusal(400, "Field :run_id is not a valid test run.");
        }
        return runs.get(id);
    }

    /**
     * The entries of a collection of the data file whose field has the given value.
     */
    private List<ObjectNode> items(String collection, String field, int value) {
        return StreamSupport.stream(data.get(collection).spliterator(), false).filter(item -> item.path(field).asInt() == value)
                .map(item -> (ObjectNode) item).collect(Collectors.toList());
    }

    /**
     * One test per case of the run's suite: all of them, or those of case_ids when include_all is false.
     */
    private ObjectNode makeTests(ObjectNode run) {
        List<Integer> caseIds = new ArrayList<>();
        run.path("case_ids").forEach(caseId -> caseIds.add(caseId.asInt()));
        List<ObjectNode> runTests = new ArrayList<>();
        for (ObjectNode testCase : items("cases", "suite_id", run.get("suite_id").asInt())) {
            int caseId = testCase.get("id").asInt();
            if (run.get("include_all").asBoolean() || caseIds.contains(caseId)) {
                runTests.add(MAPPER.createObjectNode().put("id", ++lastId).put("case_id", caseId)
                        .put("run_id", run.get("id").asInt()).put("status_id", 3));
            }
        }
        tests.put(run.get("id").asInt(), runTests);
        return run;
    }

    private ArrayNode addResults(ObjectNode run, JsonNode newResults) {
        if (run.get("is_completed").asBoolean()) {
            throw new Refusal(400, "Field :run_id refers to a completed test run.");
        }
        Map<Integer, ObjectNode> runTests = tests.get(run.get("id").asInt()).stream()
                .collect(Collectors.toMap(test -> test.get("case_id").asInt(), test -> test));
        for (JsonNode result : newResults) {
            if (!runTests.containsKey(result.path("case_id").asInt())) {
                throw new Refusal(400, "Field :results contains case " + result.path("case_id") + ", which is not in the test run.");
            }
        }
        ArrayNode stored = MAPPER.createArrayNode();
        for (JsonNode result : newResults) {
            ObjectNode test = runTests.get(result.get("case_id").asInt());
            test.set("status_id", result.get("status_id"));
            ObjectNode copy = ((ObjectNode) result.deepCopy()).put("id", ++lastId).put("test_id", test.get("id").asInt());
            stored.add(copy);
        }
        return stored;
    }

    /**
     * A page of at most 250 items, from the offset, with links to the next and previous pages.
     */
    private ObjectNode page(List<ObjectNode> items, Map<String, Integer> params, String key, String path) {
        int offset = params.getOrDefault("offset", 0);
        int limit = Math.min(params.getOrDefault("limit", PAGE_LIMIT), PAGE_LIMIT);
        List<ObjectNode> pageItems = items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()));
        ObjectNode page = MAPPER.createObjectNode().put("offset", offset).put("limit", limit).put("size", pageItems.size());
        page.putObject("_links").put("next", offset + limit < items.size() ? path + "&limit=" + limit + "&offset=" + (offset + limit) : null)
                .put("prev", offset > 0 ? path + "&limit=" + limit + "&offset=" + Math.max(0, offset - limit) : null);
        page.putArray(key).addAll(pageItems);
        return page;
    }

    private static class Refusal extends RuntimeException {
        private final int code;

        Refusal(int code, String error) {
            super(error);
            this.code = code;
        }
    }
}
