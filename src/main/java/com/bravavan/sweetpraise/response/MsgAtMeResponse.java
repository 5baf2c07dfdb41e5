/*
 * Serializable holder of mostly String fields, with COMMENTNUM and ISPRAISE as ints.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.Map;

public class MsgAtMeResponse implements Serializable {

    public String DID;
    public String NAME;
    public String UID;
    public String AUTHENTICATION;
    public String HEADIMG;
    public String CONTENT;
    public String IMG;
    public int COMMENTNUM;
    public String DNAME;
    public int ISPRAISE;
    public String RNAME;
    public String REPALYCONTENT;
    public String RUID;
    public String TYPE;
    public String CREATEDATE;
    /**
     * ATUSER is a String-to-String map, the same type as in the home-circle and dynamic holders.
     */
    public Map<String, String> ATUSER;
    public String STATE;
}
