/*
 * Sample Spring Boot app declaring two tasks in group demo: hello takes no arguments, while report
 * receives the dispatched TaskData through @TaskParam and logs its ids. GoTaskClientTest boots it
 * and matches these log lines.
 */
package cn.calbelio.task.example;

import cn.calbelio.task.data.TaskData;
import cn.calbelio.task.task.Task;
import cn.calbelio.task.task.TaskListener;
import cn.calbelio.task.task.TaskParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @TaskListener(taskGroup = "demo")
    public static class DemoTasks {

        @Task(taskName = "hello")
        public void hello() {
            log.info("ran task hello");
        }

        /**
         * For the dispatch "demo report 1 11" this logs taskId:1, taskHisId:11.
         */
        @Task(taskName = "report")
        public void report(@TaskParam TaskData data) {
            log.info("ran task report, taskId:{}, taskHisId:{}", data.getTaskId(), data.getTaskHisId());
        }

    }

}
