/*
 * Reply to a dispatched task, sent as a TASK_RESP message's data with the task's taskId and
 * taskHisId copied back.
 */
package cn.calbelio.task.data;

public class TaskRespData {

    private Long taskId;

    private Long taskHisId;

    /**
     * A task method that throws, such as FailingTasks.fail, is reported as 2.
     */
    private Integer status; // 1 成功，2 失败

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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}
