package com.bravavan.sweetpraise.response;

import java.util.List;

/**
 * 搜索结果：用户和动态
 */
public class SearchResultResponse {
    public List<SearchUser> USERS;
    public List<SearchCircle> DYNAMICS;

    public class SearchUser {
        public String USER_ID;
        public String HEADIMG;
        public String NAME;
        public String SEX;
        public String COUNTRY;
        public int ISFOCUS;
    }

    public class SearchCircle {
        public String DID;
        public String NAME;
        public String IMG;
        public String CONTENT;
        public String HEADIMG;
        public int AGREE;
        public int ISPRAISE;
    }
}
