package jp.ixvidor.util.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * 一つのメッセージを一つのデータとして送受信するサーバの抽象クラスです。
 * <p>
 * TCPでは一つの接続で一つのメッセージを送ります（接続し、全てのバイトを書き込んで切断する）。受信側はストリームの終わりまで読み込みます。
 * 最大データサイズを超えるデータは破棄し、タイムアウト時間を超えて動きのない接続は切断します。
 */
public abstract class SimpleServer {
    /** 待ち受けるアドレス */
    private InetSocketAddress _localAddress = null;

    /** タイムアウト時間（ミリ秒） */
    private long _timeout = 30 * 1000L;

    /** 最大データサイズ（バイト数） */
    private int _maxDataSize = Integer.MAX_VALUE;

    /** リスナ */
    private ArrayList<SimpleServerListener> _listeners = new ArrayList<SimpleServerListener>();

    /** 受信処理のスレッド */
    private Thread _thread = null;

    /**
     * インスタンスを生成します。
     * 
     * @param localAddress
     *            待ち受けるアドレス（ポート0は任意の空きポート）
     */
    protected SimpleServer(InetSocketAddress localAddress) {
        _localAddress = localAddress;
    }

    /**
     * サーバを開始します。
     * 
     * @throws IOException
     *             アドレスに割り当てられない場合
     */
    public abstract void start() throws IOException;

    /**
     * 受信処理のスレッドが終了するように、ソケットを閉じるなどします。
     * 
     * @throws IOException
     *             ソケットを閉じられない場合
     */
    protected abstract void close() throws IOException;

    /**
     * 割り当てられたアドレスを取得します。
     * 
     * @return 待ち受けるアドレスと実際のポート
     */
    public abstract InetSocketAddress getServerAddress();

    /**
     * データを送信します。
     * 
     * @param data
     *            送信するデータ
     * @param address
     *            送信先のアドレス
     * @throws IOException
     *             送信に失敗した場合
     */
    public abstract void send(byte[] data, InetSocketAddress address) throws IOException;

    /**
     * サーバを停止し、スレッドの終了をタイムアウト時間まで待ちます。
     */
    public void stop() {
        stop(_timeout);
    }

    /**
     * サーバを停止し、スレッドの終了を指定された時間まで待ちます。
     * 
     * @param timeout
     *            待機する時間（ミリ秒）
     */
    public void stop(long timeout) {
        if (_thread == null) {
            return;
        }

        try {
            close();
            _thread.join(timeout);
        } catch (Exception ex) {
            fireError(ex);
        }

        _thread = null;
    }

    /**
     * 受信処理のスレッドを開始します。
     * 
     * @param name
     *            スレッド名（クラス名に続けます）
     * @param process
     *            受信処理
     */
    protected void startThread(String name, Runnable process) {
        _thread = new Thread(process, getClass().getSimpleName() + "." + name); //$NON-NLS-1$
        _thread.start();
    }

    /**
     * 待ち受けるアドレスを取得します。
     * 
     * @return 待ち受けるアドレス
     */
    protected InetSocketAddress getLocalAddress() {
        return _localAddress;
    }

    /**
     * タイムアウト時間を取得します。
     * 
     * @return タイムアウト時間（ミリ秒）
     */
    protected long getTimeout() {
        return _timeout;
    }

    /**
     * タイムアウト時間を設定します。
     * 
     * @param timeout
     *            タイムアウト時間（ミリ秒）
     */
    public void setTimeout(long timeout) {
        _timeout = timeout;
    }

    /**
     * 最大データサイズを取得します。
     * 
     * @return 最大データサイズ（バイト数）
     */
    protected int getMaxDataSize() {
        return _maxDataSize;
    }

    /**
     * 最大データサイズを設定します。
     * 
     * @param maxDataSize
     *            最大データサイズ（バイト数）
     */
    public void setMaxDataSize(int maxDataSize) {
        _maxDataSize = maxDataSize;
    }

    /**
     * リスナを追加します。
     * 
     * @param listener
     *            リスナ
     */
    public void addSimpleServerListener(SimpleServerListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    /**
     * 受信したデータをリスナに通知します。
     * 
     * @param data
     *            受信したデータ
     * @param remoteAddress
     *            送信元のアドレス
     * @param localAddress
     *            受信したアドレス
     */
    protected void fireRecvData(byte[] data, InetSocketAddress remoteAddress, InetSocketAddress localAddress) {
        for (SimpleServerListener listener : _getListeners()) {
            listener.recvData(data, remoteAddress, localAddress);
        }
    }

    /**
     * エラーをリスナに通知します。
     * 
     * @param ex
     *            発生した例外
     */
    protected void fireError(Exception ex) {
        for (SimpleServerListener listener : _getListeners()) {
            listener.error(ex);
        }
    }

    /**
     * リスナの一覧の複製を取得します。
     * 
     * @return リスナの一覧
     */
    private ArrayList<SimpleServerListener> _getListeners() {
        synchronized (_listeners) {
            return new ArrayList<SimpleServerListener>(_listeners);
        }
    }
}
