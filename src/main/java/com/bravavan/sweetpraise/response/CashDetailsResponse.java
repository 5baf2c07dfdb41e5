/*
 * Wraps a LIST of CashDetails entries.
 */
package com.bravavan.sweetpraise.response;

import java.util.List;

public class CashDetailsResponse {

    public List<CashDetails> LIST;

    public class CashDetails {
        public String UID;
        public String ID;
        public String IDCARD;
        public String NAME;
        public String WECHATID;
        public String SENDDATE;
        public String AMOUNT;
        public String CREATETIME;
        /**
         * STATE is the only int field; every other field of CashDetails is a String.
         */
        public int STATE;
    }
}
