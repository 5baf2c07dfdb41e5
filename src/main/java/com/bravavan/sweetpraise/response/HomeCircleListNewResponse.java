/*
 * Serializable holder with the same fields and types as HomeCircleListResponse, minus its AVATARS
 * and COMMONTS lists.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.Map;

public class HomeCircleListNewResponse implements Serializable {

    public String CID;
    public String DID;
    public String UID;
    public String NAME;
    public String AUTHENTICATION;
    public String HEADIMG;

    public String CREATETIME;
    public String CONTENT;
    public String SHARETOTAL;
    public String READTOTAL;
    public String IMG;

    public String TOPIC;
    public String STATE;
    public String ISRECOMMEND;

    /**
     * AGREE, COMMENTNUM, ISPRAISE and ISFOCUS are the only int fields; SHARETOTAL and READTOTAL
     * stay Strings.
     */
    public int AGREE;
    public int COMMENTNUM;
    public int ISPRAISE;
    public int ISFOCUS;

    public String CITY;
    public String TAGS;

    /**
     * ATUSER is a String-to-String map, not a list.
     */
    public Map<String, String> ATUSER;
}
