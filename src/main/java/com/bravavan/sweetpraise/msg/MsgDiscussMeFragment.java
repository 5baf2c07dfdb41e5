package com.bravavan.sweetpraise.msg;

/**
 * "我发出的" comment tab: the all-comments tab with TYPE "3".
 */
public class MsgDiscussMeFragment extends MsgDiscussAllFragment {

    public MsgDiscussMeFragment() {
        type = "3";
    }
}
