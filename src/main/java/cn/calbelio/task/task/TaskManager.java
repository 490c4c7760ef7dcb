/*
 * At startup, indexes the beans annotated with TaskListener by task group. For each TaskData it
 * then runs every Task method in that group whose name matches, each one on the goTaskExecutor
 * scheduler. Every run ends by writing a TASK_RESP message with the task id, the history id and a
 * status back through the channel context of the TASK message, whether the method returned or
 * threw.
 */
package cn.calbelio.task.task;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.data.MsgData;
import cn.calbelio.task.data.TaskData;
import cn.calbelio.task.data.TaskRespData;

import com.alibaba.fastjson.JSON;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.ObjectUtils;

public class TaskManager implements InitializingBean, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

    /**
     * Maps a group name to the listener beans in that group; it is filled once in
     * afterPropertiesSet.
     */
    private final Map<String, Set<Object>> taskMap = new ConcurrentHashMap<>();

    private ApplicationContext applicationContext;

    private final ThreadPoolTaskScheduler goTaskExecutor;

    public TaskManager(ThreadPoolTaskScheduler goTaskExecutor) {
        this.goTaskExecutor = goTaskExecutor;
    }

    @Override
    public void afterPropertiesSet() {
        final Map<String, Object> beanMap = applicationContext.getBeansWithAnnotation(TaskListener.class);
        if (ObjectUtils.isEmpty(beanMap)) {
            return;
        }
        beanMap.forEach((beanName, bean) -> {
            final TaskListener taskListener = bean.getClass().getAnnotation(TaskListener.class);
            // Beans that share a group are collected into one set; for example, two beans with
            // taskGroup "order" both end up under the key "order".
            final Set<Object> objects = taskMap.get(taskListener.taskGroup());
            if (ObjectUtils.isEmpty(objects)) {
                final Set<Object> set = new HashSet<>();
                set.add(bean);
                taskMap.put(taskListener.taskGroup(), set);
            } else {
                objects.add(bean);
            }
        });
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void execute(TaskData data, ChannelHandlerContext ctx) {
        final Set<Object> objects = taskMap.get(data.getTaskGroup());
        // Unknown groups are ignored, and the server receives no response for them.
        if (ObjectUtils.isEmpty(objects)) {
            return;
        }
        for (Object bean : objects) {
            // getDeclaredMethods covers only the methods declared on the bean's own class, not
            // inherited ones; if several methods or beans match the same name, each of them is
            // launched.
            for (final Method method : bean.getClass().getDeclaredMethods()) {
                final Task task = method.getDeclaredAnnotation(Task.class);
                if (!Objects.isNull(task) && task.taskName().equals(data.getTaskName())) {
                    // Each match is submitted separately, so the caller returns at once and every
                    // matching method sends its own response.
                    goTaskExecutor.submit(() -> {
                        final TaskRespData respData = new TaskRespData();
                        respData.setTaskId(data.getTaskId());
                        respData.setTaskHisId(data.getTaskHisId());
                        try {
                            // Methods that have a TaskParam parameter are invoked with the
                            // TaskData as their single argument; all others are invoked with no
                            // arguments.
                            if (checkTaskParam(method)) {
                                method.invoke(bean, data);
                            } else {
                                method.invoke(bean);
                            }
                            // Status 1 marks a normal return and status 2 any exception, including
                            // reflection failures such as a wrong parameter count.
                            respData.setStatus(1);
                        } catch (Exception e) {
                            respData.setStatus(2);
                            log.error("task exec error:{}", e.getMessage(), e);
                        } finally {
                            // Sent in finally so the server hears back even when the method fails.
                            ctx.writeAndFlush(MsgData.ofJson(MsgAction.TASK_RESP, JSON.toJSONString(respData)));
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true when any parameter carries TaskParam; the parameter's position and type are not
     * checked.
     */
    private boolean checkTaskParam(final Method method) {
        for (final Parameter parameter : method.getParameters()) {
            if (parameter.isAnnotationPresent(TaskParam.class)) {
                return true;
            }
        }
        return false;
    }

}
