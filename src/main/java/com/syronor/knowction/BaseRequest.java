/*
 * Base for requests kept in a Bundle: subclasses supply the command type and argument check, while
 * this class carries transaction and openId.
 */
package com.syronor.knowction;

import android.os.Bundle;

/*
 * 请求的基类
 *
 */
public abstract class BaseRequest
{
    public String openId;
    public String transaction;

    /**
     * 获取请求的类型
     * @return 请求的类型
     */
    public abstract int getType();

    /**
     * 校验请求的参数
     *
     * @return 校验结果
     */
    public abstract boolean checkArgs();

    public void readFromBundle(Bundle bundle)
    {
        transaction = Util.getString(bundle, "_wxapi_basereq_transaction");
        openId = Util.getString(bundle, "_wxapi_basereq_openid");
    }

    public void writeToBundle(Bundle bundle)
    {
        // The type is written here, but readFromBundle does not read it back.
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
        bundle.putString("_wxapi_basereq_openid", openId);
    }
}
