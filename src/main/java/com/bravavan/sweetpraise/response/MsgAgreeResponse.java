/*
 * Serializable holder of String fields only, with no lists or maps. Its time field is named
 * CREATETIME, while MsgAtMeResponse uses CREATEDATE.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class MsgAgreeResponse implements Serializable {

    public String DID;
    public String DUID;
    public String NAME;
    public String DNAME;
    public String AUTHENTICATION;
    public String HEADIMG;
    public String CONTENT;
    public String TYPE;
    public String RNAME;
    public String RUID;
    public String REPALYCONTENT;
    public String IMG;
    public String CREATETIME;
    public String STATE;
}
