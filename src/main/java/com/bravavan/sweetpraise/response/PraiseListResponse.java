/*
 * Serializable holder with TOTAL, ROWS and DATA at the top level.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;

public class PraiseListResponse implements Serializable {

    public int TOTAL;
    public int ROWS;
    public List<ListResponse> DATA;

    public class ListResponse {
        public String USER_ID;
        public String NAME;
        public String HEADIMG;
        public String AUTHENTICATION;
        public String INTRODUCE;
        public String CREATETIME;

        /**
         * MEFOCUS and FOCUSME are ints, while every other ListResponse field is a String.
         */
        public int MEFOCUS;
        public int FOCUSME;
    }
}
