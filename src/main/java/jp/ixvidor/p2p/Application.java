/*
 * Owns at most one ProcessManager, built from a Scenario, and exposes load, start and stop around
 * it. The load overloads all end in load(Scenario, ClassLoader): a File is opened as a stream and
 * a stream is parsed into a Scenario. A single ReentrantLock serializes load, start, stop and the
 * shutdown hook, so none of them sees a manager that another is replacing or stopping. A hook
 * registered in the constructor stops a running manager when the JVM exits. Loading again stops
 * any running manager and replaces it.
 */
package jp.ixvidor.p2p;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import jp.ixvidor.util.xml.XMLException;

import org.apache.log4j.Logger;

/**
 * P2Pエージェントのアプリケーションのクラスです.
 * 
 */
public class Application
{
    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger(Application.class);

    /** タイムアウト時間 */
    public static final long TIMEOUT = 1000 * 10;

    /** プロセスマネージャ */
    private ProcessManager _processManager = null;

    /** 終了処理 */
    private ShutdownHook _shutdownHook = new ShutdownHook();

    /** 同期するためのLock */
    private ReentrantLock _lock = new ReentrantLock();

    /**
     * オブジェクトを構築します.
     */
    public Application()
    {
        // Each Application registers its own hook at construction, so the hook is in place before
        // anything is loaded.
        Runtime.getRuntime().addShutdownHook(_shutdownHook);
    }

