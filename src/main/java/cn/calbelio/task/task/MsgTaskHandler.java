/*
 * Turns a TASK message into work: its data field is parsed as TaskData JSON and passed, with the
 * channel context, to TaskManager, which runs the matching listener methods and replies on that
 * context.
 */
package cn.calbelio.task.task;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.data.MsgData;
import cn.calbelio.task.data.TaskData;

import com.alibaba.fastjson.JSON;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgTaskHandler extends MsgHandler {

    private static final Logger log = LoggerFactory.getLogger(MsgTaskHandler.class);

    private final TaskManager taskManager;

    public MsgTaskHandler(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    protected MsgAction action() {
        return MsgAction.TASK;
    }

    @Override
    public void handler(ChannelHandlerContext ctx, MsgData msgData) {
        final TaskData taskData = JSON.parseObject(msgData.getData(), TaskData.class);
        taskManager.execute(taskData, ctx);
    }

}
