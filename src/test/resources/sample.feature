Feature: Sample

  @TestRailCaseIds(2)
  Scenario: Fails first
    Given a step that fails

  @TestRailCaseIds(1,2)
  Scenario: Passes last
    Given a step that passes

  @TestRailCaseIds(3)
  Scenario: Skipped
    Given a step that is skipped

  @TestRailCaseIds(4,5)
  Scenario: Fails
    Given a step that fails
