package com.miveto.api.testrail.model;

import java.util.List;

/**
 * A test run; a field left null is not sent, so TestRail keeps or defaults it.
 */
public class Run {
    /**
     * The fields are boxed so that an unset one stays null and is left out. An int would send 0,
     * so an update giving only caseIds would then also overwrite other fields.
     */
    private Integer id;
    private Integer suiteId;
    private String name;
    private Boolean includeAll;
    private List<Integer> caseIds;

    public Integer getId() {
        return id;
    }

    public Run setSuiteId(Integer suiteId) {
        this.suiteId = suiteId;
        return this;
    }

    public Run setName(String name) {
        this.name = name;
        return this;
    }

    public Run setIncludeAll(Boolean includeAll) {
        this.includeAll = includeAll;
        return this;
    }

    public Run setCaseIds(List<Integer> caseIds) {
        this.caseIds = caseIds;
        return this;
    }
}
