/*
 * Sign-in payload sent as the data of a CONN message. GoTaskServer accepts it only when username
 * and password both equal its own, files the channel under taskGroup, and uses name only in its
 * log lines.
 */
package cn.calbelio.task.data;

public class ConnData {

    private String name;

    private String taskGroup;

    private String username;

    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
