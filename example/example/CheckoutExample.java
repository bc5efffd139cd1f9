package example;

import com.bratezo.qe.testrail.integration.annotations.TestRailCaseIds;
import com.bratezo.qe.testrail.integration.core.TestRailAgent;
import com.bratezo.qe.testrail.integration.core.TestRailConnection;

import io.cucumber.java.After;
import io.cucumber.java.Scenario;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import org.testng.Assert;
import org.testng.ITestListener;
import org.testng.ITestResult;
import org.testng.TestNG;
import org.testng.annotations.Test;

/**
 * Plays a user's test suite against the TestRail stand-in (start it first, see README.md): TestNG
 * tests and a Cucumber feature report their results to one new run of the automated cases.
 */
public class CheckoutExample implements ITestListener {
    /**
     * Cucumber makes a new instance of this class for each scenario, so this field carries the
     * count only from the Given step to the Then step of one scenario.
     */
    private int items;

    public static void main(String[] args) throws Exception {
        TestRailConnection connection = new TestRailConnection.Builder().url("http://localhost:8080/")
                .username("tester@example.com").password("secret").build();

        TestNG testng = new TestNG();
        testng.setTestClasses(new Class[] {CheckoutExample.class});
        // Turns off TestNG's own reporters, so only this listener sees the results.
        testng.setUseDefaultListeners(false);
        // There is no onTestSkipped here, so a skipped test hands nothing to the agent.
        testng.addListener(new CheckoutExample());
        testng.run();
        // The returned connection carries the new run's id, and the results below go to that run.
        TestRailConnection run = TestRailAgent.sendTestDetailsIntoNewRun(connection, 1, 1);
        TestRailAgent.sendResultsToExistingRun(run);

        // Empties the shared result map, so the TestNG results are not sent again with the
        // Cucumber ones.
        TestRailAgent.getTestResultMap().clear();
        // The exit status is ignored, so a failing scenario still gets its results sent. The
        // feature path is relative to the working directory.
        io.cucumber.core.cli.Main.run("--glue", "example", "example/checkout.feature");
        TestRailAgent.sendCucumberResultsToExistingRun(run);
        System.out.println("Results sent to run " + run.getRunId());
    }

    // TestNG: the tests, and a listener handing each result to the agent

    @TestRailCaseIds(1)
    @Test
    public void payByCard() {
    }

    @TestRailCaseIds(2)
    @Test
    public void payByVoucher() {
        Assert.fail("voucher refused");
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        TestRailAgent.collectResult(result);
    }

    @Override
    public void onTestFailure(ITestResult result) {
        TestRailAgent.collectResult(result);
    }

    // Cucumber: the steps, and a hook handing each scenario to the agent

    @Given("the basket holds {int} items")
    public void theBasketHolds(int items) {
        this.items = items;
    }

    @Then("paying is refused")
    public void payingIsRefused() {
        // TestNG takes the actual value first. This step passes only for an empty basket.
        Assert.assertEquals(items, 0, "items in the basket");
    }

    @After
    public void report(Scenario scenario) {
        TestRailAgent.collectResult(scenario);
    }
}
