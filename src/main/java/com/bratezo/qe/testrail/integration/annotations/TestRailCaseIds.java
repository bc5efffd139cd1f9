/*
 * Runtime method annotation listing the case ids under which collectResult records a TestNG
 * method's outcome.
 */
package com.bratezo.qe.testrail.integration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TestRailCaseIds {
    int[] value();
}
