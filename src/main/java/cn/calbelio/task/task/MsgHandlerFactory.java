/*
 * Collects all MsgHandler beans from the Spring context during initialization. For a given action
 * code it returns the first handler whose support() matches, or null when none does. Spring sets
 * the context before calling afterPropertiesSet, and the collection step depends on that order.
 */
package cn.calbelio.task.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ObjectUtils;

public class MsgHandlerFactory implements InitializingBean, ApplicationContextAware {

    private ApplicationContext applicationContext;

    private final List<MsgHandler> handlerList = new ArrayList<>();

    @Override
    public void afterPropertiesSet() {
        final Map<String, MsgHandler> beans = applicationContext.getBeansOfType(MsgHandler.class);
        if (ObjectUtils.isEmpty(beans)) {
            return;
        }
        handlerList.addAll(beans.values());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public MsgHandler getHandler(Integer action) {
        // A linear scan in the order of the bean map; if two handlers claim the same action, the
        // earlier one wins.
        for (MsgHandler handler : handlerList) {
            if (handler.support(action)) {
                return handler;
            }
        }
        return null;
    }

}
