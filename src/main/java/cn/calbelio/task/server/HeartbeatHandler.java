/*
 * Keeps the connection alive by sending a HEARTBEAT message every 25 seconds on the channel's own
 * event loop, starting 25 seconds after the channel becomes active.
 */
package cn.calbelio.task.server;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.data.MsgData;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class HeartbeatHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(HeartbeatHandler.class);

    private static final int HEARTBEAT_INTERVAL = 25; // 心跳间隔25秒

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        scheduleHeartbeat(ctx);
        // Passing the event on lets handlers later in the pipeline see the activation; without it
        // their channelActive would not run.
        ctx.fireChannelActive();
    }

    private void scheduleHeartbeat(ChannelHandlerContext ctx) {
        // The task runs on the channel's executor, and the isActive check skips writes once the
        // channel has closed.
        ctx.executor().scheduleAtFixedRate(() -> {
            if (ctx.channel().isActive()) {
                ctx.writeAndFlush(MsgData.ofJson(MsgAction.HEARTBEAT, "HEARTBEAT"));
                log.debug("send task server heartbeat");
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
    }

}
