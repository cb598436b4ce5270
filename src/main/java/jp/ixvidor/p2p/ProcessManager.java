/*
 * Turns a Scenario into a running set of agents. Construction copies the manager properties into
 * system properties, loads the communicator and address-creator classes through the given loader,
 * and builds the AgentManager. It also records each agent whose class loads, together with its
 * parameters and delay, and logs and skips each one that does not. start starts the manager, loads
 * agents whose delay is below 1 at once and schedules the rest on a Timer. stop cancels pending
 * loads, stops the manager and clears its agents. start and stop are synchronized on the instance,
 * and the getters pass straight through to the manager.
 */
package jp.ixvidor.p2p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import jp.ixvidor.p2p.net.AddressCreator;
import jp.ixvidor.p2p.net.Communicator;
import jp.ixvidor.p2p.scenario.AgentInfo;
import jp.ixvidor.p2p.scenario.ManagerInfo;
import jp.ixvidor.p2p.scenario.ParameterInfo;
import jp.ixvidor.p2p.scenario.PropertyInfo;
import jp.ixvidor.util.ClassUtil;

import org.apache.log4j.Logger;

/**
 * P2Pフレームワークのエージェント実行の管理を行うクラスです。
 */
public class ProcessManager {
    /** ロガー */
    private static Logger _LOGGER = Logger.getLogger(ProcessManager.class);

    /** マネージャ */
    private AgentManager _manager = null;

    /** エージェントデータ */
    private ArrayList<AgentData> _agentDatas = new ArrayList<AgentData>();

    /** タイマー */
    private Timer _timer = null;

    /**
     * インスタンスを生成します。
     * 
     * @param scenario
     *            シナリオ
     * @throws P2PException
     *             初期化に失敗した場合
     */
    public ProcessManager(Scenario scenario) throws P2PException {
        // Uses the loader that loaded ProcessManager to resolve the scenario's class names.
        _init(scenario, getClass().getClassLoader());
    }

    /**
     * インスタンスを生成します。
     * 
     * @param scenario
     *            シナリオ
     * @param classLoader
     *            クラスローダ
     * @throws P2PException
     *             初期化に失敗した場合
     */
    public ProcessManager(Scenario scenario, ClassLoader classLoader) throws P2PException {
        _init(scenario, classLoader);
    }

    /**
     * インスタンスを初期化します。
     * 
     * @param scenario
     *            シナリオ
     * @param classLoader
     *            クラスローダ
     * @throws P2PException
     *             初期化に失敗した場合
     */
    @SuppressWarnings("nls")
    private void _init(Scenario scenario, ClassLoader classLoader) throws P2PException {
        // The whole scenario is dumped only when debug logging is on, so reading it costs nothing
        // otherwise.
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("starting initialize process");
            _LOGGER.debug("  communicatorClass=" + scenario.getManagerInfo().getCommunicatorClass());
            _LOGGER.debug("  addressCreatorClass=" + scenario.getManagerInfo().getAddressCreatorClass());
            _LOGGER.debug("  addressDescription=" + scenario.getManagerInfo().getAddressDescription());

            for (AgentInfo agent_info : scenario.getManagerInfo().getAgentInfos()) {
                _LOGGER.debug(String.format("  agent=%s[class=%s]", agent_info.getName(), agent_info.getAgentClass()));

                for (ParameterInfo param_info : agent_info.getParameterInfos()) {
                    _LOGGER.debug(String.format("    parameter[%s]=%s", param_info.getName(), param_info.getValue()));
                }
            }
        }

        // マネージャを初期化
        ManagerInfo manager_info = scenario.getManagerInfo();
        String address = manager_info.getAddressDescription();

        // These become JVM-wide system properties; they replace existing values and stay set after
        // stop. They are set before the AgentManager is built, so the communicator it creates
        // reads them.
        for (PropertyInfo property_info : manager_info.getPropertyInfos()) {
            System.setProperty(property_info.getName(), property_info.getValue());
        }

        try {
            // ClassUtil.loadClass is given the expected supertype. A missing communicator or
            // address-creator class is wrapped in a P2PException and aborts construction, while a
            // missing agent class below is only skipped.
            Class<? extends Communicator> communicator_clazz = ClassUtil.loadClass(manager_info
                    .getCommunicatorClass(), Communicator.class, classLoader);
            Class<? extends AddressCreator> address_creator_clazz = ClassUtil.loadClass(manager_info
                    .getAddressCreatorClass(), AddressCreator.class, classLoader);

            _manager = new AgentManager(communicator_clazz, address_creator_clazz, address, classLoader);
        } catch (ClassNotFoundException ex) {
            throw new P2PException(ex);
        }

