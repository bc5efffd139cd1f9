/*
 * Builds calls to the TestRail API v2. Each group object (projects, suites, cases, runs and the
 * rest) only wraps an HTTP method, an endpoint path, an optional body and a JSON reader into a
 * Request. Nothing is sent until Request.execute() calls send, which uses the base url and a Basic
 * authorization header and hands the parsed JSON to the reader. Paged lists (cases and tests) go
 * through pages, which follows the next links, so the caller gets one whole list.
 */
package com.miveto.api.testrail;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.miveto.api.testrail.internal.UrlConnectionFactory;
import com.miveto.api.testrail.model.Case;
import com.miveto.api.testrail.model.CaseField;
import com.miveto.api.testrail.model.Links;
import com.miveto.api.testrail.model.Project;
import com.miveto.api.testrail.model.Result;
import com.miveto.api.testrail.model.ResultField;
import com.miveto.api.testrail.model.Run;
import com.miveto.api.testrail.model.Suite;
import com.miveto.api.testrail.model.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Client of the TestRail API v2. Each group call gives requests that reach TestRail when executed.
 */
public class TestRail {
    /**
     * This mapper is shared by every client. It maps Java fields to snake_case names (caseId as
     * case_id) and reads and writes private fields directly. It leaves null fields out of request
     * bodies and ignores answer properties that have no matching field.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setSerializationInclusion(Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String url;
    private final String authorization;
    private final UrlConnectionFactory urlConnectionFactory = new UrlConnectionFactory();

    private TestRail(String endPoint, String username, String password) {
        // The API path goes in the query string, so the base must end in exactly one slash before
        // index.php?. A base of x or x/ both give x/index.php?, and get_run 4 then reaches
        // x/index.php?/api/v2/get_run/4.
        this.url = (endPoint.endsWith("/") ? endPoint : endPoint + "/") + "index.php?";
        // The credentials are joined as user:password in UTF-8 and Base64-encoded once, here.
        // Changing them needs a new TestRail.
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static Builder builder(String endPoint, String username, String password) {
        return new Builder(endPoint, username, password);
    }

    public static class Builder {
        private final String endPoint;
        private final String username;
        private final String password;

        private Builder(String endPoint, String username, String password) {
            this.endPoint = endPoint;
            this.username = username;
            this.password = password;
        }

        public TestRail build() {
            return new TestRail(endPoint, username, password);
        }
    }

    public Projects projects() {
        return new Projects();
    }

    public Suites suites() {
        return new Suites();
    }

    public Cases cases() {
        return new Cases();
    }

    public CaseFields caseFields() {
        return new CaseFields();
    }

    public Tests tests() {
        return new Tests();
    }

    public Runs runs() {
        return new Runs();
    }

    public Results results() {
        return new Results();
    }

    public ResultFields resultFields() {
        return new ResultFields();
    }

    /**
     * The group classes are inner, not static, so their calls reach this client's request method
     * and through it this client's url and credentials.
     */
    public class Projects {
        public Request<Project> get(int projectId) {
            return request("GET", "get_project/" + projectId, null, as(Project.class));
        }
    }

    public class Suites {
        public Request<List<Suite>> list(int projectId) {
            return request("GET", "get_suites/" + projectId, null, listOf(Suite.class));
        }
    }

    public class Cases {
        /**
         * Each case gets the values of the given fields, read from the property named by their
         * system name.
         */
        public Request<List<Case>> list(int projectId, int suiteId, List<CaseField> caseFields) {
            // The suite id is added as a further query parameter after the project id. The answer
            // is read page by page under the key "cases".
            return request("GET", "get_cases/" + projectId + "&suite_id=" + suiteId, null, page -> pages(page, "cases", node -> {
                Case testCase = as(Case.class).apply(node);
                for (CaseField field : caseFields) {
                    // A field is stored only if its system name appears with a non-null value, and
                    // it is stored as text. A value of 1 becomes "1"; a missing or null value
                    // leaves getCustomField returning null.
                    JsonNode value = node.get(field.getSystemName());
                    if (value != null && !value.isNull()) {
                        testCase.setCustomField(field.getName(), value.asText());
                    }
                }
                return testCase;
            }));
        }
    }

