package com.miveto.api.testrail;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.Function;

/**
 * One call of the TestRail API, made when it is executed.
 */
public class Request<T> {
    private final TestRail testRail;
    private final String method;
    private final String path;
    private final Object body;
    private final Function<JsonNode, T> reader;

    /**
     * Only TestRail makes requests. Nothing is sent until execute is called.
     */
    Request(TestRail testRail, String method, String path, Object body, Function<JsonNode, T> reader) {
        this.testRail = testRail;
        this.method = method;
        this.path = path;
        this.body = body;
        this.reader = reader;
    }

    /**
     * An answer other than 200 throws TestRailException; an I/O failure throws UncheckedIOException.
     */
    public T execute() {
        // Each call sends again, so executing a POST twice acts twice. A paged reader may send
        // further GETs.
        return reader.apply(testRail.send(method, path, body));
    }
}
