/*
 * Wraps one non-blocking SocketChannel and its SelectionKey with at most one outgoing payload, and
 * collects incoming bytes until the peer closes the stream. Once the connection is set up,
 * connect() completes it, stores the endpoints and sets the interest ops. sendData() writes until
 * the payload is drained and then closes the channel. recvData() reads 512-byte chunks into a
 * growing stream and, at end of stream, copies them into _recvData and closes. Each construction
 * and each read or write attempt updates _lastActiveTime, which getLastActiveTime returns.
 */
package jp.ixvidor.p2p.net.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * TCP送受信処理のデータです。
 */
public class ChannelHandler {
    /**
     * ロガーです。
     */
    private static Logger _LOGGER = Logger.getLogger(ChannelHandler.class);

    /**
     * ソケットチャネルです。
     */
    private SocketChannel _socketChannel = null;

    /**
     * セレクションキーです。
     */
    private SelectionKey _selectionKey = null;

    /**
     * 最大受信データ量です。
     */
    private int _maxDataSize = 0;

    /**
     * 送信データ用のNIOバッファです。
     */
    private ByteBuffer _sendDataBuffer = null;

    /**
     * 受信データ用のNIOバッファです。
     */
    private ByteBuffer _recvDataBuffer = null;

    /**
     * 受信したデータを格納するバイト配列です。
     */
    private ByteArrayOutputStream _recvByteArray = null;

    /**
     * 受信した結果のデータです。
     */
    private byte[] _recvData = null;

    /**
     * ローカルのアドレスです。
     */
    private TCPAddress _localAddress = null;

    /**
     * リモートのアドレスです。
     */
    private TCPAddress _remoteAddress = null;

    /**
     * 最終アクセス日時です。
     */
    private long _lastActiveTime = 0;

    /**
     * ハンドラを構築します。
     *
     * @param socketChannel ソケットチャネル
     * @param selectionKey セレクションキー
     * @param maxDataSize 最大受信データ量の上限(バイト数)
     */
    public ChannelHandler(SocketChannel socketChannel, SelectionKey selectionKey, int maxDataSize) {
        // The 512-byte buffer is reused on every read, so it limits only a single read call; the
        // total size is limited by _maxDataSize, checked against _recvByteArray. Both constructors
        // create these two objects before _init, because _init does not.
        this._recvDataBuffer = ByteBuffer.allocate(512);
        this._recvByteArray = new ByteArrayOutputStream();

        // Passing null leaves _sendDataBuffer null, so hasSendData() returns false and connect()
        // registers only OP_READ.
        _init(socketChannel, selectionKey, maxDataSize, null);
    }

    /**
     * ハンドラを構築します。
     *
     * @param socketChannel ソケットチャネル
     * @param selectionKey セレクションキー
     * @param maxDataSize 最大受信データ量の上限(バイト数)
     * @param sendData 送信データ
     */
    public ChannelHandler(SocketChannel socketChannel, SelectionKey selectionKey, int maxDataSize, byte[] sendData) {
        this._recvDataBuffer = ByteBuffer.allocate(512);
        this._recvByteArray = new ByteArrayOutputStream();

        _init(socketChannel, selectionKey, maxDataSize, sendData);
    }

    /**
     * ハンドラを初期化します。
     *
     * @param socketChannel ソケットチャネル
     * @param selectionKey セレクションキー
     * @param maxDataSize 最大受信データ量の上限(バイト数)
     * @param sendData 送信データ
     */
    private void _init(SocketChannel socketChannel, SelectionKey selectionKey, int maxDataSize, byte[] sendData) {
        this._socketChannel = socketChannel;
        this._selectionKey = selectionKey;
        this._maxDataSize = maxDataSize;
        this._lastActiveTime = System.currentTimeMillis();

        // 送信データが指定されている場合は、送信データ用のバッファを構築
        if (sendData != null) {
            // After put and flip the buffer has position 0 and limit equal to the payload length,
            // so write starts at the first byte; for 10 bytes, remaining() is 10. An empty array
            // still gives a non-null buffer, so hasSendData() is true.
            this._sendDataBuffer = ByteBuffer.allocate(sendData.length);
            this._sendDataBuffer.put(sendData);
            this._sendDataBuffer.flip();
        } else {
            this._sendDataBuffer = null;
        }

        // ローカルとリモートのアドレスを設定
        Socket socket = _socketChannel.socket();

        // If the channel is not yet connected, getInetAddress() returns null and getPort() returns
        // 0; connect() reads both again once the connection is finished.
        this._localAddress = new TCPAddress(socket.getLocalAddress(), socket.getLocalPort());
        this._remoteAddress = new TCPAddress(socket.getInetAddress(), socket.getPort());
    }

    /**
     * 送信するデータがあるかどうかを取得します。
     *
     * @return 送信するデータがある場合は、<code>true</code>
     */
    public boolean hasSendData() {
        // This depends only on whether a payload was given. It stays true after every byte has
        // been written, because the buffer is never reset to null.
        return (this._sendDataBuffer != null);
    }

