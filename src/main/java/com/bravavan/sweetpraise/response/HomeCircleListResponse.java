/*
 * Serializable holder with every field of HomeCircleListNewResponse plus two nested lists, AVATARS
 * and COMMONTS.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HomeCircleListResponse implements Serializable {

    public String CID;
    public String DID;
    public String UID;
    public String NAME;
    public String AUTHENTICATION;
    public String HEADIMG;
    public String CREATETIME;
    public String CITY;
    public String CONTENT;
    public int COMMENTNUM;
    public String SHARETOTAL;
    public String READTOTAL;
    public String IMG;
    public String TOPIC;
    public String STATE;
    public String ISRECOMMEND;

    public Map<String, String> ATUSER;
    /**
     * Avatars and Commonts are non-static inner classes, so new needs an enclosing
     * HomeCircleListResponse instance.
     */
    public List<Avatars> AVATARS;
    public List<Commonts> COMMONTS;
    public int AGREE;

    public int ISPRAISE;
    public int ISFOCUS;
    public String TAGS;

    public class Avatars {
        public String NAME;
        public String HEADIMG;
        public String UID;
    }

    /**
     * Commonts carries only five String fields, a much shorter shape than the comment entries of
     * GetCommentResponse.
     */
    public class Commonts {
        public String RID;
        public String UID;
        public String NAME;
        public String CREATETIME;
        public String CONTENT;
    }
}
