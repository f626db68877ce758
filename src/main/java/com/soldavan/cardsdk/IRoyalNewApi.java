package com.soldavan.cardsdk;

import com.soldavan.cardsdk.bean.CardBean;

/**
 * The host app's own load service, used by card loads in place of the issuer server when set.
 */
public interface IRoyalNewApi {

    /** {"code","errmsg","data":{"syswasteid","mac2","store_time"}} */
    String etcLoadRequest(CardBean cardBean) throws MyException;

    /** {"code","errmsg"} */
    String etcLoadConfirm(int resultCode, CardBean cardBean) throws MyException;
}