    /**
     * アプリケーションを読み込みます.
     * 
     * @param scenario
     *            アプリケーションのシナリオ
     * @param classLoader
     *            使用するClassLoader
     * @throws P2PException
     *             アプリケーションの読み込みに失敗した場合
     */
    public void load(Scenario scenario, ClassLoader classLoader) throws P2PException
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("loading application");
        }

        _lock.lock();

        try {
            if (_processManager != null) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.debug("application has aleady been loaded");
                }

                // A running manager is stopped with TIMEOUT, 10 seconds, before it is replaced. A
                // manager that is loaded but not started is simply replaced.
                if (_processManager.isStarted() == true) {
                    _LOGGER.debug("stopping application");

                    _processManager.stop(TIMEOUT);
                }
            }

            // A failure while building the new manager propagates after the old one may already
            // have been stopped, leaving the old, stopped instance in place.
            _processManager = new ProcessManager(scenario, classLoader);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * アプリケーションを読み込みます.
     * 
     * @param scenario
     *            アプリケーションのシナリオ
     * @throws P2PException
     *             アプリケーションの読み込みに失敗した場合
     */
    public void load(Scenario scenario) throws P2PException
    {
        this.load(scenario, this.getClass().getClassLoader());
    }

    /**
     * アプリケーションを読み込みます.
     * 
     * @param input
     *            アプリケーションのシナリオが書き込まれたストリーム
     * @param classLoader
     *            使用するClassLoader
     * @throws P2PException
     *             アプリケーションの読み込みに失敗した場合
     */
    public void load(InputStream input, ClassLoader classLoader) throws P2PException
    {
        try {
            // XML parse errors are wrapped in P2PException. The stream is not closed here; the
            // caller keeps ownership of it.
            this.load(new Scenario(input), classLoader);
        } catch (XMLException ex) {
            throw new P2PException(ex);
        }
    }

    /**
     * アプリケーションを読み込みます.
     * 
     * @param input
     *            アプリケーションのシナリオが書き込まれたストリーム
     * @throws P2PException
     *             アプリケーションの読み込みに失敗した場合
     */
    public void load(InputStream input) throws P2PException
    {
        this.load(input, this.getClass().getClassLoader());
    }

    /**
     * アプリケーションを読み込みます.
     * 
     * @param file
     *            アプリケーションのシナリオが記述されたファイル
     * @param classLoader
     *            使用するClassLoader
     * @throws P2PException
     *             アプリケーションの読み込みに失敗した場合
     */
    public void load(File file, ClassLoader classLoader) throws P2PException
    {
        try {
            FileInputStream input = new FileInputStream(file);

            try {
                this.load(input, classLoader);
            } finally {
                // The file stream is closed in finally even when parsing or loading fails. An
                // IOException from opening or closing is wrapped in P2PException.
                input.close();
            }
        } catch (IOException ex) {
            throw new P2PException(ex);
        }
    }

    /**
     * アプリケーションを読み込みます.
     * 
     * @param file
     *            アプリケーションのシナリオが記述されたファイル
     * @throws P2PException
     *             アプリケーションの読み込みに失敗した場合
     */
    public void load(File file) throws P2PException
    {
        this.load(file, this.getClass().getClassLoader());
    }

    /**
     * アプリケーションを開始します.
     * 
     * @throws P2PException
     *             アプリケーションの開始に失敗した場合
     */
    public void start() throws P2PException
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("starting application");
        }

        _lock.lock();

        try {
            // A missing manager is not an error to the caller: the method just returns, logging
            // only when debug logging is enabled.
            if (_processManager == null) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.error("application has not been loaded");
                }
                return;
            }

            if (_processManager.isStarted() == true) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.error("application has already been stated");
                }
                return;
            }

            _processManager.start();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * アプリケーションを終了します.
     * 
     * @throws P2PException
     *             アプリケーションの終了に失敗した場合
     */
    public void stop() throws P2PException
    {
        if (_LOGGER.isDebugEnabled() == true) {
            _LOGGER.debug("stopping application");
        }

        _lock.lock();

        try {
            if (_processManager == null) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.error("application has not been loaded");
                }
                return;
            }

            // Stopping a manager that has not started does nothing, so stop may be called more
            // than once.
            if (_processManager.isStarted() == false) {
                if (_LOGGER.isDebugEnabled() == true) {
                    _LOGGER.error("application has not been stated");
                }
                return;
            }

            _processManager.stop(TIMEOUT);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * アプリケーションが読み込まれているかどうかを調べます.
     * 
     * @return アプリケーションが読み込まれていれば true 、それ以外の場合は false
     */
    public boolean isLoaded()
    {
        // Reads the field without the lock, so the answer may already be out of date when a
        // concurrent load runs.
        return _processManager != null;
    }

    /**
     * アプリケーションが開始しているかどうかを調べます.
     * 
     * @return アプリケーションが開始していれば true 、それ以外の場合は false
     */
    public boolean isStarted()
    {
        return (_processManager != null) && _processManager.isStarted();
    }

    /**
     * アプリケーションを終了します.
     * 
     * @param num
     *            終了コード
     */
    public static void exit(final int num)
    {
        // System.exit runs on a new thread, so the caller returns at once instead of blocking
        // while shutdown hooks run, including ShutdownHook, which needs _lock.
        new Thread(new Runnable() {
            public void run()
            {
                System.exit(num);
            }
        }).start();
    }

    /**
     * Shutdown時の処理を行うクラスです.
     * 
     */
    private class ShutdownHook extends Thread
    {
        /**
         * 処理を開始します.
         */
        @Override
        public void run()
        {
            if (_LOGGER.isDebugEnabled() == true) {
                _LOGGER.debug("running exit process");
            }

            // The hook takes the same lock as load, start and stop, so it waits for any of them
            // that is in progress before stopping.
            _lock.lock();

            try {
                if (_processManager == null) {
                    if (_LOGGER.isDebugEnabled() == true) {
                        _LOGGER.debug("application has not been loaded");
                    }
                } else if (_processManager.isStarted() == true) {
                    _processManager.stop(TIMEOUT);
                } else {
                    if (_LOGGER.isDebugEnabled() == true) {
                        _LOGGER.debug("application has not been started");
                    }
                }
            } catch (Exception ex) {
                // Exceptions are caught and logged here, since a shutdown hook has no caller to
                // pass them to.
                _LOGGER.error(ex.getMessage(), ex);
            } finally {
                _lock.unlock();
            }
        }
    }
}
