/*
 * Serializable holder whose result wraps ROWS, TOTAL and a DATA list of Focus. AtPageActivity
 * reads result.DATA inside a try and stops there when either value is null.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;

public class MyFocusResponse implements Serializable {

    public Result result;

    public class Result {
        public int ROWS;
        public int TOTAL;
        public List<Focus> DATA;
    }

    public class Focus {
        public int TOFOCUS;
        public String INTRODUCE;
        public String NAME;
        public String AUTHENTICATION;
        public String FRIEND_ID;
        public String UID;
        public String HEADIMG;
    }
}
