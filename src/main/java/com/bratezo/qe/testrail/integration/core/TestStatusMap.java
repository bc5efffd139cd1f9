/*
 * Translates collected status codes into TestRail status ids: 1 for a pass, 3 for a skip, and 5
 * for every other code.
 */
package com.bratezo.qe.testrail.integration.core;

import org.testng.ITestResult;

class TestStatusMap {

     // Test Rail : [1: Passed, 2: Blocked, 3: Untested, 4: Retest, 5: Failed or ITestResult -> 1: SUCCESS, 2: FAILURE, 3: SKIP
    public int getTestRailStatus(Integer testngStatusInt) {
        switch (testngStatusInt) {
            case ITestResult.SUCCESS:
                return 1;
            case ITestResult.SKIP:
                return 3;
            default:
                return 5;
        }
    }
    /**
     * Chosen when the argument is a primitive int, as in sendCucumberResultsToExistingRun:
     * Cucumber PASSED 0 gives 1, SKIPPED 1 gives 3.
     */
    public int getTestRailStatus(int cucumberStatusInt) {
        switch (cucumberStatusInt) {
            case CucumberTestResult.PASSED:
                return 1;
            case CucumberTestResult.SKIPPED:
                return 3;
            default:
                return 5;
        }
    }
}
