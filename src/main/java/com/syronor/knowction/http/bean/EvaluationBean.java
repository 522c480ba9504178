package com.syronor.knowction.http.bean;

import java.io.Serializable;

/**
 * An evaluation label: its key, its text and how often it was given.
 */
public class EvaluationBean implements Serializable {

    public String key;

    public String value;

    public int evaluate;
}
