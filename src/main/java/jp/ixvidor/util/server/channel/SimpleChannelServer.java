/*
 * A TCP server driven by one selector thread that does all channel registration, I/O and closing.
 * start binds the socket and launches that thread. send opens a connecting non-blocking channel on
 * the caller's thread and queues it in _sendRequests; the selector thread registers it on its next
 * pass. Each channel gets a ChannelHandler, and once a handler is closed with received bytes,
 * those bytes go to the listeners. close only clears _running and wakes the selector, and the
 * thread closes every channel and the selector on its way out.
 */
package jp.ixvidor.util.server.channel;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.ixvidor.p2p.net.tcp.ChannelHandler;
import jp.ixvidor.p2p.net.tcp.DataPacket;
import jp.ixvidor.p2p.net.tcp.TCPAddress;
import jp.ixvidor.util.server.SimpleServer;

/**
 * 一つのセレクタスレッドでノンブロッキングの接続を処理するTCPサーバです。
 * <p>
 * 受け付けた接続と送信用の接続は{@link ChannelHandler}で処理し、受信したデータは{@link DataPacket}としてリスナに渡します。
 */
public class SimpleChannelServer extends SimpleServer {
    /** セレクタ */
    private Selector _selector = null;

    /** サーバソケットチャネル */
    private ServerSocketChannel _serverChannel = null;

    /** 実行中かどうか */
    private volatile boolean _running = false;

    /** 登録待ちの送信用チャネルと送信データ */
    private LinkedHashMap<SocketChannel, byte[]> _sendRequests = new LinkedHashMap<SocketChannel, byte[]>();