        for (AgentInfo agent_info : manager_info.getAgentInfos()) {
            String name = agent_info.getName();
            // Each agent gets its own Properties. If two parameters share a name, setProperty
            // keeps the later value.
            Properties agent_props = new Properties();
            long delay = agent_info.getDelay();

            for (ParameterInfo param_info : agent_info.getParameterInfos()) {
                agent_props.setProperty(param_info.getName(), param_info.getValue());
            }

            Class<? extends Agent> agent_clazz;

            try {
                // An agent whose class cannot be found is logged and left out, and the other
                // agents are still registered.
                agent_clazz = ClassUtil.loadClass(agent_info.getAgentClass(), Agent.class, classLoader);
            } catch (ClassNotFoundException ex) {
                _LOGGER.error(ex.getMessage(), ex);
                continue;
            }

            _agentDatas.add(new AgentData(name, agent_clazz, agent_props, delay));
        }
    }

    /**
     * プロセスを開始します。
     * 
     * @return サーバのアドレス情報
     * @throws P2PException
     *             開始に失敗した場合
     */
    @SuppressWarnings("nls")
    public synchronized String start() throws P2PException {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("starting process");
        }

        // Calling start again while running returns the current address without loading the agents
        // a second time.
        if (_manager.isStarted()) {
            _LOGGER.debug("manager has aleady started");
            return _manager.getAddress();
        }

        String address = _manager.start();

        // A new Timer is created for each start, and its thread runs the delayed loads.
        _timer = new Timer(ProcessManager.class.getClass() + ".TIMER");

        for (AgentData agent_data : _agentDatas) {
            // The delay is in milliseconds. Zero or a negative value loads the agent inside start,
            // while a delay of 5000 loads it about five seconds later on the timer thread.
            if (agent_data.getDelay() < 1) {
                _manager.loadAgent(agent_data.getName(), agent_data.getAgentClass(), agent_data.getProperties());
            } else {
                _timer.schedule(new LoadAgentTask(agent_data), agent_data.getDelay());
            }
        }

        return address;
    }

    /**
     * プロセスを停止します。
     * 
     * @param timeout
     *            停止処理のタイムアウト時間（ミリ秒）
     * @throws P2PException
     *             停止に失敗した場合
     */
    @SuppressWarnings("nls")
    public synchronized void stop(long timeout) throws P2PException {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("stopping process");
        }

        // When the manager is not running, this returns at once and leaves the timer as it is.
        if (!_manager.isStarted()) {
            _LOGGER.debug("manager has aleady stopped");
            return;
        }

        if (_timer != null) {
            // Timer.cancel discards loads that have not run yet, but a load already running is
            // allowed to finish.
            _timer.cancel();
            _timer = null;
        }

        _manager.stop(timeout);
        // The recorded agent data is kept, so a later start loads all the agents again from the
        // same data.
        _manager.clearAgent();
    }

    /**
     * ロードされているエージェントを全て取得します。
     * 
     * @return ロードされているエージェントのリスト
     */
    public Collection<Agent> getAgents() {
        return _manager.getAgents();
    }

    /**
     * ロードされているエージェントを全て取得します。
     * 
     * @param <T>
     *            エージェントクラス
     * @param agentClass
     *            エージェントクラス
     * @return ロードされているエージェントのリスト
     */
    public <T extends Agent> Collection<T> getAgents(Class<T> agentClass) {
        return _manager.getAgents(agentClass);
    }

    /**
     * 指定されたエージェントを取得します。
     * 
     * @param agentName
     *            エージェント名
     * @return エージェント
     */
    public Agent getAgent(String agentName) {
        return _manager.getAgent(agentName);
    }

    /**
     * 指定されたエージェントを取得します。
     * 
     * @param <T>
     *            エージェントクラス
     * @param agentName
     *            エージェント名
     * @param agentClass
     *            エージェントクラス
     * @return エージェント
     */
    public <T extends Agent> T getAgent(String agentName, Class<T> agentClass) {
        return _manager.getAgent(agentName, agentClass);
    }

    /**
     * 現在起動しているかどうかを返します。
     * 
     * @return 起動している場合は{@code true}
     */
    public boolean isStarted() {
        return _manager.isStarted();
    }

    /**
     * エージェント読み込みデータ
     */
    private static class AgentData {
        /** エージェント名 */
        private String _name = null;

        /** エージェントクラス */
        private Class<? extends Agent> _agentClass = null;

        /** プロパティ */
        private Properties _properties = null;

        /** 実行遅延時間 */
        private long _delay = 0;

        /**
         * インスタンスを生成します。
         * 
         * @param name
         *            エージェント名
         * @param agentClass
         *            エージェントクラス
         * @param properties
         *            プロパティ
         * @param delay
         *            実行遅延時間
         */
        public AgentData(String name, Class<? extends Agent> agentClass, Properties properties, long delay) {
            // The Properties object is stored by reference and passed to every loadAgent call for
            // this agent, including calls after a restart.
            this._name = name;
            this._agentClass = agentClass;
            this._properties = properties;
            this._delay = delay;
        }

        /**
         * エージェント名を取得します。
         * 
         * @return エージェント名
         */
        public String getName() {
            return _name;
        }

        /**
         * エージェントクラスを取得します。
         * 
         * @return エージェントクラス
         */
        public Class<? extends Agent> getAgentClass() {
            return _agentClass;
        }

        /**
         * プロパティを取得します。
         * 
         * @return プロパティ
         */
        public Properties getProperties() {
            return _properties;
        }

        /**
         * 実行遅延時間を取得します。
         * 
         * @return 実行遅延時間
         */
        public long getDelay() {
            return _delay;
        }
    }

    /**
     * エージェント読み込みタスク
     */
    private class LoadAgentTask extends TimerTask {
        /** エージェント読み込みデータ */
        private AgentData _agentData = null;

        /**
         * インスタンスを生成します。
         * 
         * @param agentData
         *            エージェント読み込みデータ
         */
        public LoadAgentTask(AgentData agentData) {
            this._agentData = agentData;
        }

        /**
         * {@inheritDoc}
         */
        public void run() {
            try {
                // This runs on the Timer thread without the ProcessManager lock. Exceptions are
                // caught because an uncaught one would end the Timer thread and drop the loads
                // still scheduled on it.
                _manager.loadAgent(_agentData.getName(), _agentData.getAgentClass(), _agentData.getProperties());
            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
