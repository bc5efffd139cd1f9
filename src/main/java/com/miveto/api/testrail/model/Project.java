/*
 * Holds only the project id, read from the server's answer.
 */
package com.miveto.api.testrail.model;

public class Project {
    private int id;

    public int getId() {
        return id;
    }
}
