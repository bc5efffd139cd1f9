/*
 * Collects per-case outcomes from TestNG methods or Cucumber scenarios into one static map keyed
 * by TestRail case id, then creates, edits, closes or deletes TestRail runs and posts the
 * collected outcomes to a run. Callers first call a collectResult overload after each test, then
 * the send method matching that source, because the stored integers are TestNG status codes in one
 * case and Cucumber status ordinals in the other. Each operation that talks to TestRail builds a
 * fresh client from a TestRailConnection, and the run-creating methods return or forward a new
 * connection carrying the created run id. Operations on an existing run first pass
 * validateConnection, which needs a url and a nonzero run id.
 */
package com.bratezo.qe.testrail.integration.core;

import com.miveto.api.testrail.TestRail;
import com.miveto.api.testrail.model.Case;
import com.miveto.api.testrail.model.CaseField;
import com.miveto.api.testrail.model.Project;
import com.miveto.api.testrail.model.Result;
import com.miveto.api.testrail.model.ResultField;
import com.miveto.api.testrail.model.Run;
import com.miveto.api.testrail.model.Suite;
import com.miveto.api.testrail.model.Test;
import com.bratezo.qe.testrail.integration.annotations.TestRailCaseIds;

import io.cucumber.java.Scenario;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;

public class TestRailAgent {
    /**
     * Case id to last recorded status, shared by every collectResult call and read by both send
     * methods; nothing in this class clears it, so outcomes accumulate across all tests until sent
     * and beyond.
     */
    private static Map<Integer, Integer> testResultMap = new HashMap<Integer, Integer>();
    private static Logger logger = LoggerFactory.getLogger(TestRailAgent.class);

    private TestRailAgent() {
    }

    // Builds a TestRail client from the connection details
    private static TestRail getTestRailInstance(TestRailConnection connection) {
        return TestRail.builder(connection.getUrl(), connection.getUsername(), connection.getPassword()).build();
    }
    
    /**
     * Collect test result into external map to be send in bulk later.
     * 
     * 
     * @param iTestResult
     */
    public static void collectResult(ITestResult iTestResult) {
        // TestNG status code of the finished method: ITestResult.SUCCESS is 1, FAILURE 2, SKIP 3.
        Integer result = iTestResult.getStatus();
        // Reflective handle of the test method, needed to read its TestRailCaseIds annotation.
        Method method = iTestResult.getMethod().getConstructorOrMethod().getMethod();
        
        if (method.isAnnotationPresent(TestRailCaseIds.class)) {
            int[] testRailCaseIDs = method.getAnnotation(TestRailCaseIds.class).value();
            for (int testRailCaseID : testRailCaseIDs) {
                // With one method annotated @TestRailCaseIds({7}) failing and a later one for case
                // 7 passing, the map keeps 2 for case 7; for any other earlier status the latest
                // result replaces it.
                Integer existing = testResultMap.get(testRailCaseID);
                // a recorded failure is never overwritten
                if (!Integer.valueOf(ITestResult.FAILURE).equals(existing)) {
                    testResultMap.put(testRailCaseID, result);
                }
            }
        } else {
            // Unannotated methods are only logged and store nothing.
            logger.info(String.format("Method '%s' is missing 'TestRailCaseIds' annotation.", method.getName()));
        }
    }
    
    
    
