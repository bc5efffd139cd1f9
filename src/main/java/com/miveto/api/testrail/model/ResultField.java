/*
 * Field subtype for result fields, passed along with results to addForCases.
 */
package com.miveto.api.testrail.model;

public class ResultField extends Field {
}
