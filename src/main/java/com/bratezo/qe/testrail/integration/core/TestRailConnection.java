/*
 * Holds the server address, the credentials and the ids of a project and a run, which the agent's
 * calls read. A Builder collects these values one at a time. build() copies the builder's current
 * values into an object that cannot be changed, so later setter calls on the same builder leave a
 * connection that was already built as it is.
 */
package com.bratezo.qe.testrail.integration.core;

/**
 * Where and as whom the agent reaches TestRail, and the project and run it works on. An id that
 * is not given stays 0.
 */
public class TestRailConnection {
    private final String url;
    private final String username;
    private final String password;
    private final int projectId;
    private final int runId;

    private TestRailConnection(Builder builder) {
        this.url = builder.url;
        this.username = builder.username;
        this.password = builder.password;
        this.projectId = builder.projectId;
        this.runId = builder.runId;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getRunId() {
        return runId;
    }

    public static class Builder {
        private String url;
        private String username;
        private String password;
        private int projectId;
        private int runId;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * The id arrives as text and is parsed here, so "7" gives 7. A string that is not numeric,
         * or null, throws NumberFormatException at this call, not at build(). runId works the same
         * way.
         */
        public Builder projectId(String projectId) {
            this.projectId = Integer.parseInt(projectId);
            return this;
        }

        public Builder runId(String runId) {
            this.runId = Integer.parseInt(runId);
            return this;
        }

        public TestRailConnection build() {
            return new TestRailConnection(this);
        }
    }
}
