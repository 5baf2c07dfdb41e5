package com.bravavan.sweetpraise.response;

import java.util.List;

/**
 * 话题
 */
public class TopicResponse {
    public List<String> DATA;
}
