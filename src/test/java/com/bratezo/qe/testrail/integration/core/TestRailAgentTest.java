/*
 * Runs TestRailAgent end to end against a stub server that is loaded from the data file and runs
 * for the whole class. A shared connection points at project 1 with run 0. Each test fills the
 * agent's static result map by running the sample suite, calls the agent, and then checks the runs
 * and test statuses the server holds. Because the map is static, it is cleared before every test;
 * otherwise one test's results would leak into the next.
 */
package com.bratezo.qe.testrail.integration.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.bratezo.qe.testrail.integration.sample.SampleSuite;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.Assert.ThrowingRunnable;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import testrail.TestRailStub;

/**
 * Calls the agent as a test suite does, against the TestRail stand-in, and checks what the
 * stand-in then holds.
 */
public class TestRailAgentTest {
    /**
     * The path is relative, so the tests must run from the project root.
     */
    private static final File DATA = new File("stubs/testrail-data.json");

    private TestRailStub stub;
    private TestRailConnection connection;

    @BeforeClass
    public void startStub() throws IOException {
        // Port 0 lets the server pick a free port, which connect reads back through getPort.
        stub = new TestRailStub(0, DATA.toPath());
        // Run id "0" means no run, which the calls that need a run refuse (see
        // refusesAConnectionWithoutUrlOrRun).
        connection = connect(stub, "secret", "0");
    }

    @AfterClass(alwaysRun = true)
    public void stopStub() {
        stub.stop();
    }

    @BeforeMethod
    public void clearResults() {
        TestRailAgent.getTestResultMap().clear();
    }

    private static TestRailConnection connect(TestRailStub stub, String password, String runId) {
        return new TestRailConnection.Builder().url("http://localhost:" + stub.getPort()).username("tester@example.com")
                .password(password).projectId("1").runId(runId).build();
    }

    private TestRailConnection automatedRun() {
        return TestRailAgent.sendTestDetailsIntoNewRun(connection, 1, 1);
    }

    private String name(TestRailConnection run) {
        return stub.getRuns().get(run.getRunId()).get("name").asText();
    }

    private Set<Integer> cases(TestRailConnection run) {
        return stub.getStatuses(run.getRunId()).keySet();
    }

    @Test
    public void collectsTestNGResultsAndKeepsAFailure() {
        SampleSuite.runTestNG();
        // The values are TestNG's status codes: 1 success, 2 failure, 3 skip. Case 2 fails at
        // priority 2 and passes at priority 4 yet keeps 2, so a later pass does not overwrite a
        // failure. Case 5 shares the failing method.
        assertEquals(TestRailAgent.getTestResultMap(), Map.of(1, 1, 2, 2, 3, 3, 5, 2));
    }

    @Test
    public void collectsCucumberResultsAndTheLastScenarioDecides() {
        SampleSuite.runCucumber("sample.feature");
        assertEquals(TestRailAgent.getTestResultMap(), Map.of(1, 0, 2, 0, 3, 1, 4, 5, 5, 5));
    }

    @Test
    public void collectsNothingFromAScenarioWithoutOrWithAnEmptyId() {
        assertEquals(SampleSuite.runCucumber("untagged.feature"), 0);
        assertTrue(TestRailAgent.getTestResultMap().isEmpty());
    }

    @Test
    public void sendsResultsToANewRunOfTheOnlySuite() throws Exception {
        SampleSuite.runTestNG();
        TestRailAgent.sendResultsToNewRun(connection, 1);
        // The stub numbers runs upward from one counter, so the highest key is the run just made.
        TestRailConnection run = connect(stub, "secret", Collections.max(stub.getRuns().keySet()).toString());
        assertTrue(name(run).startsWith("Automated Test Results - 20"), name(run));
        // The new run holds every case, 1 to 5. TestNG 1 is sent as 1 and 2 as 5 (failed), and
        // case 3 reads 3. Case 4 has no result, so it keeps the 3 the stub gives every new test.
        assertEquals(stub.getStatuses(run.getRunId()), Map.of(1, 1, 2, 5, 3, 3, 4, 3, 5, 5));
    }

    @Test
    public void makesNoRunForAProjectWithTwoSuites() {
        int runs = stub.getRuns().size();
        expectThrows(TestRailException.class, () -> TestRailAgent.sendResultsToNewRun(connection, 2));
        // The number of runs is unchanged, so the refusal comes before any add_run.
        assertEquals(stub.getRuns().size(), runs);
    }

    @Test
    public void makesARunOfTheSuitesAutomatedCases() {
        TestRailConnection run = automatedRun();
        assertTrue(name(run).startsWith("Checkout Automated Test Results - 20"), name(run));
        assertEquals(cases(run), Set.of(1, 2, 3, 4));
        // Suite 9 gives run id -1 rather than an exception.
        assertEquals(TestRailAgent.sendTestDetailsIntoNewRun(connection, 1, 9).getRunId(), -1);
    }

    @Test
    public void makesARunOfOneTypeOfTesting() {
        TestRailConnection run = TestRailAgent.sendTestDetailsIntoNewRun(connection, 1, 1, "smoke");
        assertTrue(name(run).startsWith("Checkout Automated Test Results - 20"), name(run));
        assertEquals(cases(run), Set.of(1, 3));
    }

