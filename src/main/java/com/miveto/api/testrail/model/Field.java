package com.miveto.api.testrail.model;

/**
 * A custom field: its name (e.g. "automated") and the system name its values are sent under
 * (e.g. "custom_automated").
 */
public class Field {
    /**
     * Jackson reads these from name and system_name.
     */
    private String name;
    private String systemName;

    public String getName() {
        return name;
    }

    public String getSystemName() {
        return systemName;
    }
}
