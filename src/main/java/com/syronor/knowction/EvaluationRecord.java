package com.syronor.knowction;

/**
 * One evaluation of an answer, as the server lists it; the users and the issue stay untyped maps.
 */
public class EvaluationRecord {

    private int anonymity;

    private Object toUser;

    private Object fromUser;

    private Long evaluateTime;

    private Object values;

    private Object simpleIssue;

    private String type;

    public int getAnonymity() {
        return anonymity;
    }

    public Object getToUser() {
        return toUser;
    }

    public Object getFromUser() {
        return fromUser;
    }

    public Long getEvaluateTime() {
        return evaluateTime;
    }

    public Object getValues() {
        return values;
    }

    public Object getSimpleIssue() {
        return simpleIssue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
