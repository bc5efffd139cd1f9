package com.miveto.api.testrail.model;

/**
 * A test is a case as it stands in one run.
 */
public class Test {
    /**
     * Read from case_id; a test without one leaves 0.
     */
    private int caseId;

    public int getCaseId() {
        return caseId;
    }
}