    public static void collectResult(Scenario cucumberScenario) {
        // Stored as the ordinal of the scenario's status, which sendCucumberResultsToExistingRun
        // later decodes through the CucumberTestResult constants.
        Integer result = cucumberScenario.getStatus().ordinal();
         Collection<String> cucumberTagList = cucumberScenario.getSourceTagNames();
         String[] testRailIds = null;
         // Any tag containing TestRailCaseIds matches, and if several do, the ids come from the
         // last one in iteration order.
         for(String tags : cucumberTagList) {
                if(tags.contains("TestRailCaseIds"))  {
                    // Drops the first 16 characters, the length of @TestRailCaseIds, so
                    // @TestRailCaseIds(101,102) becomes (101,102), then 101,102, then the array
                    // [101, 102].
                    testRailIds = tags.substring(16).replace("(","").replace(")","").split(",");
                }
             }
            
            // An empty list such as @TestRailCaseIds() yields a single empty string and is
            // rejected here, as is a blank leading entry such as (,101); a trailing comma as in
            // (101,) is dropped by split and passes as [101].
            if(testRailIds != null && !isTestRailCaseIDEmpty(testRailIds)) {
                int[] testRailCaseIDs = new int[testRailIds.length];
                int i = 0;
                for (String testRailId : testRailIds ) {
                    // Each entry must be a plain integer with no spaces: @TestRailCaseIds(101,
                    // 102) makes parseInt throw NumberFormatException on the entry " 102".
                    testRailCaseIDs[i] = Integer.parseInt(testRailId);
                    i++;
                }
                
                for(int testRailCaseID : testRailCaseIDs) {
                    Integer existing = testResultMap.get(testRailCaseID);
                    if (!Integer.valueOf(cucumberScenario.getStatus().ordinal()).equals(existing)) {
                        testResultMap.put(testRailCaseID, result);
                    }
                }
            
    } else {
        // Scenarios with no matching tag or with a blank id entry store nothing.
        logger.info(">>>>> TestRail :  TestRailCaseIds Tag is not Found or TestCase id is not defined");
    }
    }
    
    
    /**
     * This will create run in TestRail system, if this option was not
     * initiated manually.
     *
     * @param connection
     * @param projectID
     * 
     * @throws TestRailException
     */
    public static void sendResultsToNewRun(TestRailConnection connection, int projectID) throws TestRailException {
        // Timestamp with two spaces between date and time and minute resolution, so two runs
        // created within the same minute get the same name.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        String runName = "Automated Test Results - " + dateFormat.format(new java.util.Date());
        
        sendResultsToNewRun(connection, projectID, runName);
        logger.info("Test results are updated in new test run '{}'. ",  runName);
    }
    
    /**
     * This will create run in TestRail system, if this option was not
     * initiated manually.
     *
     * @param connection
     * @param projectID
     * @param runName
     * @throws TestRailException
     */
    public static void sendResultsToNewRun(TestRailConnection connection, int projectID, String runName) throws TestRailException {
        TestRail instance = getTestRailInstance(connection);
        
        // -1 is the only failure value from createRunInProject, returned for zero or several
        // suites; the exception stops before anything is posted.
        int runID = createRunInProject(instance, projectID, runName);
        if (runID == -1) {
            throw new TestRailException("No test run was created: project " + projectID + " does not have exactly one suite.");
        }
        // The forwarded connection copies url and credentials and takes its project id from
        // connection, not from the projectID argument; only the run id is new, so the following
        // post targets the run just created.
        TestRailConnection newConn = new TestRailConnection.Builder()
                                         .url(connection.getUrl())
                                         .username(connection.getUsername())
                                         .password(connection.getPassword())
                                         .projectId((Objects.toString(connection.getProjectId())))
                                         .runId(Objects.toString(runID)).build();
        
        // Posts through the TestNG status mapping, so this path fits results gathered by
        // collectResult(ITestResult).
        sendResultsToExistingRun(newConn);
    }
    
 /**
  * Creates a run holding only the suite's cases whose automated field equals 1 and returns a
  * connection pointing at it, with run id -1 when no suite matches suiteID; no results are sent
  * here.
  */
 public static TestRailConnection sendTestDetailsIntoNewRun(TestRailConnection connection, int projectID, int suiteID) {
        
        TestRail instance = getTestRailInstance(connection);
        // Unlike sendResultsToNewRun, a -1 here is not turned into an exception but passed on in
        // the returned connection.
        int runID = createTestRunForAutomatedTestCasesInProject_Suite(instance, projectID,suiteID);
        return new TestRailConnection.Builder()
                                    .url(connection.getUrl())
                                    .username(connection.getUsername())
                                    .password(connection.getPassword())
                                    .projectId(Objects.toString(connection.getProjectId()))
                                    .runId(Objects.toString(runID)).build();
    }

/**
 * Same as the previous overload, but a case must also have typeoftesting equal to typeOfTesting to
 * join the run.
 */
public static TestRailConnection sendTestDetailsIntoNewRun(TestRailConnection connection, int projectID, int suiteID, String typeOfTesting) {
    
    TestRail instance = getTestRailInstance(connection);
    int runID = createTestRunForTypeOfTestCasesInProject_Suite(instance, projectID,suiteID,typeOfTesting);
    return new TestRailConnection.Builder()
                                .url(connection.getUrl())
                                .username(connection.getUsername())
                                .password(connection.getPassword())
                                .projectId(Objects.toString(connection.getProjectId()))
                                .runId(Objects.toString(runID)).build();
}


/**
 * Creates a run with the given case ids under a name built from the suite name and runName; the
 * returned connection carries run id -1 when suiteID is not among the project's suites.
 */
public static TestRailConnection sendTestDetailsIntoNewRun(TestRailConnection connection, int projectID, int suiteID,List<Integer> selectedTestCaseIdList ,String runName) {
    TestRail instance = getTestRailInstance(connection);
    int runID = createTestRunForASelectedTestCasesInProject_Suite(instance, projectID,suiteID,selectedTestCaseIdList,runName);
    return new TestRailConnection.Builder()
                                .url(connection.getUrl())
                                .username(connection.getUsername())
                                .password(connection.getPassword())
                                .projectId(Objects.toString(connection.getProjectId()))
                                .runId(Objects.toString(runID)).build();
}


