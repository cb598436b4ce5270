/*
 * A blocking TCP server that reads each accepted connection until the peer closes it, hands the
 * bytes to listeners, and can send one payload per new outgoing connection. start binds the server
 * socket, creates a fixed pool of _threadCount threads and starts an accept thread. _accept
 * registers each accepted socket in _sockets and submits _recv to the pool, and _recv removes the
 * socket again when it is done. close and stop tear this down in the reverse direction.
 * setThreadCount only takes effect if it is called before start, since the pool size is read
 * there.
 */
package jp.ixvidor.util.server.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.ixvidor.util.server.SimpleServer;

/**
 * ブロッキングのソケットで通信するTCPサーバです。
 * <p>
 * 受け付けた接続は指定された数のスレッドで読み込みます。
 */
public class SimpleSocketServer extends SimpleServer {
    /** 受信スレッド数 */
    private int _threadCount = 1;

    /** サーバソケット */
    private ServerSocket _serverSocket = null;

    /** 受信スレッドプール */
    private ExecutorService _threadPool = null;

    /** 受け付けた接続 */
    private HashSet<Socket> _sockets = new HashSet<Socket>();

    /**
     * インスタンスを生成します。
     * 
     * @param localAddress
     *            待ち受けるアドレス
     */
    public SimpleSocketServer(InetSocketAddress localAddress) {
        super(localAddress);
    }

    /**
     * 受信スレッド数を設定します。
     * 
     * @param threadCount
     *            受信スレッド数
     */
    public void setThreadCount(int threadCount) {
        _threadCount = threadCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() throws IOException {
        _serverSocket = new ServerSocket();

        try {
            // If bind fails, the socket is closed before the exception is rethrown, so no unbound
            // socket stays open and no threads are started.
            _serverSocket.bind(getLocalAddress());
        } catch (IOException ex) {
            _serverSocket.close();
            throw ex;
        }

        _threadPool = Executors.newFixedThreadPool(_threadCount);
        // The accept loop runs on its own thread, so start returns as soon as the socket is bound.
        startThread("ACCEPT", new Runnable() { //$NON-NLS-1$
            public void run() {
                _accept();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void close() throws IOException {
        _serverSocket.close();
        // shutdownNow drops queued _recv tasks that never ran, so their sockets are closed only by
        // the loop below.
        _threadPool.shutdownNow();

        // 読み込み中のスレッドはソケットを閉じるまで終わらない
        synchronized (_sockets) {
            // The lock is the same one that _accept and _recv take, so the set cannot change while
            // it is being iterated.
            for (Socket socket : _sockets) {
                socket.close();
            }
        }
    }

    /**
     * サーバを停止し、受け付けた接続を閉じて、受信スレッドの終了を指定された時間まで待ちます。
     * 
     * @param timeout
     *            待機する時間（ミリ秒）
     */
    @Override
    public void stop(long timeout) {
        super.stop(timeout);

        // _threadPool is null when start was never called or failed at bind, and then there is
        // nothing to wait for.
        if (_threadPool != null) {
            try {
                // Blocks for at most timeout milliseconds while the pool threads finish.
                _threadPool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                fireError(ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getServerAddress() {
        // Combines the configured host with the port actually bound, so a configured port of 0
        // reports the port the system chose; this only works after start has created
        // _serverSocket.
        return new InetSocketAddress(getLocalAddress().getAddress(), _serverSocket.getLocalPort());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(byte[] data, InetSocketAddress address) throws IOException {
        // Each send opens a fresh connection and closes it after writing, and that close is what
        // ends the peer's read loop in _recv.
        Socket socket = new Socket();

        try {
            // getTimeout is cast to int for both the connect limit and the socket timeout; with
            // Socket, 0 means no limit.
            socket.connect(address, (int) getTimeout());
            socket.setSoTimeout((int) getTimeout());

            OutputStream output = socket.getOutputStream();
            output.write(data);
            output.flush();
        } finally {
            socket.close();
        }
    }

    /**
     * 接続を受け付け、受信スレッドに渡します。
     */
    private void _accept() {
        // Closing _serverSocket ends this loop: accept throws, the check in the catch suppresses
        // the report, and the while condition then exits.
        while (!_serverSocket.isClosed()) {
            try {
                final Socket socket = _serverSocket.accept();

                synchronized (_sockets) {
                    // The socket is registered before its task is submitted, so close can still
                    // reach it while the task is only queued.
                    _sockets.add(socket);
                }

                _threadPool.submit(new Runnable() {
                    public void run() {
                        _recv(socket);
                    }
                });
            } catch (Exception ex) {
                // Errors are only reported while the server is open, because closing it makes
                // accept fail as a normal part of shutdown.
                if (!_serverSocket.isClosed()) {
                    fireError(ex);
                }
            }
        }
    }

    /**
     * 接続からストリームの終わりまで読み込み、受信したデータをリスナに渡します。
     * <p>
     * 最大データサイズを超えた場合、またはタイムアウト時間を超えて動きがない場合は、データを破棄して切断します。
     * 
     * @param socket
     *            受け付けた接続
     */
    private void _recv(Socket socket) {
        try {
            // A read that waits longer than the timeout throws SocketTimeoutException, an
            // IOException, so the partial data is dropped and the error is reported.
            socket.setSoTimeout((int) getTimeout());

            InputStream input = socket.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int size;

            // read returns -1 only at end of stream, when the peer shuts its output or closes, so
            // one message is whatever one connection carried.
            while ((size = input.read(buf)) >= 0) {
                data.write(buf, 0, size);

                // Checked after each chunk of up to 512 bytes: with a limit of 1000, the second
                // full read brings the total to 1024 bytes, and the data is discarded without
                // notifying listeners.
                if (data.size() > getMaxDataSize()) {
                    return;
                }
            }

            // Listeners get the bytes with the remote address as the sender and the local address
            // as the receiver.
            fireRecvData(data.toByteArray(), (InetSocketAddress) socket.getRemoteSocketAddress(),
                    (InetSocketAddress) socket.getLocalSocketAddress());
        } catch (IOException ex) {
            fireError(ex);
        } finally {
            // Removal runs on every path, including the oversize return, so _sockets holds only
            // connections still being read.
            synchronized (_sockets) {
                _sockets.remove(socket);
            }

            try {
                socket.close();
            } catch (IOException ex) {
                fireError(ex);
            }
        }
    }
}
