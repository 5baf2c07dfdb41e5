/*
 * Serializable wrapper whose result holds a ROWS count and a DATA list of CoinRecord entries made
 * only of String fields.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;

public class CoinRecordResponse implements Serializable {

    public Result result;

    /**
     * Result and CoinRecord are non-static inner classes, so new needs an enclosing instance.
     */
    public class Result {
        public int ROWS;
        public List<CoinRecord> DATA;
    }

    public class CoinRecord {
        public String USER_CURRENCY_ID;
        public String SCRID;
        public String VALUE;
        public String TYPE;
        public String USEINTEGRAL;
        public String SHOWTIME;
        public String ISHOW;
        public String CONTENT;
        public String SOURCE;
        public String CREATEDATE;
    }
}