    /**
     * Posts every collected outcome whose case belongs to the run named by conn as one bulk
     * request; collected cases absent from the run are logged and skipped, and the map itself is
     * left unchanged.
     */
    public static void sendResultsToExistingRun(TestRailConnection conn) throws TestRailException {
        validateConnection(conn);
        
        TestRail testRail = getTestRailInstance(conn);
        int runID = conn.getRunId();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        
        // Lists the run's tests to learn which case ids the run contains, since results can only
        // be posted for those.
        List<Test> testList = testRail.tests().list(runID).execute();
        List<Integer> caseIDsInTRTestRun = testList.stream()
            .map(Test::getCaseId)    // extracting Case-IDs of test cases in the test run
            .collect(Collectors.toList());
        List<Result> testRailResultsList = new ArrayList<Result>();
        TestStatusMap statusMap = new TestStatusMap();
        for (Map.Entry<Integer, Integer> execResult : testResultMap.entrySet()) {
            
            // checking whether annotated Test-Cases are found in the created/given test run in TestRails
            if (caseIDsInTRTestRun.contains(execResult.getKey())) {
                Result resultInTRFormat = new Result();
                // getValue() is an Integer, so Java picks the getTestRailStatus(Integer) overload,
                // the TestNG mapping: 1 gives 1, 3 gives 3, and 2 or any other code gives 5; the
                // comment stamps the posting time, not the test time.
                resultInTRFormat.setCaseId(execResult.getKey())
                    .setStatusId(statusMap.getTestRailStatus(execResult.getValue()))
                    .setComment("Tested through automation at " + dateFormat.format(new java.util.Date()));
                testRailResultsList.add(resultInTRFormat);
            } else {
                logger.info(String.format("******* Annotated test case ID [%s] is not found in the created/given test run in TestRails", execResult.getKey()));
            }
        }
        // An empty batch is never posted, so when no collected case is in the run only the test
        // listing is requested.
        if (!testRailResultsList.isEmpty()) {
            // Custom result field definitions are fetched and passed with the batch, as
            // addForCases takes them as an argument.
            List<ResultField> customResultFields = testRail.resultFields().list().execute();
            testRail.results().addForCases(runID, testRailResultsList, customResultFields).execute();
        }

    }
    
   
    /**
     * Same flow as sendResultsToExistingRun, but stored values are decoded as Cucumber status
     * ordinals; use it after collectResult(Scenario).
     */
    public static void sendCucumberResultsToExistingRun(TestRailConnection conn) throws TestRailException {
        validateConnection(conn);
        
        TestRail testRail = getTestRailInstance(conn);
        int runID = conn.getRunId();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        
        List<Test> testList = testRail.tests().list(runID).execute();
        List<Integer> caseIDsInTRTestRun = testList.stream()
            .map(Test::getCaseId)    // extracting Case-IDs of test cases in the test run
            .collect(Collectors.toList());
        List<Result> testRailResultsList = new ArrayList<Result>();
        TestStatusMap statusMap = new TestStatusMap();
        for (Map.Entry<Integer, Integer> execResult : testResultMap.entrySet()) {
            
            // checking whether annotated Test-Cases are found in the created/given test run in TestRails
            if (caseIDsInTRTestRun.contains(execResult.getKey())) {
                Result resultInTRFormat = new Result();
                // intValue() forces the int overload: ordinal 0 (PASSED) gives 1, 1 (SKIPPED)
                // gives 3, and 5 (FAILED) or any other gives 5; a TestNG SUCCESS code of 1 read
                // here would become 3.
                resultInTRFormat.setCaseId(execResult.getKey())
                .setStatusId(statusMap.getTestRailStatus(execResult.getValue().intValue()))
                .setComment("Tested through automation at " + dateFormat.format(new java.util.Date()));
                testRailResultsList.add(resultInTRFormat);
            } else {
                logger.info(String.format("******* Annotated test case ID [%s] is not found in the created/given test run in TestRails", execResult.getKey()));
            }
        }
        if (!testRailResultsList.isEmpty()) {
            List<ResultField> customResultFields = testRail.resultFields().list().execute();
            testRail.results().addForCases(runID, testRailResultsList, customResultFields).execute();
        }

    }
    