    /**
     * インスタンスを生成します。
     * 
     * @param localAddress
     *            待ち受けるアドレス
     */
    public SimpleChannelServer(InetSocketAddress localAddress) {
        super(localAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() throws IOException {
        _selector = Selector.open();
        _serverChannel = ServerSocketChannel.open();

        try {
            // If bind fails, the channel and selector just opened are closed before rethrowing, so
            // nothing leaks and the server stays unstarted.
            _serverChannel.socket().bind(getLocalAddress());
        } catch (IOException ex) {
            _serverChannel.close();
            _selector.close();
            throw ex;
        }

        // A channel must be non-blocking before it is registered with a selector, or register
        // throws IllegalBlockingModeException.
        _serverChannel.configureBlocking(false);
        _serverChannel.register(_selector, SelectionKey.OP_ACCEPT);

        // _running is set before the thread starts, so the loop's first check sees true.
        _running = true;
        startThread("SELECTOR", new Runnable() { //$NON-NLS-1$
            public void run() {
                _select();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void close() {
        // チャネルとセレクタはセレクタスレッドが閉じる
        _running = false;
        // wakeup makes a blocked select return, so the loop notices _running is false without
        // waiting out its timeout.
        _selector.wakeup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getServerAddress() {
        // Uses the port actually bound, so binding to port 0 reports the assigned port. The host
        // part stays as requested.
        return new InetSocketAddress(getLocalAddress().getAddress(), _serverChannel.socket().getLocalPort());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(byte[] data, InetSocketAddress address) throws IOException {
        SocketChannel channel = SocketChannel.open();

        try {
            channel.configureBlocking(false);
            // On a non-blocking channel, connect may finish at once or leave the connection
            // pending. Registration later picks the interest set for either case.
            channel.connect(address);
        } catch (IOException ex) {
            channel.close();
            throw ex;
        }

        // チャネルの登録はセレクタスレッドで行う
        synchronized (_sendRequests) {
            // Registering from another thread can block while select is running, so the selector
            // thread does it. Each send uses its own channel as the key, so concurrent sends do
            // not overwrite each other.
            _sendRequests.put(channel, data);
        }

        // Wakes select so the queued channel is registered on this pass, not after the select
        // timeout.
        _selector.wakeup();
    }

    /**
     * セレクタスレッドの処理を行います。
     */
    private void _select() {
        try {
            while (_running) {
                // The wait is clamped to between 1 and 1000 ms. select(0) would block with no
                // limit, and the cap keeps idle checks and shutdown prompt. Example: timeout 30000
                // gives 1000, and timeout 0 gives 1.
                _selector.select(Math.max(1, Math.min(getTimeout(), 1000)));
                _registerSendRequests();

                for (SelectionKey key : _selector.selectedKeys()) {
                    // The server channel's key is the acceptable one. Other keys without a handler
                    // are skipped.
                    if (key.isValid() && key.isAcceptable()) {
                        _accept();
                    } else if (key.attachment() != null) {
                        _handle(key, (ChannelHandler) key.attachment());
                    }
                }

                // Selected keys are not removed by the selector. Without this clear, the same keys
                // would be handled again on the next pass.
                _selector.selectedKeys().clear();
                _closeIdleChannels();
            }
        } catch (IOException ex) {
            // An IOException from select, registration or accept ends the loop. The finally block
            // still releases everything.
            fireError(ex);
        } finally {
            // Every registered channel is closed, including the server channel. Queued send
            // channels are then closed too, and their data is dropped.
            for (SelectionKey key : _selector.keys()) {
                _close(key.channel());
            }

            synchronized (_sendRequests) {
                for (SocketChannel channel : _sendRequests.keySet()) {
                    _close(channel);
                }

                _sendRequests.clear();
            }

            _close(_selector);
        }
    }

    /**
     * 送信用のチャネルをセレクタに登録します。
     * 
     * @throws IOException
     *             登録に失敗した場合
     */
    private void _registerSendRequests() throws IOException {
        synchronized (_sendRequests) {
            for (Map.Entry<SocketChannel, byte[]> request : _sendRequests.entrySet()) {
                SocketChannel channel = request.getKey();
                // 既に接続が完了している場合は、接続の完了を待たずに送信する
                int ops = channel.isConnected() ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE) : SelectionKey.OP_CONNECT;
                SelectionKey key = channel.register(_selector, ops);

                // getMaxDataSize is read when the channel is registered, so later changes do not
                // affect this handler.
                key.attach(new ChannelHandler(channel, key, getMaxDataSize(), request.getValue()));
            }

            // Cleared only after all entries are registered. Other threads calling send wait on
            // the lock meanwhile.
            _sendRequests.clear();
        }
    }

    /**
     * 接続を受け付けます。
     * 
     * @throws IOException
     *             登録に失敗した場合
     */
    private void _accept() throws IOException {
        SocketChannel channel = _serverChannel.accept();

        // accept on a non-blocking server channel returns null when no connection is pending.
        if (channel == null) {
            return;
        }

        channel.configureBlocking(false);
        // An accepted connection only reads, so its handler is built without outgoing data.
        SelectionKey key = channel.register(_selector, SelectionKey.OP_READ);
        key.attach(new ChannelHandler(channel, key, getMaxDataSize()));
    }

    /**
     * チャネルの接続、送信、受信を処理し、受信が完了したデータをリスナに渡します。
     * 
     * @param key
     *            セレクションキー
     * @param handler
     *            ハンドラ
     */
    private void _handle(SelectionKey key, ChannelHandler handler) {
        try {
            // isValid is checked before each ready test because those tests throw
            // CancelledKeyException on a cancelled key. An earlier step may cancel the key.
            if (key.isValid() && key.isConnectable()) {
                handler.connect();
            }

            if (key.isValid() && key.isWritable()) {
                handler.sendData();
            }

            if (key.isValid() && key.isReadable()) {
                handler.recvData();
            }
        } catch (IOException ex) {
            // A failure is reported and the handler is closed. The check below still runs.
            fireError(ex);
            _close(handler);
        }

        // Bytes are delivered only after the handler reports closed and holds received data, which
        // matches the one-message-per-connection rule. A handler that only sent data delivers
        // nothing.
        if (handler.isClosed() && (handler.getRecvData() != null)) {
            DataPacket packet = new DataPacket(handler.getLocalAddress(), handler.getRemoteAddress(), handler
                    .getRecvData());

            // The handler's TCPAddress pair is turned back into socket addresses for the
            // listeners.
            fireRecvData(packet.getData(), _toSocketAddress(packet.getRemoteAddress()), _toSocketAddress(packet
                    .getLocalAddress()));
        }
    }

    /**
     * アドレスをソケットアドレスに変換します。
     * 
     * @param address
     *            アドレス
     * @return ソケットアドレス
     */
    private static InetSocketAddress _toSocketAddress(TCPAddress address) {
        return new InetSocketAddress(address.getInetAddress(), address.getPort());
    }

    /**
     * タイムアウト時間を超えて動きのない接続を切断します。
     */
    private void _closeIdleChannels() {
        // Example: timeout 30000 at time 100000 gives limit 70000, so a handler last active at
        // 69999 is closed.
        long limit = System.currentTimeMillis() - getTimeout();

        // All keys are scanned. The server channel's key has no handler, so it is skipped.
        for (SelectionKey key : _selector.keys()) {
            ChannelHandler handler = (ChannelHandler) key.attachment();

            if (key.isValid() && (handler != null) && (handler.getLastActiveTime() < limit)) {
                _close(handler);
            }
        }
    }

    /**
     * ハンドラの接続を終了します。
     * 
     * @param handler
     *            ハンドラ
     */
    private void _close(ChannelHandler handler) {
        // Close errors are reported instead of thrown, so the loop and shutdown go on.
        try {
            handler.close();
        } catch (IOException ex) {
            fireError(ex);
        }
    }

    /**
     * チャネルまたはセレクタを閉じます。
     * 
     * @param closeable
     *            閉じる対象
     */
    private void _close(Closeable closeable) {
        // Close errors are reported instead of thrown, so shutdown goes on to the remaining
        // channels and the selector.
        try {
            closeable.close();
        } catch (IOException ex) {
            fireError(ex);
        }
    }
}
