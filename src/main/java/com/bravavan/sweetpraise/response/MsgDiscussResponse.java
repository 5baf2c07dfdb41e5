/*
 * Serializable holder of String fields only.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class MsgDiscussResponse implements Serializable {
    /**
     * AUTHENTICATION2, NAME2 and HEADIMG2 form a second, separately filled set beside
     * AUTHENTICATION, NAME and HEADIMG.
     */
    public String AUTHENTICATION2;

    public String AUTHENTICATION;
    public String RID;
    public String NAME;
    public String HEADIMG;
    public String CONTENT;
    public String REPLAYCONTENT;
    public String DYNAMICCONTENT;
    public String DYNAMICIMG;
    public String TYPE;
    public String NAME2;
    public String HEADIMG2;

    public String UID;
    public String DID;
    public String BID;
    public String BUID;
    public String BTIME;
}
