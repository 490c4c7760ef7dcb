/*
 * Netty inbound handler for the text protocol spoken with the task server. When the channel
 * becomes active it sends a CONN message carrying the configured name, task group and credentials.
 * Each received string is parsed as MsgData on goMsgExecutor and routed to the MsgHandler whose
 * action code matches. It is marked sharable, so the single Spring bean may be added to more than
 * one pipeline.
 */
package cn.calbelio.task.server;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.config.support.GoTaskProperties;
import cn.calbelio.task.data.ConnData;
import cn.calbelio.task.data.MsgData;
import cn.calbelio.task.task.MsgHandler;
import cn.calbelio.task.task.MsgHandlerFactory;

import com.alibaba.fastjson.JSON;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@ChannelHandler.Sharable
public class ClientHandler extends SimpleChannelInboundHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(ClientHandler.class);

    private final GoTaskProperties properties;

    private final ThreadPoolTaskExecutor goMsgExecutor;

    private final MsgHandlerFactory msgHandlerFactory;

    public ClientHandler(GoTaskProperties properties,
                         MsgHandlerFactory msgHandlerFactory,
                         ThreadPoolTaskExecutor goMsgExecutor) {
        this.properties = properties;
        this.msgHandlerFactory = msgHandlerFactory;
        this.goMsgExecutor = goMsgExecutor;
    }

    // 连接建立时发送消息
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ConnData connData = new ConnData();
        connData.setName(properties.getName());
        connData.setTaskGroup(properties.getTaskGroup());
        connData.setUsername(properties.getUsername());
        connData.setPassword(properties.getPassword());
        ctx.writeAndFlush(MsgData.ofJson(MsgAction.CONN, JSON.toJSONString(connData)));
        log.info("conn task server name:{}, taskGroup:{}", connData.getName(), connData.getTaskGroup());
    }

    // 接收服务端响应
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
        // Parsing and handling run on the pool, so a slow handler does not block the event loop;
        // ctx is captured and written from pool threads, and Netty hands those writes back to the
        // channel's own loop.
        goMsgExecutor.execute(() -> {
            log.info("Received response from server: {}", msg);
            final MsgData msgData = JSON.parseObject(msg, MsgData.class);
            // An auth failure is only logged; the connection stays open and no handler runs.
            if (MsgAction.AUTH_FAIL.getAction().equals(msgData.getAction())) {
                log.error("task server conn error:{}", msgData.getData());
                return;
            }
            MsgHandler handler = msgHandlerFactory.getHandler(msgData.getAction());
            // Actions with no registered handler, such as TASK_RESP with the built-in handlers,
            // are dropped silently.
            if (Objects.isNull(handler)) {
                return;
            }
            handler.handler(ctx, msgData);
        });
    }

    // 异常处理
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing the channel completes its close future, which NettyClient listens on to schedule
        // a reconnect unless it has been stopped.
        log.info("Client error: {}", cause.getMessage());
        ctx.close();
    }

}
