/*
 * Sets up each connection's Netty pipeline: inbound bytes are split at line ends and decoded as
 * UTF-8 for the heartbeat and client handlers, while outbound strings get a Unix newline and UTF-8
 * encoding.
 */
package cn.calbelio.task.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;
import io.netty.handler.codec.string.StringDecoder;

import java.nio.charset.StandardCharsets;

public class TaskChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * A longer line without a terminator is discarded with a TooLongFrameException rather than
     * buffered without bound.
     */
    private static final int MAX_LINE_LENGTH = 65536;

    private final HeartbeatHandler heartbeatHandler;

    private final ClientHandler clientHandler;

    public TaskChannelInitializer(HeartbeatHandler heartbeatHandler, ClientHandler clientHandler) {
        this.heartbeatHandler = heartbeatHandler;
        this.clientHandler = clientHandler;
    }

    // 每行一条 UTF-8 JSON 消息，编码器在两个处理器之前
    @Override
    protected void initChannel(SocketChannel ch) {
        // Outbound writes travel from a handler toward the head, so only encoders placed before
        // the handlers see them.
        ch.pipeline()
                .addLast(new LineBasedFrameDecoder(MAX_LINE_LENGTH))
                .addLast(new StringDecoder(StandardCharsets.UTF_8))
                .addLast(new LineEncoder(LineSeparator.UNIX, StandardCharsets.UTF_8))
                .addLast(heartbeatHandler)
                .addLast(clientHandler);
    }

}
