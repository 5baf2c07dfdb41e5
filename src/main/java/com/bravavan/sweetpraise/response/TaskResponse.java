package com.bravavan.sweetpraise.response;

/**
 * 任务
 */
public class TaskResponse {

    public static class Task {
        public String CODE;
        public int ISCOMPLETE;
    }
}
