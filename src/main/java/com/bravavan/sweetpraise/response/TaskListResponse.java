package com.bravavan.sweetpraise.response;

/**
 * 任务列表的一行（点击时按 TaskResponse.Task 读取）
 */
public class TaskListResponse extends TaskResponse.Task {
    public String SYS_TASK_ID;
    public String USER_SYS_TASK_ID;
    public String TITLE;
    public String CONTENT;
    public int CSTATE;
    public int SENDTYPE;
}
