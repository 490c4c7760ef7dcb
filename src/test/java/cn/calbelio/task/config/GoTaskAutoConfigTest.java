/*
 * Checks the auto-configuration in a Spring Boot app with no web server and no beans of its own.
 * With settings given, the properties bind and NettyClient and TaskManager beans exist; with
 * go-task.enabled=false, neither NettyClient nor GoTaskProperties is registered.
 */
package cn.calbelio.task.config;

import cn.calbelio.task.config.support.GoTaskProperties;
import cn.calbelio.task.server.NettyClient;
import cn.calbelio.task.task.TaskManager;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.TestSocketUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GoTaskAutoConfigTest {

    @Test
    void registrationStartsClientWithBoundSettings() {
        // Only bound into the properties; no server is started on this port.
        final int port = TestSocketUtils.findAvailableTcpPort();
        try (ConfigurableApplicationContext context = run("--go-task.host=localhost", "--go-task.port=" + port,
                "--go-task.name=app", "--go-task.task-group=billing", "--go-task.fixed-delay=7")) {
            final GoTaskProperties properties = context.getBean(GoTaskProperties.class);
            assertEquals(port, properties.getPort());
            assertEquals("app", properties.getName());
            assertEquals("billing", properties.getTaskGroup());
            assertEquals(7, properties.getFixedDelay());
            // max-retry is not passed, so the field's -1 default remains.
            assertEquals(-1, properties.getMaxRetry());
            // getBean throws when no such bean exists, so these calls act as assertions.
            context.getBean(NettyClient.class);
            context.getBean(TaskManager.class);
        }
    }

    @Test
    void disabledHoldsNoClientBeans() {
        try (ConfigurableApplicationContext context = run("--go-task.enabled=false")) {
            assertTrue(context.getBeansOfType(NettyClient.class).isEmpty());
            assertTrue(context.getBeansOfType(GoTaskProperties.class).isEmpty());
        }
    }

    private static ConfigurableApplicationContext run(String... args) {
        // WebApplicationType.NONE keeps a web server from starting even if one is on the
        // classpath.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(args);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {

    }

}
