/*
 * Manages a set of named agents and a Messenger for network traffic, and runs every agent start,
 * agent stop, send and receive as a task on a fixed thread pool. A StateSynchronizer moves the
 * manager through INIT, STARTING, RUNNING, STOPPING, STOPPED and back to INIT, and each operation
 * checks that state before it acts. Agents may be loaded at any time; when the manager is running
 * they are also started at once. Incoming messages are routed by recipient name to an agent. Every
 * submitted task's Future is kept in _runningFutures, so stop can wait on all tasks against one
 * deadline and cancel those that run late.
 */
package jp.ixvidor.p2p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.ixvidor.p2p.event.AgentStartedEvent;
import jp.ixvidor.p2p.event.AgentStoppedEvent;
import jp.ixvidor.p2p.event.EventDispatcher;
import jp.ixvidor.p2p.net.AddressCreator;
import jp.ixvidor.p2p.net.Communicator;
import jp.ixvidor.p2p.net.Messenger;
import jp.ixvidor.p2p.net.MessengerListener;
import jp.ixvidor.util.PropertyUtil;
import jp.ixvidor.util.concurrent.StateSynchronizer;

import org.apache.log4j.Logger;

/**
 * エージェントを管理するためのクラスです.
 * 
 */
public class AgentManager
{
    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger(AgentManager.class);

    /** スレッド数を指定するシステムプロパティのキー */
    public static final String PROPERTY_KEY_THREADCOUNT = AgentManager.class.getName()
            + ".THREADCOUNT";

    /** デフォルトのスレッド数 */
    public static final int DEFAULT_THREADCOUNT = 8;

    /** エージェント停止時に待機する時間 */
    public static final long STOP_PROCESS_TIME = 1000;

    /** マネージャの状態 */
    private enum State
    {
        /** 初期化状態 */
        INIT,
        /** 開始中 */
        STARTING,
        /** 実行中 */
        RUNNING,
        /** 終了中 */
        STOPPING,
        /** 終了済 */
        STOPPED,
    }

    /** エージェントの情報 */
    private LinkedHashMap<String, Agent> _agents = new LinkedHashMap<String, Agent>();

    /** 実行中のエージェント */
    private HashMap<String, Agent> _runningAgents = new HashMap<String, Agent>();

    /** 実行中のプロセス */
    private LinkedList<Future<?>> _runningFutures = new LinkedList<Future<?>>();

    /** メッセンジャー */
    private Messenger _messenger = null;

    /** 実行するThread */
    private ExecutorService _threadPool = null;

    /** 状態を同期するためのクラス */
    private StateSynchronizer<State> _stateSync = new StateSynchronizer<State>(State.INIT);

    /**
     * オブジェクトを構築します.
     * 
     * @param communicatorClass
     *            使用する通信対Classを表すオブジェクト
     * @param addressCreatorClass
     *            使用するアドレス作成Classを表すオブジェクト
     * @throws P2PException
     *             オブジェクトの構築に失敗した場合
     */
    public AgentManager(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass) throws P2PException
    {
        // Each constructor goes through _init; a null address is passed on when no listening
        // address is given.
        _init(communicatorClass, addressCreatorClass, null, this.getClass().getClassLoader());
    }

    /**
     * 受信待ち受けするアドレスを指定して、オブジェクトを構築します.
     * 
     * @param communicatorClass
     *            使用する通信対Classを表すオブジェクト
     * @param addressCreatorClass
     *            使用するアドレス作成Classを表すオブジェクト
     * @param address
     *            受信待ち受けするアドレス
     * @throws P2PException
     *             オブジェクトの構築に失敗した場合
     */
    public AgentManager(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, String address)
            throws P2PException
    {
        _init(communicatorClass, addressCreatorClass, address, this.getClass()
                .getClassLoader());
    }

    /**
     * オブジェクトを構築します.
     * 
     * @param communicatorClass
     *            使用する通信対Classを表すオブジェクト
     * @param addressCreatorClass
     *            使用するアドレス作成Classを表すオブジェクト
     * @param classLoader
     *            使用するClassLoader
     * @throws P2PException
     *             オブジェクトの構築に失敗した場合
     */
    public AgentManager(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, ClassLoader classLoader)
            throws P2PException
    {
        _init(communicatorClass, addressCreatorClass, null, classLoader);
    }

