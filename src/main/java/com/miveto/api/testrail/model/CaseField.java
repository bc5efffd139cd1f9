/*
 * Field subtype for case fields, which TestRailAgent passes when listing cases.
 */
package com.miveto.api.testrail.model;

public class CaseField extends Field {
}
