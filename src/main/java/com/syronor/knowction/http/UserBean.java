package com.syronor.knowction.http;

import com.syronor.knowction.http.bean.EvaluationBean;

import java.io.Serializable;
import java.util.List;

/**
 * A user as the server describes it (profile, login binding and evaluation labels).
 */
public class UserBean implements Serializable {

    public String openId;

    public String type;

    public boolean isBind;

    public String sciences;

    public int level;

    public String nickname;

    public String description;

    public String email;

    public String school;

    public String logo;

    public int issuesCount;

    public int journalsCount;

    public List<EvaluationBean> list;
}