    /**
     * 受信待ち受けするアドレスを指定して、オブジェクトを構築します.
     * 
     * @param communicatorClass
     *            使用する通信対Classを表すオブジェクト
     * @param addressCreatorClass
     *            使用するアドレス作成Classを表すオブジェクト
     * @param address
     *            受信待ち受けするアドレス
     * @param classLoader
     *            使用するClassLoader
     * @throws P2PException
     *             オブジェクトの構築に失敗した場合
     */
    public AgentManager(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, String address,
            ClassLoader classLoader) throws P2PException
    {
        _init(communicatorClass, addressCreatorClass, address, classLoader);
    }

    /**
     * オブジェクトを初期化します.
     * 
     * @param communicatorClass
     *            使用する通信対Classを表すオブジェクト
     * @param addressCreatorClass
     *            使用するアドレス作成Classを表すオブジェクト
     * @param address
     *            受信待ち受けするアドレス
     * @param classLoader
     *            使用するClassLoader
     * @throws P2PException
     *             オブジェクトの初期化に失敗した場合
     */
    private void _init(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, String address,
            ClassLoader classLoader) throws P2PException
    {
        // The listener is registered here, once, so messages arriving while the manager runs reach
        // _recvMessage.
        _messenger = new Messenger(communicatorClass, addressCreatorClass, address,
                classLoader);
        _messenger.addMessengerListener(new MessengerListener() {
            public void recvMessage(Message message)
            {
                _recvMessage(message);
            }
        });
    }