    @Test
    public void makesARunOfChosenCases() {
        TestRailConnection run = TestRailAgent.sendTestDetailsIntoNewRun(connection, 1, 1, List.of(2, 5), "nightly");
        assertTrue(name(run).startsWith("Checkout Automated Test Results - nightly - 20"), name(run));
        assertEquals(cases(run), Set.of(2, 5));
    }

    @Test
    public void sendsTestNGResultsOfTheRunsCases() throws Exception {
        SampleSuite.runTestNG();
        TestRailConnection run = automatedRun();
        TestRailAgent.sendResultsToExistingRun(run);
        // Case 5 has a result but no test in this run, and it is left out. Sending it would make
        // the stub refuse the whole batch with 400.
        assertEquals(stub.getStatuses(run.getRunId()), Map.of(1, 1, 2, 5, 3, 3, 4, 3));
    }

    @Test
    public void sendsCucumberResultsOfTheRunsCases() throws Exception {
        SampleSuite.runCucumber("sample.feature");
        TestRailConnection run = automatedRun();
        TestRailAgent.sendCucumberResultsToExistingRun(run);
        // Cucumber values are translated too: collected 0 arrives as 1 and 5 arrives as 5. Case 5
        // is outside the run and is dropped.
        assertEquals(stub.getStatuses(run.getRunId()), Map.of(1, 1, 2, 1, 3, 3, 4, 5));
    }

    @Test
    public void setsTheCasesOfARun() throws Exception {
        TestRailConnection run = automatedRun();
        TestRailAgent.addTestCasesForExistingTestRun(run, List.of(1, 5));
        assertEquals(cases(run), Set.of(1, 5));
    }

    @Test
    public void closesARun() throws Exception {
        TestRailConnection run = automatedRun();
        TestRailAgent.closeTestRun(run);
        assertTrue(stub.getRuns().get(run.getRunId()).get("is_completed").asBoolean());
    }

    @Test
    public void deletesARun() throws Exception {
        TestRailConnection run = automatedRun();
        TestRailAgent.deleteTestRun(run);
        assertFalse(stub.getRuns().containsKey(run.getRunId()));
    }

    @Test
    public void refusesAConnectionWithoutUrlOrRun() {
        TestRailConnection noUrl = new TestRailConnection.Builder().runId("1").build();
        // noUrl has a run but no url. connection has a url but run id 0, which counts as no run.
        for (TestRailConnection bad : List.of(noUrl, connection)) {
            List<ThrowingRunnable> calls = List.of(() -> TestRailAgent.sendResultsToExistingRun(bad),
                    () -> TestRailAgent.sendCucumberResultsToExistingRun(bad),
                    () -> TestRailAgent.addTestCasesForExistingTestRun(bad, List.of(1)),
                    () -> TestRailAgent.closeTestRun(bad), () -> TestRailAgent.deleteTestRun(bad));
            for (ThrowingRunnable call : calls) {
                assertEquals(expectThrows(TestRailException.class, call).getMessage(),
                        bad == noUrl ? "Test Rail url is required!" : "Test Run Id cannot be null!");
            }
        }
    }

    @Test
    public void reportsTestRailsRefusals() {
        com.miveto.api.testrail.TestRailException refusal = expectThrows(com.miveto.api.testrail.TestRailException.class,
                () -> TestRailAgent.sendTestDetailsIntoNewRun(connect(stub, "wrong", "0"), 1, 1));
        // A wrong password reaches the server and comes back as the client's exception, with code
        // 401 and the server's message.
        assertEquals(refusal.getResponseCode(), 401);
        assertTrue(refusal.getMessage().contains("Authentication failed"), refusal.getMessage());
        refusal = expectThrows(com.miveto.api.testrail.TestRailException.class, () -> TestRailAgent.closeTestRun(connect(stub, "secret", "999")));
        // The message joins the code and the error as "code - error".
        assertEquals(refusal.getMessage(), "400 - Field :run_id is not a valid test run.");
    }

    @Test
    public void readsASuiteOfMoreThanOnePageWhole() throws Exception {
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(DATA);
        ArrayNode cases = data.putArray("cases");
        // 260 cases exceed the stub's page size of 250, so reading the suite needs a second page,
        // found through the next link. Each case is also given TestNG status 1.
        for (int id = 1; id <= 260; id++) {
            cases.addObject().put("id", id).put("suite_id", 1).put("custom_automated", 1);
            TestRailAgent.getTestResultMap().put(id, 1);
        }
        File file = File.createTempFile("testrail-data", ".json");
        file.deleteOnExit();
        new ObjectMapper().writeValue(file, data);
        // A separate server on a temporary copy of the data keeps the shared server's data as it
        // was.
        TestRailStub pagedStub = new TestRailStub(0, file.toPath());
        try {
            TestRailConnection run = TestRailAgent.sendTestDetailsIntoNewRun(connect(pagedStub, "secret", "0"), 1, 1);
            TestRailAgent.sendResultsToExistingRun(run);
            // The maps are equal only if all 260 cases reached the run and every 1 arrived as 1.
            assertEquals(pagedStub.getStatuses(run.getRunId()), TestRailAgent.getTestResultMap());
        } finally {
            pagedStub.stop();
        }
    }
}
