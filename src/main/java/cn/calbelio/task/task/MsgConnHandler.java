/*
 * Handles incoming messages with the CONN action by logging a successful connection; the message
 * content is not read.
 */
package cn.calbelio.task.task;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.data.MsgData;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgConnHandler extends MsgHandler {

    private static final Logger log = LoggerFactory.getLogger(MsgConnHandler.class);

    @Override
    protected MsgAction action() {
        return MsgAction.CONN;
    }

    @Override
    public void handler(ChannelHandlerContext ctx, MsgData msgData) {
        log.info("conn task server success");
    }

}
