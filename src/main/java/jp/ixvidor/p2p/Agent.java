/*
 * Defines the base for agents that a manager owns, names and drives. A subclass plugs its own work
 * into startProcess, stopProcess and recvMessage, while the final start and stop wrap those hooks
 * and then flip a shared running flag. Threads that call waitStarted or waitStopped sleep on
 * _syncRunning until that flag reaches the wanted value. setProperties configures an agent by
 * mapping each property name to a one-String setter found by reflection. Outgoing messages get
 * this agent's name as sender and are passed to the owning manager.
 */
package jp.ixvidor.p2p;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 個々のエージェントを表すクラスです.
 * 
 */
public abstract class Agent
{
    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger(Agent.class);

    /** エージェントの名前 */
    private String _name = null;

    /** エージェントマネージャ */
    private AgentManager _manager = null;

    /** 起動状態を表すフラグ */
    private volatile boolean _running = false;

    /** 起動状態用の同期オブジェクト */
    private Object _syncRunning = new Object();

    /**
     * エージェントの名前を取得します.
     * 
     * @return エージェントの名前
     */
    public final String getName()
    {
        return _name;
    }

    /**
     * エージェントの名前をセットします.
     * 
     * @param name
     *            エージェントの名前
     */
    public final void setName(String name)
    {
        _name = name;
    }

    /**
     * エージェントマネージャを取得します.
     * 
     * @return エージェントマネージャ
     */
    public final AgentManager getManager()
    {
        return _manager;
    }

    /**
     * エージェントマネージャをセットします.
     * 
     * @param manager
     *            エージェントマネージャ
     */
    public final void setManager(AgentManager manager)
    {
        _manager = manager;
    }

    /**
     * エージェントマネージャの通信アドレスを取得します.
     * 
     * @return 通信アドレス。マネージャが起動していない場合はnull
     */
    public final String getAddress()
    {
        // Delegates to the manager, so the manager must be set first.
        return _manager.getAddress();
    }

    /**
     * 起動中かどうかを調べます.
     * 
     * @return 起動中の場合はtrue、それ以外の場合はfalse
     */
    public boolean isRunning()
    {
        // _running is volatile, so this read sees the latest value without taking _syncRunning.
        return _running;
    }

    /**
     * エージェントの起動を待ちます.
     */
    public void waitStarted()
    {
        synchronized (_syncRunning) {
            try {
                // The loop re-checks the flag after every wake-up, so spurious wake-ups and
                // notifications sent by stop do not end the wait.
                while (_running != true) {
                    _syncRunning.wait();
                }
            } catch (InterruptedException ex) {
                // On interrupt the method returns even though the agent may not be running yet.
                // The interrupt is logged and the thread's interrupt status is set again.
                _LOGGER.error(ex.getMessage(), ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * エージェントの停止を待ちます.
     */
    public void waitStopped()
    {
        synchronized (_syncRunning) {
            try {
                while (_running != false) {
                    _syncRunning.wait();
                }
            } catch (InterruptedException ex) {
                _LOGGER.error(ex.getMessage(), ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * プロパティで指定されたパラメータをセットします.
     * <p>
     * プロパティ名から作られたsetterメソッドを呼び出します。
     * 
     * @param properties
     *            パラメータを表すプロパティ
     */
    public void setProperties(Properties properties)
    {
        // getClass gives the runtime subclass, so setters declared there are found, and so are
        // public setters it inherits.
        Class<? extends Agent> clazz = getClass();

        for (Enumeration<?> name_enum = properties.propertyNames(); name_enum
                .hasMoreElements();) {
            Object object = name_enum.nextElement();

            // Properties may hold non-String keys; only String names can map to a setter.
            if ((object instanceof String) == false) {
                continue;
            }

            String name = (String) object;
            // The extra 3 characters of capacity are for the "set" prefix.
            StringBuilder method_name = new StringBuilder(name.length() + 3);
            boolean to_upper = true;

            method_name.append("set");

            // Letters and digits are kept and any other character is dropped, and the character
            // after a dropped one is upper-cased. For example, "thread_count" becomes
            // "setThreadCount", "max-size" becomes "setMaxSize" and "port" becomes "setPort".
            for (int i = 0; i < name.length(); i++) {
                if (Character.isLowerCase(name.charAt(i))
                        || Character.isUpperCase(name.charAt(i))
                        || Character.isDigit(name.charAt(i))) {
                    if (to_upper == true) {
                        method_name.append(Character.toUpperCase(name.charAt(i)));
                        to_upper = false;
                    } else {
                        method_name.append(name.charAt(i));
                    }
                } else {
                    to_upper = true;
                }
            }

            Method method;
            try {
                // Only a public method that takes exactly one String matches. A property with no
                // such setter is logged and skipped, and the rest are still applied.
                method = clazz.getMethod(method_name.toString(), String.class);
            } catch (NoSuchMethodException ex) {
                _LOGGER.error(ex.getMessage(), ex);
                continue;
            }

            try {
                // Each setter receives the raw string value. An exception thrown inside a setter
                // is logged and does not stop the remaining properties.
                method.invoke(this, properties.getProperty(name));
            } catch (InvocationTargetException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            } catch (IllegalAccessException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * エージェントを起動します.
     */
    public final void start()
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("starting agent: " + getName());
        }

        // The subclass hook runs before the flag is set, so waitStarted wakes only after
        // startProcess returns. If the hook throws, the flag stays false.
        startProcess();

        synchronized (_syncRunning) {
            // The flag is set and notifyAll is called under the same monitor that waiters use, so
            // a waiter cannot miss the change between its check and its wait.
            _running = true;
            _syncRunning.notifyAll();
        }
    }

    /**
     * エージェントを停止します.
     */
    public final void stop(long timeout)
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("stopping agent: " + getName());
        }

        // The flag is cleared only after stopProcess returns, so waitStopped callers see an agent
        // whose stop work has finished.
        stopProcess(timeout);

        synchronized (_syncRunning) {
            _running = false;
            _syncRunning.notifyAll();
        }
    }

    /**
     * エージェントの起動処理を行います.
     * <p>
     * このメソッドは、エージェントを起動する際に呼び出されます。
     * <p>
     * このメソッドは、サブクラスがオーバーライドして使用します。
     */
    protected void startProcess()
    {
        // do nothing
    }

    /**
     * エージェントの停止処理を行います.
     * <p>
     * このメソッドは、エージェントを停止する際に呼び出されます。
     * <p>
     * このメソッドは、サブクラスがオーバーライドして使用します。
     */
    protected void stopProcess(long timeout)
    {
        // do nothing
    }

    /**
     * メッセージを受信します.
     * <p>
     * このメソッドは、エージェント宛のメッセージを受信した際に呼び出されます。
     * <p>
     * このメソッドは、サブクラスがオーバーライドして使用します。
     * 
     * @param message
     *            受信したメッセージ
     */
    protected void recvMessage(Message message)
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("receiving message: " + message.toString());
        }
    }

    /**
     * メッセージを送信します.
     * 
     * @param message
     *            送信するメッセージ
     */
    protected void sendMessage(Message message)
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("sending message: " + message.toString());
        }

        // A sender name that is already set is kept; only a missing one is filled with this
        // agent's name.
        if (message.getFromName() == null) {
            message.setFromName(_name);
        }

        // The manager queues the send as a task on its thread pool, so this call returns before
        // the message goes out.
        _manager.sendMessage(message);
    }
}
