Feature: Checkout

  @TestRailCaseIds(3)
  Scenario: An empty basket can't be paid
    Given the basket holds 0 items
    Then paying is refused

  @TestRailCaseIds(4)
  Scenario: A full basket can't be paid either
    Given the basket holds 2 items
    Then paying is refused
