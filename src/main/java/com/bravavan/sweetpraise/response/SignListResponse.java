package com.bravavan.sweetpraise.response;

import java.util.List;

/**
 * 签到
 */
public class SignListResponse {
    public String CONTINUESIGNDAY;
    public String REWORDINTEGRAL;
    public boolean TODAYSIGN;
    public List<SignList> signConfigList;

    public class SignList {
        public String date;
        public boolean isSign;
        public boolean nowdate;
    }
}
