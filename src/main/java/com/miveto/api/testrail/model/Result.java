/*
 * One case's result, written as case_id, status_id and comment. Fields left null are left out of
 * the request, and each setter returns this so calls can be chained.
 */
package com.miveto.api.testrail.model;

public class Result {
    private Integer caseId;
    private Integer statusId;
    private String comment;

    public Result setCaseId(Integer caseId) {
        this.caseId = caseId;
        return this;
    }

    public Result setStatusId(Integer statusId) {
        this.statusId = statusId;
        return this;
    }

    public Result setComment(String comment) {
        this.comment = comment;
        return this;
    }
}