    /**
     * 受信したデータを取得します。
     *
     * データの受信が完了していない場合は、<code>null</code>が返されます。
     *
     * @return 受信したデータ
     */
    public byte[] getRecvData() {
        // A handler built with send data always gets null here. For a receive-only handler, the
        // result stays null until recvData() reaches end of stream, and it also stays null if the
        // size limit closed the channel.
        if (this._sendDataBuffer != null) {
            return null;
        }

        return this._recvData;
    }

    /**
     * 接続処理を行います。
     *
     * @throws IOException 接続に失敗した場合
     */
    public void connect() throws IOException {
        // In non-blocking mode, false means the connection is still pending, so the method returns
        // and waits to be called again. A failed connection raises IOException from finishConnect.
        if (!this._socketChannel.finishConnect()) {
            return;
        }

        Socket socket = this._socketChannel.socket();

        // The connection is established now, so these endpoints replace the ones captured at
        // construction, which may have been incomplete.
        this._localAddress = new TCPAddress(socket.getLocalAddress(), socket.getLocalPort());
        this._remoteAddress = new TCPAddress(socket.getInetAddress(), socket.getPort());

        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug(_getLogString("connected"));
        }

        // OP_WRITE is added only when there is a payload; otherwise the key waits for readable
        // data only.
        if (this._sendDataBuffer != null) {
            this._selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        } else {
            this._selectionKey.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * データの送信処理を行います。<br>
     *
     * 送信が完了した場合は、接続を終了します。
     *
     * @throws IOException 送信に失敗した場合
     */
    public void sendData() throws IOException {
        // バッファにデータが残っている場合は、データを送信します。
        if (this._sendDataBuffer.remaining() > 0) {
            // A non-blocking write may send only part of the buffer, and the buffer position keeps
            // track of the progress. For 1000 bytes with 600 written, remaining() is 400 and the
            // next call continues from there.
            this._socketChannel.write(this._sendDataBuffer);
            this._lastActiveTime = System.currentTimeMillis();
        }

        // データの送信を完了した場合は、接続を終了します。
        if (this._sendDataBuffer.remaining() == 0) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(_getLogString("close channel"));
            }

            this._socketChannel.close();
        }
    }

    /**
     * データの受信処理を行います。<br>
     *
     * 受信が完了した場合は、接続を終了します。
     *
     * @throws IOException 受信に失敗した場合
     */
    public void recvData() throws IOException {
        // clear() resets the buffer to position 0 and limit 512; the previous chunk was already
        // copied out, so nothing is lost.
        this._recvDataBuffer.clear();

        // read returns -1 at end of stream, 0 when no bytes are ready, and otherwise the count
        // read, at most 512.
        int size = this._socketChannel.read(this._recvDataBuffer);
        this._lastActiveTime = System.currentTimeMillis();

        // 受信が完了した場合は、受信したデータをバイト配列から取り出します。
        if (size < 0) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(_getLogString("close channel"));
            }

            // The accumulated bytes are copied out before the close, which makes them available
            // through getRecvData().
            this._recvData = this._recvByteArray.toByteArray();

            this._socketChannel.close();

            return;
        }

        // データを受信できた場合は、データをバイト配列に格納
        if (size > 0) {
            byte[] buf = new byte[size];

            // flip makes [0, size) readable, so get copies exactly the bytes that were just read.
            this._recvDataBuffer.flip();
            this._recvDataBuffer.get(buf);

            this._recvByteArray.write(buf);
        }

        // 受信データが最大許容量を超えた場合は、接続を終了します。
        if (this._recvByteArray.size() > this._maxDataSize) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(_getLogString("close channel"));
            }

            this._socketChannel.close();

            return;
        }
    }

    /**
     * 接続を終了します。
     *
     * @throws IOException 接続を終了できない場合
     */
    public void close() throws IOException {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug(_getLogString("close channel"));
        }

        this._socketChannel.close();
    }

    /**
     * ローカルのアドレスを取得します。
     *
     * @return ローカルのアドレス
     */
    public TCPAddress getLocalAddress() {
        return this._localAddress;
    }

    /**
     * リモートのアドレスを取得します。
     *
     * @return リモートのアドレス
     */
    public TCPAddress getRemoteAddress() {
        return this._remoteAddress;
    }

    /**
     * 接続が終了しているかどうかを取得します。
     *
     * @return 接続が終了している場合は<code>true</code>
     */
    public boolean isClosed() {
        // This becomes true after any of the close calls in this class, including the ones inside
        // sendData and recvData.
        return !this._socketChannel.isOpen();
    }

    /**
     * 最終アクセス日時を取得します。
     *
     * @return 最終アクセス日時
     */
    public long getLastActiveTime() {
        return this._lastActiveTime;
    }

    /**
     * ログに記載する文字列を取得します。
     *
     * @param message メッセージ文字列
     * @return ログに記載する文字列
     */
    private String _getLogString(String message) {
        return _getLogString(message, "");
    }

    /**
     * ログに記載する文字列を取得します。
     *
     * @param message メッセージ文字列
     * @param postfix 追加の文字列
     * @return ログに記載する文字列
     */
    private String _getLogString(String message, String postfix) {
        // postfix is appended directly after the bracketed addresses. With the one-argument
        // overload it is empty, giving for example "close channel: [local=…][remote=…]".
        return String.format("%s: [local=%s][remote=%s]%s", message, this._localAddress, this._remoteAddress, postfix);
    }
}
