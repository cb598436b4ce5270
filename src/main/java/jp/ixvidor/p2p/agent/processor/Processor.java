/*
 * Runs the annotated public methods of one target object on an Executor, after finding them once
 * by reflection when the Processor is built. start() queues the start methods and inserts a sync
 * point. It then schedules each timer method with its annotation's value and moves to RUNNING.
 * While RUNNING, recvMessage queues the first receive method whose parameter accepts the message.
 * stop() cancels timers, inserts a sync point, queues the stop methods, waits up to a timeout,
 * shuts the executor down and returns to INIT, so the same processor can be started again. Every
 * call goes through a ProcessInvoker.
 */
package jp.ixvidor.p2p.agent.processor;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.agent.processor.annotation.ReceiveMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StartMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StopMethod;
import jp.ixvidor.p2p.agent.processor.annotation.TimerMethod;
import jp.ixvidor.util.concurrent.StateSynchronizer;

import org.apache.log4j.Logger;

/**
 * プロセッサクラス
 * <p>
 * このクラスは、オブジェクトのメソッドを識別し、非同期による実行を行います。
 */
public class Processor {
    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger(Processor.class);

    /** デフォルトインボーカ */
    private static final DefaultProcessInvoker _DEFAULT_INVOKER = new DefaultProcessInvoker();

    /**
     * 処理の状態を表す列挙型
     */
    private static enum State {
        INIT,

        /**
         * STARTING and STOPPING are set and left again inside the synchronized start and stop, so
         * neither is ever a resting state.
         */
        STARTING,

        RUNNING,

        /**
         * recvMessage asks for RUNNING only, so a message that arrives while STOPPING is dropped.
         */
        STOPPING;
    }

    /** 処理対象オブジェクト */
    private Object _object = null;

    /** インボーカ */
    private ProcessInvoker _invoker = null;

    /** 開始メソッド */
    private ArrayList<Method> _startMethods = new ArrayList<Method>();

    /** 終了メソッド */
    private ArrayList<Method> _stopMethods = new ArrayList<Method>();

    /** 受信メソッド */
    private ArrayList<Method> _receiveMethods = new ArrayList<Method>();

    /** タイマーメソッド */
    private ArrayList<Method> _timerMethods = new ArrayList<Method>();

    /** 実行管理オブジェクト */
    private Executor _executor = null;

    /** 状態同期管理 */
    private StateSynchronizer<State> _stateSync = new StateSynchronizer<State>(
            State.INIT);

    /**
     * コンストラクタ
     * 
     * @param object
     *            処理対象オブジェクト
     */
    public Processor(Object object) {
        // The four method lists are filled only here, at construction, and are never changed
        // afterwards, so start, stop and recvMessage read them without locking.
        _object = object;
        // DefaultProcessInvoker has no fields, so sharing one instance across processors carries
        // no state between them.
        _invoker = _DEFAULT_INVOKER;

        _initStartMethods();
        _initStopMethods();
        _initReceiveMethods();
        _initTimerMethods();
    }

    /**
     * コンストラクタ
     * 
     * @param object
     *            処理対象オブジェクト
     * @param invoker
     *            インボーカ
     */
    public Processor(Object object, ProcessInvoker invoker) {
        _object = object;
        // A null invoker is not rejected; each task would then throw NullPointerException when
        // run, which MethodRunner.run catches and logs.
        _invoker = invoker;

        _initStartMethods();
        _initStopMethods();
        _initReceiveMethods();
        _initTimerMethods();
    }

    /**
     * 開始メソッドの初期化
     */
    private void _initStartMethods() {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("search start methods in class:"
                    + _object.getClass().getName());
        }

        // Start methods are invoked with an empty argument array, so only zero-parameter methods
        // are kept; a method with parameters is skipped with a log line, not rejected.
        for (Method method : _getAnnotatedMethods(StartMethod.class)) {
            Class<?>[] param_types = method.getParameterTypes();

            if (param_types.length != 0) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.info("this method has annotation, "
                            + "but the parameter is not enough:"
                            + method.getName());
                }

