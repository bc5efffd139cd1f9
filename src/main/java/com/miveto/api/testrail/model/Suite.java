/*
 * A suite's id and name, as read from the server.
 */
package com.miveto.api.testrail.model;

public class Suite {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
