/*
 * Wraps a LIST of DownLineList entries, each holding five String fields.
 */
package com.bravavan.sweetpraise.response;

import java.util.List;

public class DownLineResponse {

    public List<DownLineList> LIST;

    public class DownLineList {
        public String UID;
        public String HEADIMG;
        public String NAME;
        public String INTRODUCE;
        public String USERNAME;
    }
}
