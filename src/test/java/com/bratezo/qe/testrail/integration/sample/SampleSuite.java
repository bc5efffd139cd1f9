/*
 * Runs a small TestNG suite and Cucumber features through the agent. runTestNG registers one
 * instance as the only listener, so every success, failure and skip of an annotated method is
 * handed to TestRailAgent.collectResult. runCucumber uses this package's steps and After hook as
 * glue, and the hook hands each finished scenario to the agent.
 */
package com.bratezo.qe.testrail.integration.sample;

import com.bratezo.qe.testrail.integration.annotations.TestRailCaseIds;
import com.bratezo.qe.testrail.integration.core.TestRailAgent;

import io.cucumber.core.cli.Main;
import io.cucumber.java.After;
import io.cucumber.java.Scenario;
import io.cucumber.java.en.Given;

import org.testng.Assert;
import org.testng.ITestListener;
import org.testng.ITestResult;
import org.testng.SkipException;
import org.testng.TestNG;
import org.testng.annotations.Test;

/**
 * A user's suite whose results the tests collect: TestNG methods with a listener, and the steps
 * and hook of the features, each handing its result to the agent as a user's suite does.
 */
public class SampleSuite implements ITestListener {

    public static void runTestNG() {
        TestNG testng = new TestNG();
        testng.setTestClasses(new Class[] {SampleSuite.class});
        // Default listeners are turned off, so TestNG writes no report files and the listener
        // added next is the only one.
        testng.setUseDefaultListeners(false);
        testng.addListener(new SampleSuite());
        testng.run();
    }

    /**
     * Runs a feature of the test resources; gives Cucumber's exit status.
     */
    public static byte runCucumber(String feature) {
        // The glue is this class's package, and the feature is looked up on the classpath, for
        // example classpath:sample.feature.
        return Main.run("--glue", SampleSuite.class.getPackageName(), "classpath:" + feature);
    }

    /**
     * The priorities fix the order of the methods. notAnnotated carries no case ids, so the
     * agent's map gets nothing from it.
     */
    @Test(priority = 0)
    public void notAnnotated() {
    }

    @TestRailCaseIds(1)
    @Test(priority = 1)
    public void passes() {
    }

    @TestRailCaseIds({2, 5})
    @Test(priority = 2)
    public void fails() {
        Assert.fail("fails");
    }

    @TestRailCaseIds(3)
    @Test(priority = 3)
    public void skips() {
        throw new SkipException("skips");
    }

    /**
     * This method runs after fails, so case 2 sees a failure followed by a pass.
     */
    @TestRailCaseIds(2)
    @Test(priority = 4)
    public void passesAfterAFailure() {
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        TestRailAgent.collectResult(result);
    }

    @Override
    public void onTestFailure(ITestResult result) {
        TestRailAgent.collectResult(result);
    }

    /**
     * Without this override, skips would not be collected and case 3 would be missing from the
     * map.
     */
    @Override
    public void onTestSkipped(ITestResult result) {
        TestRailAgent.collectResult(result);
    }

    @Given("a step that passes")
    public void aStepThatPasses() {
    }

    @Given("a step that fails")
    public void aStepThatFails() {
        Assert.fail("fails");
    }

    @Given("a step that is skipped")
    public void aStepThatIsSkipped() {
        throw new SkipException("skipped");
    }

    @After
    public void report(Scenario scenario) {
        TestRailAgent.collectResult(scenario);
    }
}
