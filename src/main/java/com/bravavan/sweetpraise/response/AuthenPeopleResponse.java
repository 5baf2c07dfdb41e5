/*
 * Serializable holder of public String fields only; even the fields whose names end in DATE are
 * kept as text and not parsed here.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class AuthenPeopleResponse implements Serializable {

    public String USER_IDENTIFY_ID;
    public String TYPE;
    public String NAME;
    public String IDCARD;
    public String PHOTO;
    public String PHOTO2;
    public String CREATEDATE;
    public String ISIDENTIFY;
    public String IDENTIFYDATE;
    public String AUTOURL;
    public String TRADEMARKURL;
    public String STATE;
}
