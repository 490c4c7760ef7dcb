/*
 * Base for action handlers: a subclass names its MsgAction, and support() compares that code with
 * a message's action so MsgHandlerFactory can pick it.
 */
package cn.calbelio.task.task;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.data.MsgData;

import io.netty.channel.ChannelHandlerContext;

public abstract class MsgHandler {

    protected abstract MsgAction action();

    public Boolean support(Integer action) {
        return action().getAction().equals(action);
    }

    public abstract void handler(ChannelHandlerContext ctx, MsgData msgData);

}
