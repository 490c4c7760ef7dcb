/*
 * Wires the task client into a Spring context when the go-task.enabled property is true or absent.
 * The Netty client is built from the properties and a channel initializer that holds the shared
 * heartbeat and client handlers. The client handler passes each received message to goMsgExecutor
 * and looks up a MsgHandler from the factory, whose handlers include the connection, heartbeat and
 * task handlers declared here. Task messages reach TaskManager, which runs annotated listener
 * methods on the goTaskExecutor scheduler.
 */
package cn.calbelio.task.config;

import cn.calbelio.task.config.support.GoTaskProperties;
import cn.calbelio.task.server.ClientHandler;
import cn.calbelio.task.server.HeartbeatHandler;
import cn.calbelio.task.server.NettyClient;
import cn.calbelio.task.server.TaskChannelInitializer;
import cn.calbelio.task.task.MsgConnHandler;
import cn.calbelio.task.task.MsgHandlerFactory;
import cn.calbelio.task.task.MsgHeartbeatHandler;
import cn.calbelio.task.task.MsgTaskHandler;
import cn.calbelio.task.task.TaskManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableConfigurationProperties(GoTaskProperties.class)
@ConditionalOnProperty(prefix = "go-task", name = "enabled", havingValue = "true", matchIfMissing = true)
public class GoTaskAutoConfig {

    @Bean
    public TaskManager taskManager(ThreadPoolTaskScheduler goTaskExecutor) {
        return new TaskManager(goTaskExecutor);
    }

    @Bean
    public ClientHandler clientHandler(GoTaskProperties properties,
                                       MsgHandlerFactory msgHandlerFactory,
                                       ThreadPoolTaskExecutor goMsgExecutor) {
        return new ClientHandler(properties, msgHandlerFactory, goMsgExecutor);
    }

    @Bean
    public HeartbeatHandler heartbeatHandler() {
        return new HeartbeatHandler();
    }

    @Bean
    public TaskChannelInitializer taskChannelInitializer(HeartbeatHandler heartbeatHandler, ClientHandler clientHandler) {
        return new TaskChannelInitializer(heartbeatHandler, clientHandler);
    }

    @Bean
    public NettyClient nettyClient(GoTaskProperties properties, TaskChannelInitializer taskChannelInitializer) {
        return new NettyClient(properties, taskChannelInitializer);
    }

    /**
     * Pool that decodes and dispatches incoming messages away from the Netty event loop: 5 core
     * threads, growing toward 10 only once the 100-slot queue is full, as ThreadPoolTaskExecutor
     * does; initialize() is called before returning so the pool exists as soon as the bean is
     * handed out.
     */
    @Bean(name = "goMsgExecutor")
    public ThreadPoolTaskExecutor goMsgExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("go-msg-");
        executor.setKeepAliveSeconds(60);
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(60);
        executor.initialize();
        return executor;
    }

    /**
     * Scheduler that runs task methods, at most 10 at once, and on shutdown waits up to 60 seconds
     * for running tasks. It is not initialized here, so it relies on Spring calling
     * afterPropertiesSet on the bean before it is used.
     */
    @Bean(name = "goTaskExecutor")
    public ThreadPoolTaskScheduler goTaskExecutor() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(10);//设置线程池大小
        taskScheduler.setThreadNamePrefix("go-task-");//设置线程名称的前缀
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);//项目关闭时，先处理任务中的定时器。
        taskScheduler.setAwaitTerminationSeconds(60);//seconds等待定时任务60秒超时。
        return taskScheduler;
    }

    /**
     * The factory gathers every MsgHandler bean in its afterPropertiesSet, so the three handler
     * beans below are found along with any handler beans the application defines.
     */
    @Bean
    public MsgHandlerFactory msgHandlerFactory() {
        return new MsgHandlerFactory();
    }

    @Bean
    public MsgConnHandler msgConnHandler() {
        return new MsgConnHandler();
    }

    @Bean
    public MsgHeartbeatHandler msgHeartbeatHandler() {
        return new MsgHeartbeatHandler();
    }

    @Bean
    public MsgTaskHandler msgTaskHandler(TaskManager taskManager) {
        return new MsgTaskHandler(taskManager);
    }

}
