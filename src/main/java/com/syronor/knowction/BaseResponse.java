/*
 * Base for responses read from a Bundle, holding error code, error text, transaction and openId;
 * subclasses give the type and may read more keys.
 */
package com.syronor.knowction;

import android.os.Bundle;

/*
 * 响应的基类
 *
 */
public abstract class BaseResponse
{
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    /**
     * 获取响应的类型
     * @return 响应的类型
     */
    public abstract int getType();

    public void readFromBundle(Bundle bundle)
    {
        // Bundle.getInt gives 0 when the key is absent.
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
        openId = bundle.getString("_wxapi_baseresp_openId");
    }
}