                continue;
            }

            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("add a start method:" + method.getName());
            }

            // The list keeps the order from _getAnnotatedMethods, which is also the order in which
            // start() submits the methods.
            _startMethods.add(method);
        }
    }

    /**
     * 停止メソッドの初期化
     */
    private void _initStopMethods() {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("search stop methods in class:"
                    + _object.getClass().getName());
        }

        // Same rule as for start methods: stop methods must take no parameters.
        for (Method method : _getAnnotatedMethods(StopMethod.class)) {
            Class<?>[] param_types = method.getParameterTypes();

            if (param_types.length != 0) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.info("this method has annotation, "
                            + "but the parameter is not enough:"
                            + method.getName());
                }

                continue;
            }

            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("add a stop method:" + method);
            }

            _stopMethods.add(method);
        }
    }

    /**
     * 受信メソッドの初期化
     */
    private void _initReceiveMethods() {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("search receive methods in class:"
                    + _object.getClass().getName());
        }

        // A receive method needs exactly one parameter of type Message or a subtype; for example
        // handle(Message, int) and handle(String) are both skipped.
        for (Method method : _getAnnotatedMethods(ReceiveMethod.class)) {
            Class<?>[] param_types = method.getParameterTypes();

            if (param_types.length != 1) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.warn("this method has an annotation, "
                            + "but parameters are not enough:"
                            + method.getName());
                }

                continue;
            } else if (!Message.class.isAssignableFrom(param_types[0])) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.warn("this method has an annotation, "
                            + "but parameters are not valid class:"
                            + method.getName());
                }

                continue;
            }

            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("add receive method:" + method);
            }

            // Sorted order matters here, because recvMessage takes the first method in this list
            // that accepts a message.
            _receiveMethods.add(method);
        }
    }

    /**
     * タイマーメソッドの初期化
     */
    private void _initTimerMethods() {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("search timer methods in class:"
                    + _object.getClass().getName());
        }

        // Timer methods also take no parameters; their interval is read from the annotation only
        // later, in start().
        for (Method method : _getAnnotatedMethods(TimerMethod.class)) {
            Class<?>[] param_types = method.getParameterTypes();

            if (param_types.length != 0) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.info("this method has annotation, "
                            + "but the parameter is not enough:"
                            + method.getName());
                }

                continue;
            }

            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("add a timer method:" + method);
            }

            _timerMethods.add(method);
        }
    }

    /**
     * 指定アノテーションが設定されているメソッドを取得します。
     * 
     * @param annotationClass
     *            アノテーションクラス
     * @return メソッドのリスト
     */
    private Collection<Method> _getAnnotatedMethods(
            Class<? extends Annotation> annotationClass) {
        ArrayList<Method> methods = new ArrayList<Method>();

        // getMethods returns public methods only, inherited ones included, so a protected or
        // private annotated method is never found. An override that does not repeat the annotation
        // is also missed, since method annotations are not inherited.
        for (Method method : _object.getClass().getMethods()) {
            if (method.getAnnotation(annotationClass) != null) {
                methods.add(method);
            }
        }

        // Methods declared in a subclass sort before those of its superclass. Within one class,
        // the first parameter deeper in the class hierarchy comes first, e.g. handle(SubMessage)
        // before handle(Message), so recvMessage picks the closest match; unrelated types of one
        // depth compare equal, which keeps the order consistent.
        Collections.sort(methods, new Comparator<Method>() {
            public int compare(Method x, Method y) {
                Class<?> xcls = x.getDeclaringClass();
                Class<?> ycls = y.getDeclaringClass();
                Class<?>[] xparams = x.getParameterTypes();
                Class<?>[] yparams = y.getParameterTypes();

                if (xcls.equals(ycls)) {
                    if (xparams.length >= 1 && yparams.length >= 1) {
                        // For example, if x's first parameter has depth 3 and y's has depth 2,
                        // this returns 2 - 3 = -1, so x is placed first.
                        return _getDepth(yparams[0]) - _getDepth(xparams[0]);
                    } else {
                        // Methods without parameters all compare equal here, and Collections.sort
                        // is stable, so their order within one class is the order that getMethods
                        // gave.
                        return 0;
                    }
                } else {
                    if (xcls.isAssignableFrom(ycls)) {
                        // x's class is a superclass of y's, so x sorts after y; in every other
                        // case x goes first.
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        });

        return methods;
    }

    /**
     * クラス階層における深さを取得します。
     * 
     * @param clazz
     *            クラス
     * @return スーパークラスの数
     */
    private static int _getDepth(Class<?> clazz) {
        // Counts the superclass links up to the root: Object gives 0, a class that extends Object
        // directly gives 1, and its subclass gives 2. Interfaces and primitive types also give 0,
        // because their getSuperclass is null.
        int depth = 0;

        for (Class<?> cls = clazz.getSuperclass(); cls != null; cls = cls.getSuperclass()) {
            depth++;
        }

        return depth;
    }

    /**
     * 処理を開始します。
     */
    public synchronized void start() {
        // すでに処理が開始されていたら処理を抜ける
        if (!_stateSync.isState(State.INIT)) {
            // Only an INIT processor starts; in any other state this logs a warning and returns
            // without changes.
            _LOGGER.warn("processor has aleady started");
            return;
        }

        _stateSync.changeState(State.STARTING);

        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("starting processor");
        }

        // 実行管理オブジェクトの生成
        _executor = new Executor();

        // 開始メソッドを実行待ちに設定
        for (Method method : _startMethods) {
            _executor.submit(new MethodRunner(_invoker, StartMethod.class,
                    _object, method));
        }

        // 開始メソッドの完了を待機
        _executor.insertSyncPoint();

        // タイマーメソッドを実行待ちに設定
        for (Method method : _timerMethods) {
            MethodRunner task = new MethodRunner(_invoker, TimerMethod.class,
                    _object, method);
            // The annotation's value is passed unchanged as the interval, together with true.
            // These tasks are queued after the sync point, so they follow the start methods.
            long interval = method.getAnnotation(TimerMethod.class).value();

            _executor.submit(task, interval, true);
        }

        // RUNNING is set only after the executor exists and every task is queued, so recvMessage
        // never sees a null _executor in the state it asks for.
        _stateSync.changeState(State.RUNNING);
    }

    /**
     * 処理を中止します。
     */
    public synchronized void stop() {
        // -1 selects an unbounded wait, because the overload below turns any negative timeout into
        // Long.MAX_VALUE.
        stop(-1);
    }

    /**
     * 処理を中止します。
     * 
     * @param timeout
     *            タイムアウト時間（ミリ秒）
     */
    public synchronized void stop(long timeout) {
        // Only a RUNNING processor stops; calling this before start or a second time only logs a
        // warning.
        if (!_stateSync.isState(State.RUNNING)) {
            // まだ処理が開始されていないか、すでに処理が停止されていたら抜ける
            _LOGGER.warn("processor has aleady stopped");
            return;
        }

        _stateSync.changeState(State.STOPPING);

        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("stopping processor");
        }

        // タイマーを停止
        _executor.cancelTimer();

        // 実行中のタスクの完了を待機
        _executor.insertSyncPoint();

        // 終了メソッドを実行待ちに設定
        for (Method method : _stopMethods) {
            _executor.submit(new MethodRunner(_invoker, StopMethod.class,
                    _object, method));
        }

        // 終了メソッドの完了を待機
        if (timeout < 0) {
            // For example, stop() passes -1, which becomes Long.MAX_VALUE; a timeout of 0 is
            // passed on as it is.
            timeout = Long.MAX_VALUE;
        }
        _executor.awaitTerminated(timeout);

        // 実行管理オブジェクトを破棄
        _executor.shutdown();
        // Clearing the field and returning to INIT lets a later start() build a fresh executor for
        // the same target object.
        _executor = null;

        _stateSync.changeState(State.INIT);
    }

    /**
     * 受信メッセージを処理します。
     * 
     * @param message
     *            受信メッセージ
     */
    public void recvMessage(Message message) {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("recv message:" + message);
        }

        // Unlike start and stop, this method is not synchronized; tryLockState(RUNNING) guards it
        // instead, and a message received in any other state is dropped silently.
        if (!_stateSync.tryLockState(State.RUNNING)) {
            return;
        }

        try {
            Method target = null;

            // The first method whose parameter type accepts the message's runtime class wins, so
            // list order decides. For example, with handle(SubMessage) sorted before
            // handle(Message) in one class, a SubMessage goes to the first and any other Message
            // goes to the second.
            for (Method method : _receiveMethods) {
                Class<?>[] params = method.getParameterTypes();

                // getClass() is called on the message here, so a null message throws
                // NullPointerException whenever at least one receive method exists.
                if (params[0].isAssignableFrom(message.getClass())) {
                    target = method;
                    break;
                }
            }

            if (target != null) {
                // 実行待ちを設定
                _executor.submit(new MethodRunner(_invoker, ReceiveMethod.class,
                        _object, target, message));
            } else {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.debug("receive unexpected message:"
                            + message.toString());
                }
            }
        } finally {
            // The finally block releases the state lock even if submit throws.
            _stateSync.unlockState();
        }
    }

    /**
     * タスク実行クラス
     * 
     */
    private static class MethodRunner implements Runnable {
        /** インボーカ */
        private ProcessInvoker _invoker = null;

        /** 実行メソッドの種類 */
        private Class<? extends Annotation> _type = null;

        /** 処理対象オブジェクト */
        private Object _object = null;

        /** 実行メソッド */
        private Method _method = null;

        /** 引数 */
        private Object[] _arguments = null;

        /**
         * コンストラクタ
         * 
         * @param invoker
         *            インボーカ
         * @param type
         *            実行メソッドの種類
         * @param object
         *            処理対象オブジェクト
         * @param method
         *            実行メソッド
         * @param arguments
         *            引数
         */
        public MethodRunner(ProcessInvoker invoker,
                Class<? extends Annotation> type, Object object, Method method,
                Object... arguments) {
            _invoker = invoker;
            _type = type;
            _object = object;
            _method = method;

            // The varargs array is copied, so later changes to the caller's array do not alter the
            // task. Start, stop and timer tasks get an empty array, and receive tasks get one
            // message.
            _arguments = new Object[arguments.length];
            System.arraycopy(arguments, 0, _arguments, 0, arguments.length);
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                // Any Exception from the invoker is logged and not rethrown, so a failing method
                // does not propagate to whatever runs this task.
                _invoker.invoke(_type, _object, _method, _arguments);

                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.debug("invoked method: " + _method.getName());
                }
            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * デフォルトインボーカ
     */
    public static class DefaultProcessInvoker implements ProcessInvoker {
        /*
         * (非 Javadoc)
         * 
         * @see jp.ixvidor.p2p.agent.processor.ProcessInvoker#invoke(java.lang.Class,
         * java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
         */
        public void invoke(Class<? extends Annotation> type, Object object,
                Method method, Object... arguments) {
            try {
                // InvocationTargetException wraps an exception thrown by the target method itself.
                // IllegalArgumentException is unchecked, so it passes through to MethodRunner.run,
                // which logs it.
                method.invoke(object, arguments);
            } catch (InvocationTargetException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            } catch (IllegalAccessException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