    /**
     * メッセージを受信した際に実行する処理を行います.
     * <p>
     * メッセージの宛先となるエージェントが存在しない場合はエラーを記録します。
     * 
     * @param message
     *            受信したメッセージ
     */
    private void _recvMessage(Message message)
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug(String.format("recv message: %s", message));
        }

        Agent agent = null;

        synchronized (_agents) {
            // Lookup is by recipient name. A message for an unknown name is logged and dropped.
            agent = _agents.get(message.getToName());
        }

        if (agent == null) {
            _LOGGER.error(String.format("agent [%s] does not exist", message.getToName()));
            return;
        }

        // Delivery happens only while RUNNING. In any other state the message is dropped with a
        // debug log, not queued.
        if (_stateSync.tryLockState(State.RUNNING) == false) {
            if (_LOGGER.isDebugEnabled() == true) {
                _LOGGER.debug("messenger is not running");
            }
            return;
        }

        try {
            // The agent's recvMessage runs on a pool thread, not on the messenger's thread.
            // unlockState in finally matches the successful tryLockState.
            _runProcess(new RecvMessageProcess(agent, message));
        } finally {
            _stateSync.unlockState();
        }
    }

    /**
     * マネージャを開始します.
     * <p>
     * マネージャを開始すると、コンストラクタに渡した通信対Classを通して外部と通信を行います。
     * ローカル環境とのP2Pエージェント間の通信を行う他のP2Pエージェントは、通信対Classが生成するアドレスを指定して
     * 通信対を生成します。
     * 
     * @return 通信アドレス
     * @throws P2PException
     *             マネージャの開始に失敗した場合
     */
    public String start() throws P2PException
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("starting agent manager");
        }

        // The check and the move to STARTING happen in one synchronized block, so of two
        // concurrent start calls only one leaves INIT. The other returns the current address.
        synchronized (_stateSync) {
            if (_stateSync.isState(State.INIT) == false) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.debug("agent manager has aleady started");
                }
                return _messenger.getAddress();
            }

            _stateSync.changeState(State.STARTING, State.INIT);
        }

        // スレッドプールを作成します
        int thread_count = PropertyUtil.getSystemInt(PROPERTY_KEY_THREADCOUNT,
                DEFAULT_THREADCOUNT);
        // The pool size comes from the system property named by PROPERTY_KEY_THREADCOUNT, falling
        // back to 8.
        _threadPool = Executors.newFixedThreadPool(thread_count);

        try {
            _messenger.start();
        } catch (P2PException ex) {
            // On a messenger failure the state goes back to INIT, so start can be called again.
            _stateSync.changeState(State.INIT);
            throw ex;
        }

        synchronized (_agents) {
            // Agents are started in load order, the LinkedHashMap's insertion order. Each one is
            // recorded in _runningAgents as soon as its start task is queued, before that task has
            // run.
            for (Agent agent : _agents.values()) {
                _runProcess(new StartAgentProcess(agent));
                synchronized (_runningAgents) {
                    _runningAgents.put(agent.getName(), agent);
                }
            }
        }

        // RUNNING is set after the start tasks are queued, not after they finish, so an agent may
        // still be inside startProcess once this method returns.
        _stateSync.changeState(State.RUNNING);

        return _messenger.getAddress();
    }

    /**
     * マネージャを停止します.
     * <p>
     * マネージャを停止すると、エージェントが停止し、外部との通信が遮断されます。
     * このメソッドを実行する場合は、ローカル環境のエージェントおよびエージェントマネージャへの通信は全てタイムアウトとなり、
     * エラーとなります。
     * 
     * @param timeout
     *            タイムアウト時間(ミリ秒)
     * @throws P2PException
     *             マネージャの停止に失敗した場合
     */
    public void stop(long timeout) throws P2PException
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("stopping agent manager");
        }

        synchronized (_stateSync) {
            // Only a RUNNING manager is stopped; a call in any other state, including a second
            // concurrent stop, returns at once.
            if (_stateSync.isState(State.RUNNING) == false) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.debug("agent manager has aleady stopped");
                }
                return;
            }

            _stateSync.changeState(State.STOPPING, State.RUNNING);
        }

        // One deadline is shared by all agent stops and by the drain loop below. For example, a
        // timeout of 1000 called at time 5000 gives a limit of 6000 for every step.
        long timelimit = System.currentTimeMillis() + timeout;

        synchronized (_runningAgents) {
            for (Agent agent : _runningAgents.values()) {
                _runProcess(new StopAgentProcess(agent, timelimit));
            }
        }

        // 全てのプロセスの終了を待ち、期限を過ぎたものは中断します
        for (;;) {
            Future<?> future = null;

            synchronized (_runningFutures) {
                if (_runningFutures.isEmpty() == true) {
                    break;
                }

                future = _runningFutures.removeFirst();
            }

            long remain_time = timelimit - System.currentTimeMillis();

            // Once the deadline has passed, each remaining future still gets a 1 ms wait rather
            // than zero or a negative value. For example, at time 6200 with a limit of 6000,
            // remain_time is -200, is clamped to 1, and a task that is not yet done is then
            // cancelled with interrupt.
            if (remain_time <= 0) {
                remain_time = 1;
            }

            try {
                future.get(remain_time, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                // cancel(true) interrupts a running task, so a late agent stop is cut short
                // instead of holding up shutdown.
                future.cancel(true);
            } catch (ExecutionException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            } catch (InterruptedException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }

        _stateSync.changeState(State.STOPPED);

        // スレッドプールを停止します
        _threadPool.shutdownNow();
        _threadPool = null;

        // The messenger gets the full original timeout, not what is left of the deadline.
        _messenger.stop(timeout);

        _runningAgents.clear();
        _runningFutures.clear();

        // Returning to INIT lets start be called again. The loaded agents are kept and are started
        // again by the next start.
        _stateSync.changeState(State.INIT);
    }

    /**
     * プロセスを実行します.
     * <p>
     * 
     * @param process
     *            実行するプロセス
     */
    private void _runProcess(Runnable process)
    {
        // Submitting and appending happen under the same lock that stop uses to drain the list, so
        // stop sees every queued task.
        synchronized (_runningFutures) {
            Iterator<Future<?>> it = _runningFutures.iterator();

            // 終了したプロセスを除去します
            while (it.hasNext() == true) {
                if (it.next().isDone() == true) {
                    it.remove();
                }
            }

            // _threadPool is created in start, so a task can be submitted only after start has
            // run.
            Future<?> future = _threadPool.submit(process);

            _runningFutures.addLast(future);
        }
    }

    /**
     * 実行中かどうかを調べます.
     * 
     * @return 実行中の場合はtrue、それ以外の場合はfalse
     */
    public boolean isStarted()
    {
        return _stateSync.isState(State.RUNNING);
    }

    /**
     * エージェントを取得します.
     * 
     * @return エージェント
     */
    public Collection<Agent> getAgents()
    {
        // Returns a copy taken under the lock, in load order, so callers can iterate it while
        // agents are loaded or unloaded.
        ArrayList<Agent> agents = new ArrayList<Agent>();

        synchronized (_agents) {
            agents.addAll(_agents.values());
        }

        return agents;
    }

    /**
     * エージェントを取得します.
     * <p>
     * 指定されたクラスを継承したエージェントのみが取得できます。
     * 
     * @param agentClass
     *            エージェントのクラス
     * @return エージェント
     */
    public <T extends Agent>Collection<T> getAgents(Class<T> agentClass)
    {
        ArrayList<T> agents = new ArrayList<T>();

        synchronized (_agents) {
            for (Agent agent : _agents.values()) {
                // Agents that are not instances of agentClass are skipped, so the result can be
                // empty but every element is already cast.
                if (agentClass.isInstance(agent) == true) {
                    agents.add(agentClass.cast(agent));
                }
            }
        }

        return agents;
    }

    /**
     * エージェントを取得します.
     * 
     * @param agentName
     *            エージェントの名前
     * @return エージェント
     */
    public Agent getAgent(String agentName)
    {
        Agent agent = null;

        synchronized (_agents) {
            agent = _agents.get(agentName);
        }

        return agent;
    }

    /**
     * エージェントを取得します.
     * <p>
     * 指定されたクラスを継承したエージェントのみが取得できます。
     * 
     * @param agentName
     *            エージェントの名前
     * @param agentClass
     *            エージェントのクラス
     * @return エージェント
     */
    public <T extends Agent>T getAgent(String agentName, Class<T> agentClass)
    {
        Agent agent = null;

        synchronized (_agents) {
            agent = _agents.get(agentName);
        }

        // Returns null both when no agent has the name and when the agent is of another type.
        if ((agent != null) && (agentClass.isInstance(agent) == true)) {
            return agentClass.cast(agent);
        }

        return null;
    }

    /**
     * エージェントをクリアします.
     */
    public void clearAgent()
    {
        // Clearing is allowed only in INIT, before start or after a finished stop. The agents are
        // dropped from the map without being stopped.
        if (_stateSync.tryLockState(State.INIT) == false) {
            _LOGGER.error("can not clear agents, agent manager is not stopped");
            return;
        }

        try {
            synchronized (_agents) {
                _agents.clear();
            }
        } finally {
            _stateSync.unlockState();
        }
    }

    /**
     * 通信アドレスを取得します.
     * 
     * @return 通信アドレス。マネージャが起動していない場合はnull
     */
    public String getAddress()
    {
        // Returns null unless the manager is RUNNING, including during STARTING and STOPPING.
        if (_stateSync.tryLockState(State.RUNNING) == false) {
            return null;
        }

        try {
            return _messenger.getAddress();
        } finally {
            _stateSync.unlockState();
        }
    }

    /**
     * エージェントを追加します.
     * 
     * @param agentName
     *            追加するエージェントの名前
     * @param agentClass
     *            追加するエージェントのクラス
     * @return エージェント
     * @throws P2PException
     *             エージェントの追加に失敗した場合
     */
    public <T extends Agent>T loadAgent(String agentName, Class<T> agentClass)
            throws P2PException
    {
        // Uses an empty Properties object, so no setters are called.
        return this.loadAgent(agentName, agentClass, new Properties());
    }

    /**
     * エージェントを追加します.
     * 
     * @param agentName
     *            追加するエージェントの名前
     * @param agentClass
     *            追加するエージェントのクラス
     * @param agentProperties
     *            エージェントに設定するプロパティ
     * @return エージェント
     * @throws P2PException
     *             エージェントの追加に失敗した場合
     */
    public <T extends Agent>T loadAgent(String agentName, Class<T> agentClass,
            Properties agentProperties) throws P2PException
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug(String.format("load agent: [name=%s][class=%s]", agentName,
                    agentClass.getName()));
        }

        T agent = null;

        try {
            // newInstance needs an accessible no-argument constructor. Its failures are wrapped in
            // P2PException, and nothing is added to the map.
            agent = agentClass.newInstance();
            agent.setName(agentName);
            agent.setManager(this);

            // Name and manager are set before the properties, so setters can already use them.
            agent.setProperties(agentProperties);
        } catch (InstantiationException ex) {
            throw new P2PException(ex);
        } catch (IllegalAccessException ex) {
            throw new P2PException(ex);
        }

        synchronized (_agents) {
            // The duplicate check runs after the instance is built and configured. On a name clash
            // that instance is dropped, the exception is thrown, and the agent already registered
            // is left untouched.
            if (_agents.containsKey(agentName) == true) {
                throw new P2PException(String.format(
                        "another agent has the same name: [name=%s]", agentName));
            }

            _agents.put(agentName, agent);
        }

        // When the manager is running, the new agent is started at once. Otherwise start will
        // start it later with all the others.
        if (_stateSync.tryLockState(State.RUNNING) == true) {
            try {
                _runProcess(new StartAgentProcess(agent));
                synchronized (_runningAgents) {
                    _runningAgents.put(agent.getName(), agent);
                }
            } finally {
                _stateSync.unlockState();
            }
        }

        return agent;
    }

    /**
     * エージェントを取り除きます.
     * 
     * @param agentName
     *            エージェントの名前
     */
    public void unloadAgent(String agentName)
    {
        Agent agent = null;

        synchronized (_agents) {
            // Removing the agent from the map first means no further messages are routed to it.
            agent = _agents.remove(agentName);
        }

        if (agent == null) {
            return;
        }

        if (_stateSync.tryLockState(State.RUNNING) == true) {
            try {
                // Long.MAX_VALUE as the limit leaves StopAgentProcess with a very large positive
                // timeout, with no overflow, since now is positive. The stop task is queued, and
                // this method does not wait for it.
                _runProcess(new StopAgentProcess(agent, Long.MAX_VALUE));
                synchronized (_runningAgents) {
                    _runningAgents.remove(agent.getName());
                }
            } finally {
                _stateSync.unlockState();
            }
        }
    }

    /**
     * メッセージを送信します.
     * 
     * @param message
     *            送信するメッセージ
     */
    public void sendMessage(Message message)
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug(String.format("send message: %s", message));
        }

        // STARTING and STOPPING are accepted as well as RUNNING, so agents can send from
        // startProcess and stopProcess. Sends in INIT or STOPPED are logged and dropped.
        if (_stateSync.tryLockState(State.STARTING, State.RUNNING, State.STOPPING) == false) {
            _LOGGER.error("messenger is not running");
            return;
        }

        try {
            _runProcess(new SendMessageProcess(message));
        } finally {
            _stateSync.unlockState();
        }
    }

    /**
     * メッセージを送信するプロセスのクラスです.
     * 
     */
    private class SendMessageProcess implements Runnable
    {
        /** 送信するメッセージ */
        private Message _message = null;

        /**
         * オブジェクトを構築します.
         * 
         * @param message
         *            送信するメッセージ
         */
        public SendMessageProcess(Message message)
        {
            _message = message;
        }

        /**
         * 処理を開始します.
         */
        @Override
        public void run()
        {
            try {
                // Any failure is caught and logged here, so it shows up in the log instead of only
                // being held inside the Future.
                _messenger.sendMessage(_message);
            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * メッセージを受信するプロセスのクラスです.
     * 
     */
    private class RecvMessageProcess implements Runnable
    {
        /** メッセージを受信するエージェント */
        private Agent _agent = null;

        /** 受信したメッセージ */
        private Message _message = null;

        /**
         * オブジェクトを構築します.
         * 
         * @param agent
         *            メッセージを受信するエージェント
         * @param message
         *            受信したメッセージ
         */
        public RecvMessageProcess(Agent agent, Message message)
        {
            _agent = agent;
            _message = message;
        }

        /**
         * 処理を開始します.
         */
        @Override
        public void run()
        {
            try {
                // Exceptions from the agent's handler are logged, so one failing agent does not
                // affect other queued tasks.
                _agent.recvMessage(_message);
            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * エージェントの処理を開始するプロセスのクラスです.
     * 
     */
    private class StartAgentProcess implements Runnable
    {
        /** エージェント */
        private Agent _agent = null;

        /**
         * オブジェクトを構築します.
         * 
         * @param agent
         *            開始するエージェント
         */
        public StartAgentProcess(Agent agent)
        {
            _agent = agent;
        }

        /**
         * 処理を開始します.
         */
        @Override
        public void run()
        {
            try {
                // AgentStartedEvent is fired before agent.start(), so listeners receive it while
                // startProcess may not yet have run.
                EventDispatcher.fireEventDispatcherEvent(new AgentStartedEvent(_agent, this));
                _agent.start();

            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * エージェントを停止するプロセスのクラスです.
     * 
     */
    private class StopAgentProcess implements Runnable
    {
        /** エージェント */
        private Agent _agent = null;

        /** 停止期限 */
        private long _limit = 0;

        /**
         * オブジェクトを構築します.
         * 
         * @param agent
         *            停止するエージェント
         * @param limit
         *            停止期限
         */
        public StopAgentProcess(Agent agent, long limit)
        {
            _agent = agent;
            _limit = limit;
        }

        /**
         * 処理を開始します.
         */
        @Override
        public void run()
        {
            try {
                // The time left is recomputed when the task actually runs, since it may have
                // waited in the pool queue. If the limit has already passed, the agent still gets
                // a positive 1 ms.
                long timeout = _limit - System.currentTimeMillis();

                if (timeout <= 0) {
                    timeout = 1;
                }

                _agent.stop(timeout);
                // AgentStoppedEvent is fired only after stop returns, and only if stop did not
                // throw.
                EventDispatcher.fireEventDispatcherEvent(new AgentStoppedEvent(_agent, this));
            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
