package com.miveto.api.testrail.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A test case with the values of its custom fields, by field name, as text.
 */
public class Case {
    private int id;
    /**
     * Keyed by field name, not system name. TestRail.Cases.list fills it after Jackson reads the
     * id.
     */
    private final Map<String, String> customFields = new HashMap<String, String>();

    public int getId() {
        return id;
    }

    /**
     * Null when the case has no value for the field.
     */
    public String getCustomField(String name) {
        return customFields.get(name);
    }

    public Case setCustomField(String name, String value) {
        customFields.put(name, value);
        return this;
    }
}
