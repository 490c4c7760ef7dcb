/*
 * Message types exchanged with the task server; each pairs the integer code compared against a
 * received MsgData action with a readable label.
 */
package cn.calbelio.task.common;

public enum MsgAction {

    HEARTBEAT(0, "心跳"),

    CONN(1, "初始化连接"),

    TASK(2, "任务"),

    TASK_RESP(3, "任务响应"),

    AUTH_FAIL(4, "认证失败"),
    ;

    private final Integer action;

    private final String name;

    public Integer getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    MsgAction(final Integer action, final String name) {
        this.action = action;
        this.name = name;
    }

}
