/*
 * Builds a signature as the bytes of an MD5 hex digest over part of the joined inputs.
 */
package com.syronor.knowction;

import org.apache.commons.codec.digest.DigestUtils;

public final class SignatureUtil {
    /**
     * 拼接参数与固定后缀，取其中8个字符做摘要后返回字节。
     */
    public static byte[] generateSign(String appId, int timestamp, String nonceStr) {
        StringBuffer stringBuffer = new StringBuffer();
        if (appId != null) {
            stringBuffer.append(appId);
        }
        // The fixed suffix keeps the text longer than 9 characters, so substring(1, 9) is always
        // in range; a null nonceStr appends "null".
        return DigestUtils.md5Hex(stringBuffer.append(timestamp).append(nonceStr).append("mMcShCsTr").toString().substring(1, 9).getBytes()).getBytes();
    }
}
