/*
 * Integer status codes, PASSED 0 to UNUSED 6, that TestStatusMap reads as Scenario status
 * ordinals.
 */
package com.bratezo.qe.testrail.integration.core;

public interface CucumberTestResult {

    int PASSED = 0;
    int SKIPPED = 1;
    int PENDING = 2;
    int UNDEFINED = 3;
    int AMBIGUOUS = 4;
    int FAILED = 5;
    int UNUSED = 6;
    public int getStatus();
    public void setStatus(int Status);
}
