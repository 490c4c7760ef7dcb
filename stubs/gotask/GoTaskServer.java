// Stand-in of the go-task server: signs clients in, answers heartbeats, prints task responses and sends
// each line typed on standard input, "<taskGroup> <taskName> <taskId> <taskHisId>", as a TASK to that group.
package gotask;

import cn.calbelio.task.common.MsgAction;
import cn.calbelio.task.data.ConnData;
import cn.calbelio.task.data.MsgData;
import cn.calbelio.task.data.TaskData;
import cn.calbelio.task.data.TaskRespData;

import com.alibaba.fastjson.JSON;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class GoTaskServer {

    private final String username;

    private final String password;

    private final Map<String, ChannelGroup> groups = new ConcurrentHashMap<>();

    private final EventLoopGroup group = new NioEventLoopGroup();

    public GoTaskServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        final GoTaskServer server = new GoTaskServer(args[1], args[2]);
        final Channel channel = server.start(Integer.parseInt(args[0]));
        System.out.println("go-task server stand-in on port " + args[0]);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                server.dispatch(line);
            }
        }
        channel.closeFuture().sync();
    }

    public Channel start(int port) throws InterruptedException {
        return new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline()
                                .addLast(new LineBasedFrameDecoder(65536))
                                .addLast(new StringDecoder(StandardCharsets.UTF_8))
                                .addLast(new LineEncoder(LineSeparator.UNIX, StandardCharsets.UTF_8))
                                .addLast(new SimpleChannelInboundHandler<String>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
                                        receive(ctx.channel(), JSON.parseObject(msg, MsgData.class));
                                    }
                                });
                    }
                })
                .bind(port).sync().channel();
    }

    private void receive(Channel channel, MsgData msg) {
        if (MsgAction.CONN.getAction().equals(msg.getAction())) {
            final ConnData conn = JSON.parseObject(msg.getData(), ConnData.class);
            if (username.equals(conn.getUsername()) && password.equals(conn.getPassword())) {
                groups.computeIfAbsent(conn.getTaskGroup(), g -> new DefaultChannelGroup(GlobalEventExecutor.INSTANCE))
                        .add(channel);
                System.out.println("CONN " + conn.getName() + " signed in to " + conn.getTaskGroup());
                channel.writeAndFlush(MsgData.ofJson(MsgAction.CONN, "signed in"));
            } else {
                System.out.println("AUTH_FAIL " + conn.getName());
                channel.writeAndFlush(MsgData.ofJson(MsgAction.AUTH_FAIL, "wrong username or password"));
            }
        } else if (MsgAction.HEARTBEAT.getAction().equals(msg.getAction())) {
            channel.writeAndFlush(MsgData.ofJson(MsgAction.HEARTBEAT, "HEARTBEAT"));
        } else if (MsgAction.TASK_RESP.getAction().equals(msg.getAction())) {
            final TaskRespData resp = JSON.parseObject(msg.getData(), TaskRespData.class);
            System.out.println("TASK_RESP taskId=" + resp.getTaskId() + " taskHisId=" + resp.getTaskHisId()
                    + " status=" + resp.getStatus());
        }
    }

    // 把 "<taskGroup> <taskName> <taskId> <taskHisId>" 发给该组的全部已登录连接
    public int dispatch(String line) {
        final String[] parts = line.trim().split("\\s+");
        if (parts.length != 4) {
            System.out.println("type: <taskGroup> <taskName> <taskId> <taskHisId>");
            return 0;
        }
        final TaskData task = new TaskData();
        task.setTaskGroup(parts[0]);
        task.setTaskName(parts[1]);
        task.setTaskId(Long.parseLong(parts[2]));
        task.setTaskHisId(Long.parseLong(parts[3]));
        final ChannelGroup channels = groups.getOrDefault(parts[0], new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
        channels.writeAndFlush(MsgData.ofJson(MsgAction.TASK, JSON.toJSONString(task)));
        System.out.println("TASK " + parts[1] + " sent to " + channels.size() + " client(s)");
        return channels.size();
    }

    public void stop() {
        group.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
    }

}
