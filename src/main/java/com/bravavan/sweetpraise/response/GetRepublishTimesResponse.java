/*
 * Holds a boolean and three Strings; publishTimes and totalTimes are text, not numbers.
 */
package com.bravavan.sweetpraise.response;

public class GetRepublishTimesResponse {
    public boolean isPublish;
    public String msg;
    public String publishTimes;
    public String totalTimes;
}