    /**
     * Creates a run for the project's single suite and returns its id, or -1 when the project has
     * zero or several suites.
     */
    private static int createRunInProject(TestRail testRail, int projectID, String runName) {
        // The project is fetched only to take its id for runs().add.
        Project project = testRail.projects().get(projectID).execute();
        
        List<Suite> suites = testRail.suites().list(projectID).execute();
        
        // Only a project with exactly one suite is handled here.
        if (suites.size() == 1) {
            Suite suite = suites.get(0);
            // The run is created with just the suite id and name, with no case id list set.
            Run run = testRail.runs().add(project.getId(), new Run().setSuiteId(suite.getId()).setName(runName)).execute();
            return run.getId();
        } else {
            logger.info("********* We do not know this multiple suite thing. Need to handle separately");
            return -1;
        }
    }

    /**
     * Scans the project's suites for suiteID and, on a match, creates a run restricted to that
     * suite's automated cases; returns -1 when the project has no suites or none has suiteID, and
     * still creates the run if no case qualifies.
     */
    private static int createTestRunForAutomatedTestCasesInProject_Suite(TestRail testRail, int projectID, int suiteID) {
        Run run = null;
        Project project = testRail.projects().get(projectID).execute();
        
        List<Suite> suites = testRail.suites().list(projectID).execute();
        
        if (suites.size() > 0) {
            for (Suite suite : suites) {
                if (suite.getId() == suiteID) {
                    
                    // Creating run name based on existing suite name and attached datetime stamp
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                    String runName = suite.getName() + " Automated Test Results - " + dateFormat.format(new java.util.Date());
                    
                    // Fetching only Automated Test Cases from the given Suite/Testcase
                    List<CaseField> caseFieldList = testRail.caseFields().list().execute();
                    List<Case> caseList = testRail.cases().list(projectID, suiteID, caseFieldList).execute();
                    List<Integer> testCaseId = new ArrayList<Integer>();
                    for (Case testcase : caseList) {
                        // Only the exact string 1 counts as automated.
                        if (testcase.getCustomField("automated").equals("1")) {
                            testCaseId.add(testcase.getId());
                        }
                    }
                    
                    // Create a run only with Automated Test Cases(project_id, run config)
                    run = testRail.runs().add(project.getId(), new Run().setIncludeAll(false).setCaseIds(testCaseId).setSuiteId(suite.getId()).setName(runName)).execute();
                }
            }
              // run stays null only when no suite id matched suiteID.
              if (run == null)
                  return -1;
              else
                  return run.getId();
            
        } else {
            logger.info("********* We do not know this multiple suite thing. Need to handle separately");
            return -1;
        }
    }

