/*
 * Payload of a TASK message naming which task of which group to run, plus the run's ids. For the
 * line "demo report 1 11" the server sets group demo, name report, taskId 1 and taskHisId 11, and
 * the reply echoes both ids.
 */
package cn.calbelio.task.data;

public class TaskData {

    private String taskGroup;

    private String taskName;

    private Long taskId;

    private Long taskHisId;

    public String getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskHisId() {
        return taskHisId;
    }

    public void setTaskHisId(Long taskHisId) {
        this.taskHisId = taskHisId;
    }

}
