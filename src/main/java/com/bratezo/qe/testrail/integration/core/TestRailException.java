package com.bratezo.qe.testrail.integration.core;

/**
 * Checked exception raised by validateConnection for a missing url or run id, and by
 * sendResultsToNewRun when no run could be created.
 */
public class TestRailException extends Exception {

    public TestRailException(String errorMessage) {
        super(errorMessage);
    }
}
