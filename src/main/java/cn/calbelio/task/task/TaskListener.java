/*
 * Marks a class as a Spring component whose Task methods serve one task group; value becomes the
 * bean name, and taskGroup is the key TaskManager files the bean under.
 */
package cn.calbelio.task.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface TaskListener {

    @AliasFor(annotation = Component.class)
    String value() default "";

    String taskGroup();

}
