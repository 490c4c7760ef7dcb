/*
 * End-to-end tests that boot ExampleApplication plus FailingTasks against a GoTaskServer on a free
 * local port and assert on the captured output of both sides. Each test gets a fresh server that
 * is stopped afterwards, and run appends that server's port to every context's arguments.
 * Awaitility polls because sign-in, heartbeats and replies arrive asynchronously.
 */
package cn.calbelio.task;

import cn.calbelio.task.example.ExampleApplication;
import cn.calbelio.task.task.Task;
import cn.calbelio.task.task.TaskListener;

import gotask.GoTaskServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OutputCaptureExtension.class)
class GoTaskClientTest {

    private GoTaskServer server;

    private int port;

    @BeforeEach
    void startServer() throws InterruptedException {
        server = new GoTaskServer("admin", "secret");
        // Port 0 lets the system choose a free port; the bound one is read back for run and
        // restartServer.
        port = ((InetSocketAddress) server.start(0).localAddress()).getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void signsInWithItsSettingsAndIsRefusedWithAWrongPassword(CapturedOutput output) {
        try (ConfigurableApplicationContext context = run("--go-task.name=signed")) {
            awaitOut(output, "CONN signed signed in to demo");
            awaitOut(output, "conn task server success");
        }
        try (ConfigurableApplicationContext context = run("--go-task.password=wrong")) {
            awaitOut(output, "task server conn error:wrong username or password");
            // The refused client never joins a group, and the first context is already closed, so
            // demo is expected to hold no channels.
            assertEquals(0, server.dispatch("demo hello 1 11"));
        }
    }

    @Test
    void heartbeatIsAnswered(CapturedOutput output) {
        try (ConfigurableApplicationContext context = run()) {
            // Waits up to 40 seconds instead of Awaitility's default 10, since the heartbeat reply
            // comes on the client's own schedule.
            await().atMost(Duration.ofSeconds(40)).until(() -> output.getOut().contains("heartbeat is ok"));
        }
    }

    @Test
    void runsDispatchedTasksAndAnswersTheirStatus(CapturedOutput output) {
        try (ConfigurableApplicationContext context = run()) {
            awaitOut(output, "conn task server success");
            // dispatch returns how many signed-in channels demo holds, so 1 shows this client
            // registered.
            assertEquals(1, server.dispatch("demo report 1 11"));
            awaitOut(output, "TASK_RESP taskId=1 taskHisId=11 status=1");
            assertTrue(output.getOut().contains("ran task report, taskId:1, taskHisId:11"));
            server.dispatch("demo fail 2 22");
            awaitOut(output, "TASK_RESP taskId=2 taskHisId=22 status=2");
            // No demo method is named missing, so taskId 3 gets no reply. Waiting for taskId 4
            // first gives any reply to 3 time to appear, and the trailing space keeps the check
            // from matching a longer id.
            server.dispatch("demo missing 3 33");
            server.dispatch("demo hello 4 44");
            awaitOut(output, "TASK_RESP taskId=4 taskHisId=44 status=1");
            assertFalse(output.getOut().contains("taskId=3 "));
        }
    }

    @Test
    void reconnectsUntilTheServerIsUpAndAfterTheLinkDropsThenStopsOnShutdown(CapturedOutput output)
            throws InterruptedException {
        server.stop();
        try (ConfigurableApplicationContext context = run("--go-task.max-retry=1")) {
            awaitOut(output, "retry 1/1");
            restartServer();
            await().until(() -> StringUtils.countOccurrencesOf(output.getOut(), "conn task server success") == 1);
            server.stop();
            awaitOut(output, "Connection closed, trigger reconnect");
            restartServer();
            await().until(() -> StringUtils.countOccurrencesOf(output.getOut(), "conn task server success") == 2);
        }
        // After the context closes, the client must not reconnect, so demo's channel count is
        // expected to fall to 0.
        await().until(() -> server.dispatch("demo hello 1 11") == 0);
    }

    /**
     * A new instance is needed because stop shuts its event loop group down for good; the new
     * server rebinds the port the client is set to.
     */
    private void restartServer() throws InterruptedException {
        server = new GoTaskServer("admin", "secret");
        server.start(port);
    }

    private ConfigurableApplicationContext run(String... args) {
        // With args ("--go-task.max-retry=1") this yields ("--go-task.max-retry=1",
        // "--go-task.port=" plus the server's port).
        final String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = "--go-task.port=" + port;
        return new SpringApplicationBuilder(ExampleApplication.class, FailingTasks.class).run(all);
    }

    private static void awaitOut(CapturedOutput output, String text) {
        await().until(() -> output.getOut().contains(text));
    }

    @TaskListener(taskGroup = "demo")
    public static class FailingTasks {

        @Task(taskName = "fail")
        public void fail() {
            throw new IllegalStateException("task failed");
        }

    }

}
