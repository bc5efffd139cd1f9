/*
 * Holds next and prev strings as public fields, without accessors.
 */
package com.miveto.api.testrail.model;

public class Links {
    public String next;
    public String prev;
}
