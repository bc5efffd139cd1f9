Feature: Untagged

  @TestRailCaseIds()
  Scenario: Empty id
    Given a step that passes

  Scenario: No id
    Given a step that passes
