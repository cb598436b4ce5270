/*
 * A UDP server in which each datagram is one message. start binds one DatagramSocket and runs a
 * receive thread that hands each datagram's bytes to the listeners. send writes to the same socket
 * from the calling thread. close closes the socket, which ends the receive loop.
 */
package jp.ixvidor.util.server.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import jp.ixvidor.util.server.SimpleServer;

/**
 * 一つのデータグラムソケットで送受信するUDPサーバです。一つのデータグラムが一つのメッセージです。
 */
public class SimpleDatagramServer extends SimpleServer {
    /** データグラムの最大サイズ */
    private static final int _MAX_DATAGRAM_SIZE = 65536;

    /** データグラムソケット */
    private DatagramSocket _socket = null;

    /**
     * インスタンスを生成します。
     * 
     * @param localAddress
     *            待ち受けるアドレス
     */
    public SimpleDatagramServer(InetSocketAddress localAddress) {
        super(localAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() throws IOException {
        _socket = new DatagramSocket(getLocalAddress());
        startThread("RECEIVE", new Runnable() { //$NON-NLS-1$
            public void run() {
                _recv();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void close() {
        _socket.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getServerAddress() {
        return new InetSocketAddress(getLocalAddress().getAddress(), _socket.getLocalPort());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(byte[] data, InetSocketAddress address) throws IOException {
        _socket.send(new DatagramPacket(data, data.length, address));
    }

    /**
     * データグラムを受信し、最大データサイズ以下のものをリスナに渡します。
     */
    private void _recv() {
        // One buffer serves every receive. 65536 covers the largest UDP payload. Each delivery
        // gets its own copy trimmed to the datagram's length, so later receives never change what
        // a listener was given.
        byte[] buf = new byte[_MAX_DATAGRAM_SIZE];

        while (!_socket.isClosed()) {
            // A fresh packet is made each pass because receive shrinks a packet's length to the
            // last datagram's size. Reusing one would cut off longer datagrams.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                _socket.receive(packet);
            } catch (IOException ex) {
                // A receive that fails because close() closed the socket is expected during
                // shutdown and is not reported. The loop condition then ends the thread.
                if (!_socket.isClosed()) {
                    fireError(ex);
                }

                continue;
            }

            // Larger datagrams are dropped with no error. Example: with a maximum of 1000, a
            // 1200-byte datagram is discarded. The default maximum, Integer.MAX_VALUE, drops
            // nothing.
            if (packet.getLength() <= getMaxDataSize()) {
                // The local address given to listeners is the server's bound address, not the
                // datagram's actual destination.
                fireRecvData(Arrays.copyOf(buf, packet.getLength()), (InetSocketAddress) packet.getSocketAddress(),
                        getServerAddress());
            }
        }
    }
}
