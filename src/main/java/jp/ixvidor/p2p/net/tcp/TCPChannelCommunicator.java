/*
 * Connects SimpleChannelServer to the SimpleServerCommunicator base. The constructor reads a size
 * limit and a timeout once, from the keys and defaults below, and keeps them in fields.
 * createSimpleServer applies those values to each server it builds. startProcess returns the
 * started address as a TCPAddress. Messages are converted with SerializeMessageConverter.
 */
package jp.ixvidor.p2p.net.tcp;

import java.net.InetSocketAddress;

import jp.ixvidor.p2p.P2PException;
import jp.ixvidor.p2p.net.Address;
import jp.ixvidor.p2p.net.MessageConverter;
import jp.ixvidor.p2p.net.base.SerializeMessageConverter;
import jp.ixvidor.p2p.net.base.SimpleServerAddress;
import jp.ixvidor.p2p.net.base.SimpleServerCommunicator;
import jp.ixvidor.util.PropertyUtil;
import jp.ixvidor.util.server.SimpleServer;
import jp.ixvidor.util.server.channel.SimpleChannelServer;

/**
 * {@link SimpleChannelServer}を実装した{@link SimpleServerCommunicator}です。<br>
 *
 */
public class TCPChannelCommunicator extends SimpleServerCommunicator {
    /**
     * 最大データサイズ({@link SimpleServer#setMaxDataSize(int)})の初期値を設定するためのシステムのプロパティキーです。
     */
    public static final String PROPERTY_KEY_MAXDATASIZE = TCPChannelCommunicator.class.getName() + ".MAXDATASIZE";

    /**
     * タイムアウト時間({@link SimpleServer#setTimeout(long)})の初期値を設定するためのシステムのプロパティキーです。
     */
    public static final String PROPERTY_KEY_TIMEOUT = TCPChannelCommunicator.class.getName() + ".TIMEOUT";

    /**
     * 最大データサイズ({@link SimpleServer#setMaxDataSize(int)})のデフォルト値です。
     */
    public static final int DEFAULT_MAXDATASIZE = 2000000;

    /**
     * タイムアウト時間({@link SimpleServer#setTimeout(long)})のデフォルト値です。
     */
    public static final long DEFAULT_TIMEOUT = 30 * 1000L;

    /**
     * 最大データサイズ({@link SimpleServer#setMaxDataSize(int)})です。
     */
    private int _maxDataSize = 0;

    /**
     * タイムアウト時間({@link SimpleServer#setTimeout(long)})です。
     */
    private long _timeout = 0;

    /**
     * インスタンスを構築します。
     */
    public TCPChannelCommunicator() {
        // The values are read only here, so a property changed after construction has no effect on
        // this instance. The defaults are 2000000 bytes and 30 * 1000L = 30000 milliseconds.
        this._maxDataSize = PropertyUtil.getSystemInt(PROPERTY_KEY_MAXDATASIZE, DEFAULT_MAXDATASIZE);
        this._timeout = PropertyUtil.getSystemLong(PROPERTY_KEY_TIMEOUT, DEFAULT_TIMEOUT);
    }

    @Override
    protected SimpleServer createSimpleServer(InetSocketAddress localAddress) throws P2PException {
        SimpleChannelServer server = new SimpleChannelServer(localAddress);

        // Both limits are set before the server is returned, so the caller receives it already
        // configured.
        server.setTimeout(this._timeout);
        server.setMaxDataSize(this._maxDataSize);

        return server;
    }

    @Override
    protected MessageConverter createMessageConverter() throws P2PException {
        return new SerializeMessageConverter();
    }

    @Override
    protected Address startProcess() throws P2PException {
        // The cast expects the base class to return a SimpleServerAddress; any other type raises
        // ClassCastException. Rewrapping keeps the host and port but gives callers the TCPAddress
        // type, the same type that TCPAddressCreator produces.
        SimpleServerAddress address = (SimpleServerAddress) super.startProcess();

        return new TCPAddress(address.getInetAddress(), address.getPort());
    }

    /**
     * 最大データサイズ({@link SimpleServer#setMaxDataSize(int)})を取得します。
     *
     * @return 最大データサイズ
     */
    public int getMaxDataSize() {
        return this._maxDataSize;
    }

    /**
     * タイムアウト時間({@link SimpleServer#setTimeout(long)})を取得します。
     *
     * @return タイムアウト時間(ミリ秒)
     */
    public long getTimeout() {
        return this._timeout;
    }
}
