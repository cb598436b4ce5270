/*
 * Callback that runs method on object, chosen by the annotation type that marks it.
 */
package jp.ixvidor.p2p.agent.processor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface ProcessInvoker {
    public void invoke(Class<? extends Annotation> type, Object object, Method method, Object... arguments);
}
