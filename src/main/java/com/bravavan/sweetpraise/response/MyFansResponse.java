/*
 * Serializable holder whose result wraps ROWS, TOTAL and a DATA list of Fans. Fans has the fields
 * of MyFocusResponse.Focus except UID.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;

public class MyFansResponse implements Serializable {

    public Result result;

    public class Result {
        public int ROWS;
        public int TOTAL;
        public List<Fans> DATA;
    }

    public class Fans {
        public int TOFOCUS;
        public String INTRODUCE;
        public String NAME;
        public String AUTHENTICATION;
        public String FRIEND_ID;
        public String HEADIMG;
    }
}