    /**
     * Like createTestRunForAutomatedTestCasesInProject_Suite, but a case must also have
     * typeoftesting equal to typeOfTesting; both comparisons are exact string matches, so letter
     * case matters.
     */
    private static int createTestRunForTypeOfTestCasesInProject_Suite(TestRail testRail, int projectID, int suiteID, String typeOfTesting) {
        Run run = null;
        Project project = testRail.projects().get(projectID).execute();
        
        List<Suite> suites = testRail.suites().list(projectID).execute();
        
        if (suites.size() > 0) {
            for (Suite suite : suites) {
                if (suite.getId() == suiteID) {
                    
                    // Creating run name based on existing suite name and attached datetime stamp
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                    String runName = suite.getName() + " Automated Test Results - " + dateFormat.format(new java.util.Date());
                    
                    // Fetching only Automated Test Cases from the given Suite/Testcase
                    List<CaseField> caseFieldList = testRail.caseFields().list().execute();
                    List<Case> caseList = testRail.cases().list(projectID, suiteID, caseFieldList).execute();
                    List<Integer> testCaseId = new ArrayList<Integer>();
                    for (Case testcase : caseList) {
                        if (testcase.getCustomField("automated").equals("1") && testcase.getCustomField("typeoftesting").equals(typeOfTesting)) {
                            testCaseId.add(testcase.getId());
                        }
                    }
                    
                      // Create a run with Automated Test Cases of specific Type of Testing(project_id, run config)
                    run = testRail.runs().add(project.getId(), new Run().setIncludeAll(false).setCaseIds(testCaseId).setSuiteId(suite.getId()).setName(runName)).execute();
                }
            }
            if (run == null)
                return -1;
            else
                return run.getId();
            
        } else {
            logger.info("********* We do not know this multiple suite thing. Need to handle separately");
            return -1;
        }
    }

    /**
     * Creates a run for the caller's case ids in suite suiteID, passing the ids to TestRail as
     * given; returns -1 when the project has no suites or none matches.
     */
    private static int createTestRunForASelectedTestCasesInProject_Suite(TestRail testRail, int projectID, int suiteID, List<Integer> testCaseID, String runName) {
        Run run = null;
        Project project = testRail.projects().get(projectID).execute();
        
        List<Suite> suites = testRail.suites().list(projectID).execute();
        
        if (suites.size() > 0) {
            for (Suite suite : suites) {
                if (suite.getId() == suiteID) {
                      // Naming the test run with specific custom name and unique timestamp
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                    // Reassigns runName, so a runName of Smoke in a suite named Login yields Login
                    // Automated Test Results - Smoke - followed by the timestamp.
                    runName = suite.getName() + " Automated Test Results - " + runName + " - " + dateFormat.format(new java.util.Date());
                    
                      // Create a run with Selected Test Cases of this Custom run(project_id, run config)
                    run = testRail.runs().add(project.getId(), new Run().setIncludeAll(false).setCaseIds(testCaseID).setSuiteId(suite.getId()).setName(runName)).execute();
                }
            }
              if (run == null)
                  return -1;
              else
                  return run.getId();
            
        } else {
              logger.info("********* We do not know this multiple suite thing. Need to handle separately");
              return -1;
          }
      }
    /**
     * Fetches the run, sets its case ids to testCaseID and sends the whole run object back through
     * update, so on that object the given list stands in place of the run's previous case ids.
     */
    public static void addTestCasesForExistingTestRun(TestRailConnection conn,List<Integer> testCaseID)throws TestRailException {
        validateConnection(conn);
        
        TestRail testRail = getTestRailInstance(conn);
        int runID = conn.getRunId();
        testRail.runs().update(testRail.runs().get(runID).execute().setCaseIds(testCaseID)).execute();
    }
    
    public static void closeTestRun(TestRailConnection conn) throws TestRailException {
        validateConnection(conn);
        
        TestRail testRail = getTestRailInstance(conn);
        int runID = conn.getRunId();
        testRail.runs().close(runID).execute();
    }

    public static void deleteTestRun(TestRailConnection conn) throws TestRailException {
        validateConnection(conn);
        
        TestRail testRail = getTestRailInstance(conn);
        int runID = conn.getRunId();
        testRail.runs().delete(runID).execute();
    }

    /**
     * Returns the live shared map, not a copy, so changes made by the caller alter what the send
     * methods post.
     */
    public static Map<Integer, Integer> getTestResultMap() {
        return testResultMap;
    }

    /**
     * A run id of 0 is treated as unset; the url is only checked for null, and credentials are not
     * checked at all.
     */
    private static void validateConnection(TestRailConnection conn) throws TestRailException {
        if (conn.getUrl() == null) {
            throw new TestRailException("Test Rail url is required!");
        }
        if (conn.getRunId() == 0) {
            throw new TestRailException("Test Run Id cannot be null!");
        }
    }
    
    public static boolean isTestRailCaseIDEmpty(String[] TestRailCaseIds)
    {
        boolean isEmpty = false;
        
        for(String id : TestRailCaseIds)
        {
            if(id.equalsIgnoreCase("")) {
                isEmpty = true;
                break;
            }
        }
        
        
        return isEmpty;
    }

  
}
