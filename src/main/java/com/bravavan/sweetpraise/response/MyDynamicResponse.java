/*
 * Serializable holder with ROWS, TOTAL and the DATA list at the top level, not under a result
 * wrapper as in MyFansResponse.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MyDynamicResponse implements Serializable {

    public int ROWS;
    public int TOTAL;
    public List<MyDynamic> DATA;

    public class MyDynamic {
        public String DID;
        public String UID;
        public String NAME;
        public String IMG;
        public String CONTENT;
        public String HEADIMG;
        public int AGREE;
        public int ISPRAISE;

        /**
         * ATUSER is a String-to-String map.
         */
        public Map<String, String> ATUSER;
    }
}
