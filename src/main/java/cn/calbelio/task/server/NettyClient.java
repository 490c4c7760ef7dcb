/*
 * Connects to the configured host and port once Spring has created the bean, and reconnects after
 * a failed connect or a closed connection. Each attempt builds a fresh NIO event loop group and
 * bootstrap around the shared channel initializer. A failure or close schedules the next attempt
 * on the current group after fixedDelay seconds, and that scheduled task shuts the old group down
 * before connecting again. stopFlag and retryCount are read and written from both Spring's thread
 * and event loop threads; a maxRetry of -1 means no limit.
 */
package cn.calbelio.task.server;

import cn.calbelio.task.config.support.GoTaskProperties;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class NettyClient implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    /**
     * Replaced on each attempt; volatile so that stop() sees the most recent group.
     */
    private volatile EventLoopGroup group;

    private volatile boolean stopFlag = false; // 终止标志位

    private final AtomicInteger retryCount = new AtomicInteger(0);

    private final GoTaskProperties properties;

    private final TaskChannelInitializer taskChannelInitializer;

    public NettyClient(GoTaskProperties properties, TaskChannelInitializer taskChannelInitializer) {
        this.properties = properties;
        this.taskChannelInitializer = taskChannelInitializer;
    }

    public void start() {
        // Resetting both fields lets a client that was stopped earlier be started again.
        stopFlag = false;
        retryCount.set(0);
        doConnect();
    }

    private void doConnect() {
        if (stopFlag) {
            return;
        }
        group = new NioEventLoopGroup();
        final Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .handler(taskChannelInitializer);
        final ChannelFuture future = bootstrap.connect(properties.getHost(), properties.getPort());
        // The listener fires on the group's event loop, so both the success path and the failure
        // path run there.
        future.addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                onConnectSuccess(f.channel());
            } else {
                onConnectFailure();
            }
        });
    }

    private void onConnectSuccess(Channel channel) {
        // A successful connect clears the count, so maxRetry limits consecutive failures rather
        // than total attempts.
        retryCount.set(0);
        log.info("Connected to server");
        channel.closeFuture().addListener(f -> {
            if (!stopFlag) {
                log.error("Connection closed, trigger reconnect");
                scheduleReconnect();
            }
        });
    }

    private void onConnectFailure() {
        log.error("Connect failed");
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        if (shouldStop()) {
            log.info("Stop reconnecting");
            return;
        }
        // The counter increments inside the log call, so it counts scheduled retries. With
        // fixedDelay 5 and maxRetry 3, failures schedule retries 1, 2 and 3 five seconds apart;
        // the fourth failure sees a count of 3, which is at least 3, and stops.
        log.info("Scheduling reconnect in {}s (retry {}/{})",
                properties.getFixedDelay(),
                retryCount.incrementAndGet(),
                properties.getMaxRetry());
        // The delay runs on the group that is about to be replaced, which is shut down only inside
        // this task so that its timer stays alive until it fires.
        group.schedule(() -> {
            if (!stopFlag) {
                group.shutdownGracefully();
                doConnect();
            }
        }, properties.getFixedDelay(), TimeUnit.SECONDS);
    }

    private boolean shouldStop() {
        return stopFlag ||
                (properties.getMaxRetry() != -1 && retryCount.get() >= properties.getMaxRetry());
    }

    // 手动停止
    public void stop() {
        log.info("Stopping client");
        stopFlag = true;
        // The group is null only before the first connect attempt.
        if (group != null) {
            log.info("Shutting down event loop group");
            group.shutdownGracefully();
        }
    }

    @Override
    public void destroy() {
        stop();
    }

    @Override
    public void afterPropertiesSet() {
        start();
    }

}
