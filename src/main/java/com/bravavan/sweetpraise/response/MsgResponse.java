/*
 * Serializable holder of nine String fields; even ISREAD and TOPOSITION are text, not boolean or
 * int.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class MsgResponse implements Serializable {
    public String MESSAGE_ID;
    public String UID;
    public String BID;
    public String CONTENT;
    public String TYPE;
    public String TOPOSITION;
    public String ISREAD;
    public String RELEASEDATE;
    public String TITLE;
}
