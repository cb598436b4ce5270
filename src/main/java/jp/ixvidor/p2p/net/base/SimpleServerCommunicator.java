/*
 * Communicator built on a SimpleServer that a subclass creates through createSimpleServer.
 * startProcess turns the configured local address into a socket address to bind, then creates the
 * server, registers a listener on it and starts it. It then records the address the server
 * actually reports, which start returns. sendProcess sends bytes to the host and port of a
 * SimpleServerAddress. Data arriving through the server listener is wrapped into
 * SimpleServerAddress pairs and passed to Communicator.recvData.
 */
package jp.ixvidor.p2p.net.base;

import java.io.IOException;
import java.net.InetSocketAddress;

import jp.ixvidor.p2p.P2PException;
import jp.ixvidor.p2p.UnknownAddressException;
import jp.ixvidor.p2p.net.Address;
import jp.ixvidor.p2p.net.Communicator;
import jp.ixvidor.util.server.SimpleServer;
import jp.ixvidor.util.server.SimpleServerListener;

import org.apache.log4j.Logger;

/**
 * 同種クラス間でメッセージのやり取りを行う抽象クラスです。
 *
 */
public abstract class SimpleServerCommunicator extends Communicator {
    /** ログ出力用ロガー */
    private static Logger _LOGGER = Logger.getLogger(SimpleServerCommunicator.class);
    /**
     * Address the server reported after starting; it is null before the first start and is shown
     * in log strings.
     */
    private SimpleServerAddress _serverAddress = null;

    private SimpleServer _server = null;

    /**
     * 実装クラスでの通信処理開始に先立ち{@link #createSimpleServer(InetSocketAddress)}を呼び出して
     * {@link SimpleServer}を作成します。 {@link #startProcess()}では、こうして作成した{@link SimpleServer}を用いて通信処理を開始します。
     */
    protected abstract SimpleServer createSimpleServer(InetSocketAddress local)
            throws P2PException;

    /**
     * {@inheritDoc}
     */
    @Override
    protected Address startProcess() throws P2PException {
        if(_LOGGER.isDebugEnabled()) {
            _LOGGER.debug(_getLogString("starting communicator"));
        }

        InetSocketAddress socket_address = null;
        Address           address      = getAddress();

        // 送信元アドレスの設定
        if(address instanceof SimpleServerAddress) {
            SimpleServerAddress local_address = (SimpleServerAddress)address;

            // With a host, that host and port are bound. With only a port, the wildcard address is
            // bound on that port. With neither, port 0 lets the system pick a free port.
            if(local_address.getInetAddress() != null) {
                socket_address = new InetSocketAddress(local_address.getInetAddress(), local_address
                        .getPort());
            } else if(local_address.getPort() != 0) {
                socket_address = new InetSocketAddress(local_address.getPort());
            } else {
                socket_address = new InetSocketAddress(0);
            }
        } else if(address.equals(Address.ANY_ADDRESS)) {
            // ANY_ADDRESS likewise binds the wildcard address with a system-chosen port.
            socket_address = new InetSocketAddress(0);
        } else {
            // Any other Address type cannot be bound and is rejected.
            throw new UnknownAddressException("unsupported address: " + address);
        }

        try {
            _server = createSimpleServer(socket_address);
            _server.addSimpleServerListener(new SimpleServerListenerImpl());
            _server.start();
        } catch(IOException ex) {
            // On an IOException, a server that was already created is stopped and cleared before
            // the error is wrapped.
            if(_server != null) {
                _server.stop();
                _server = null;
            }

            throw new P2PException(ex);
        }

        // サーバアドレスを設定
        InetSocketAddress server_address = _server.getServerAddress();
        // Read back from the server, so a requested port 0 is replaced by the real port.
        _serverAddress = new SimpleServerAddress(server_address.getAddress(), server_address
                .getPort());

        if(_LOGGER.isDebugEnabled()) {
            _LOGGER.debug(_getLogString("started communicator"));
        }

        return _serverAddress;
    }

    /**
     * {@inheritDoc}
     *
     * 実装クラスでの通信処理停止に際し、現在受け付けている接続を{@link SimpleServer}を通して終了させます。
     *
     */
    @Override
    protected void stopProcess(long timeout) throws P2PException {
        if(_LOGGER.isDebugEnabled()) {
            _LOGGER.debug(_getLogString("stopping communicator"));
        }

        // The reference is dropped after stopping; startProcess always creates a new server.
        if(_server != null) {
            _server.stop(timeout);
            _server = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void sendProcess(byte[] data, Address address) throws P2PException {
        if(address instanceof SimpleServerAddress) {
            SimpleServerAddress server_address = (SimpleServerAddress)address;

            try {
                _server.send(data, new InetSocketAddress(server_address.getInetAddress(),
                        server_address.getPort()));
            } catch(IOException ex) {
                throw new P2PException(ex);
            }
        } else {
            // Other Address types, ANY_ADDRESS included, are rejected.
            throw new UnknownAddressException(address);
        }
    }

    private void _recvData(byte[] data, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress) {
        // The server reports remote then local, while Communicator.recvData takes receiving then
        // sending, so the local address becomes to_address.
        Address to_address = new SimpleServerAddress(localAddress.getAddress(), localAddress.getPort());
        Address from_address = new SimpleServerAddress(remoteAddress.getAddress(), remoteAddress.getPort());

        recvData(data, to_address, from_address);
    }

    /**
     * ログ文字列を生成します。
     *
     * @param message
     * @return
     */
    private String _getLogString(String message) {
        String fmt = "%s: [class=%s][localAddress=%s]";
        // Before the first start, _serverAddress is null and the log shows localAddress=null.
        return String.format(fmt, message, this.getClass().getSimpleName(), _serverAddress);
    }

    private class SimpleServerListenerImpl implements SimpleServerListener {
        /**
         * {@inheritDoc}
         */
        public void error(Exception ex) {
            // Server errors are only logged at debug level and do not change the communicator's
            // state.
            _LOGGER.debug(ex.getMessage(), ex);
        }

        /**
         * {@inheritDoc}
         */
        public void recvData(byte[] data, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress) {
            // Hands server data to the outer communicator.
            SimpleServerCommunicator.this._recvData(data, remoteAddress, localAddress);
        }
    }
}
