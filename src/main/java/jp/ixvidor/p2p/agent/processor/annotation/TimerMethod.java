/*
 * Marks a method to run again and again; Processor.start reads value() and passes it as the
 * interval for each such method's task.
 */
package jp.ixvidor.p2p.agent.processor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * タイマーメソッドを表すアノテーション
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TimerMethod {
    public long value();
}
