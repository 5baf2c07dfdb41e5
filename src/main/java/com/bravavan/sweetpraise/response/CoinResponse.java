/*
 * Wraps result, whose ROWS count and DATA list of Coin entries mirror CoinRecordResponse; unlike
 * it, nothing here implements Serializable.
 */
package com.bravavan.sweetpraise.response;

import java.util.List;

public class CoinResponse {

    public Result result;

    public class Result {
        public int ROWS;
        public List<Coin> DATA;
    }

    public class Coin {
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
        /**
         * Coin repeats the ten String fields of CoinRecord and adds these five doubles.
         */
        public double AMOUNT;
        public double INTEGRAL;
        public double FRUITVAL;
        public double HASPICKVAL;
        public double USERFLOWER;
    }
}
