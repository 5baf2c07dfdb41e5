/*
 * Serializable holder whose DATA list carries ComentResponse entries, each with its own
 * SUBCOMMONTS list. The nesting stops there, because SubCommonts has no list of its own.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;

public class GetCommentResponse implements Serializable {

    public List<ComentResponse> DATA;

    public class ComentResponse {
        public String RID;
        public String DYNAMIC_ID;
        public String USER_ID;
        public String NAME;
        public String HEADIMG;
        public String CREATETIME;
        public String CONTENT;
        public String AUTHENTICATION;
        /**
         * AGREENUM is an int here but a String in SubCommonts, so code comparing the two must
         * convert one.
         */
        public int AGREENUM;
        public int ISPRAISE;
        public List<SubCommonts> SUBCOMMONTS;

        /**
         * Declared inside the inner class ComentResponse, so new needs a ComentResponse instance.
         */
        public class SubCommonts {
            public String RID;
            public String DYNAMIC_ID;
            public String USER_ID;
            public String NAME;
            public String HEADIMG;
            public String CREATETIME;
            public String CONTENT;
            public String AUTHENTICATION;
            public String AGREENUM;
            public String BYREPLYID;
            public String BYREPLYUSERID;
            public String BYREPLYUSERNAME;
        }
    }
}
