/*
 * Holds the response for choosing cards from the card package, which reads the selected card list
 * on top of the base response fields.
 */
package com.syronor.knowction;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

/*
 * 从微信卡包选择卡券接口
 *
 */
public class ChooseCardMessages {
    /*
     * 从微信卡包选择卡券返回消息
     *
     */
    public static class ChooseCardResponse extends BaseResponse {
        public String cardItemList; //选中的卡券信息

        public ChooseCardResponse() {
        }

        public ChooseCardResponse(Bundle bundle) {
            readFromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_CHOOSE_CARD_FROM_EX_CARD_PACKAGE;
        }

        @Override
        public void readFromBundle(Bundle bundle) {
            super.readFromBundle(bundle);
            String cardItemList = bundle.getString("_wxapi_choose_card_from_wx_card_list");
            // A null or empty list is not stored, so cardItemList keeps its prior value, null for
            // a new object, and only a warning is logged.
            if (cardItemList != null && cardItemList.length() > 0) {
                this.cardItemList = cardItemList;
            } else {
                Logger.warn("MicroMsg.ChooseCardFromWXCardPackage", "cardItemList is empty!");
            }
        }
    }
}
