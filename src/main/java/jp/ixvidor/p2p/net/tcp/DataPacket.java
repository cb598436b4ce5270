package jp.ixvidor.p2p.net.tcp;

/**
 * TCP送受信処理で処理されるデータです。
 */
public class DataPacket {
    /**
     * ローカルアドレスです。
     */
    private TCPAddress _localAddress = null;

    /**
     * リモートアドレスです。
     */
    private TCPAddress _remoteAddress = null;

    /**
     * データです。
     */
    private byte[] _data = null;

    /**
     * データパケットを構築します。
     *
     * @param localAddress ローカルのアドレス
     * @param remoteAddress リモートのアドレス
     * @param data データ
     */
    public DataPacket(TCPAddress localAddress, TCPAddress remoteAddress, byte[] data) {
        this._localAddress = localAddress;
        this._remoteAddress = remoteAddress;
        this._data = data;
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
     * データを取得します。
     *
     * @return データ
     */
    public byte[] getData() {
        return this._data;
    }
}
