/*
 * Spring Boot binds properties under the go-task prefix onto these fields through the setters.
 * Kebab-case keys such as go-task.task-group or go-task.fixed-delay map to the camel-case names,
 * and a field without an initializer stays null when its key is absent.
 */
package cn.calbelio.task.config.support;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "go-task")
public class GoTaskProperties {

    private String name;

    private String taskGroup;

    private String username;

    private String password;

    private String host;

    /**
     * Boxed like the other numbers, so an unset go-task.port leaves null rather than 0.
     */
    private Integer port;

    private Integer fixedDelay = 5; // 重连间隔秒数

    /**
     * GoTaskAutoConfigTest checks that this default survives when the key is omitted;
     * GoTaskClientTest sets it to 1 and waits for "retry 1/1".
     */
    private Integer maxRetry = -1; // 最大重连次数，-1 不限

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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getFixedDelay() {
        return fixedDelay;
    }

    public void setFixedDelay(Integer fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    public Integer getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(Integer maxRetry) {
        this.maxRetry = maxRetry;
    }

}
