package jp.ixvidor.p2p.event;

import jp.ixvidor.p2p.net.Address;

/**
 * データ送信イベント
 * <p>
 * このイベントは、データの送信が完了した際に発行されます。
 *
 */
public class DataSentEvent extends EventDispatcherEvent {
    private static final long serialVersionUID = 6649329390226071761L;

    /** 送信データ */
    private byte[] _data = null;

    /** 到達先アドレス */
    private Address _toAddress = null;

    /**
     * コンストラクタ
     *
     * @param data
     *            送信データ
     * @param toAddress
     *            到達先アドレス
     * @param source
     *            イベントソース
     */
    public DataSentEvent(byte[] data, Address toAddress, Object source) {
        // The source must not be null; see EventDispatcherEvent.
        super(source);

        // The array is kept as passed, not copied; changes after firing are visible to every
        // listener.
        _data = data;
        _toAddress = toAddress;
    }

    /**
     * 送信データを取得します。
     *
     * @return 送信データ
     */
    public byte[] getData() {
        return _data;
    }

    /**
     * 送信データの到達先アドレスを取得します。
     *
     * @return 到達先アドレス
     */
    public Address getToAddress() {
        return _toAddress;
    }
}