    public class CaseFields {
        public Request<List<CaseField>> list() {
            return request("GET", "get_case_fields", null, listOf(CaseField.class));
        }
    }

    public class Tests {
        public Request<List<Test>> list(int runId) {
            return request("GET", "get_tests/" + runId, null, page -> pages(page, "tests", as(Test.class)));
        }
    }

    public class Runs {
        public Request<Run> add(int projectId, Run run) {
            // The Run is sent as the body and the mapper drops its null fields. A run with only a
            // name and a suite id therefore sends just those two.
            return request("POST", "add_run/" + projectId, run, as(Run.class));
        }

        public Request<Run> get(int runId) {
            return request("GET", "get_run/" + runId, null, as(Run.class));
        }

        public Request<Run> update(Run run) {
            // The run must carry its id, because the id forms the path. The same object is also
            // sent as the body.
            return request("POST", "update_run/" + run.getId(), run, as(Run.class));
        }

        public Request<Run> close(int runId) {
            return request("POST", "close_run/" + runId, null, as(Run.class));
        }

        public Request<Void> delete(int runId) {
            // Whatever TestRail answers is discarded, and null is returned.
            return request("POST", "delete_run/" + runId, null, answer -> null);
        }
    }

    public class Results {
        /**
         * The result fields are taken as given; these results carry no custom fields.
         */
        public Request<List<Result>> addForCases(int runId, List<Result> results, List<ResultField> resultFields) {
            // The results are wrapped as {"results": [...]}, the body shape that
            // add_results_for_cases takes.
            return request("POST", "add_results_for_cases/" + runId, Map.of("results", results), listOf(Result.class));
        }
    }

    public class ResultFields {
        public Request<List<ResultField>> list() {
            return request("GET", "get_result_fields", null, listOf(ResultField.class));
        }
    }

    private <T> Request<T> request(String method, String endpoint, Object body, Function<JsonNode, T> reader) {
        // Every endpoint gets the /api/v2/ prefix. The Request keeps this client so that it can
        // call send when it is executed.
        return new Request<T>(this, method, "/api/v2/" + endpoint, body, reader);
    }

    private static <T> Function<JsonNode, T> as(Class<T> type) {
        return node -> MAPPER.convertValue(node, type);
    }

    private static <T> Function<JsonNode, List<T>> listOf(Class<T> type) {
        return node -> MAPPER.convertValue(node, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    /**
     * Reads the items of every page, following the next link until there is none.
     */
    private <T> List<T> pages(JsonNode page, String key, Function<JsonNode, T> item) {
        List<T> items = new ArrayList<T>();
        while (true) {
            // Items are added page after page, so the list keeps the server's order across pages.
            page.get(key).forEach(node -> items.add(item.apply(node)));
            Links links = MAPPER.convertValue(page.get("_links"), Links.class);
            // A page without _links converts to null and, like a null next, ends the loop. For
            // example, with a server that pages by 250, 260 cases take two rounds; the second page
            // comes from a next path ending in &offset=250.
            if (links == null || links.next == null) {
                return items;
            }
            // The next link is already a full API path starting with /api/v2/, so it is sent as it
            // is after the base url rather than through request.
            page = send("GET", links.next, null);
        }
    }

    JsonNode send(String method, String path, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) urlConnectionFactory.getUrlConnection(url + path);
            // The method and headers must be set before anything connects, because
            // HttpURLConnection refuses such changes once it is connected.
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                // setDoOutput has to come before getOutputStream. The body is written as JSON and
                // the stream is closed before the answer is read.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    MAPPER.writeValue(out, body);
                }
            }
            int responseCode = connection.getResponseCode();
            // Any code other than 200, even another 2xx code, becomes a TestRailException carrying
            // the code and the "error" field of the JSON body. When there is no error stream the
            // error is empty. An error body that is not JSON fails to parse and comes out as
            // UncheckedIOException instead.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                try (InputStream error = connection.getErrorStream()) {
                    throw new TestRailException.Builder().setResponseCode(responseCode)
                            .setError(error == null ? "" : MAPPER.readTree(error).path("error").asText()).build();
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return MAPPER.readTree(in);
            }
        } catch (IOException e) {
            // Every I/O failure, including JSON that cannot be parsed, leaves as an unchecked
            // exception, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
