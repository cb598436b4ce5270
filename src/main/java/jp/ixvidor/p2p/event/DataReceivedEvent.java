package jp.ixvidor.p2p.event;

import jp.ixvidor.p2p.net.Address;

/**
 * データ受信イベント
 * <p>
 * このイベントは、データの受信が完了した際に発行されます。
 * 
 */
public class DataReceivedEvent extends EventDispatcherEvent {
    private static final long serialVersionUID = 5393531950237571928L;

    /** 受信データ */
    private byte[] _data = null;

    /** 到達先アドレス */
    private Address _toAddress = null;

    /** 送信元アドレス */
    private Address _fromAddress = null;

    /**
     * コンストラクタ
     * 
     * @param data
     *            受信データ
     * @param toAddress
     *            到達先アドレス
     * @param fromAddress
     *            送信元アドレス
     * @param source
     *            イベントソース
     */
    public DataReceivedEvent(byte[] data, Address toAddress,
            Address fromAddress, Object source) {
        // The source must not be null; see EventDispatcherEvent.
        super(source);

        // The array and addresses are kept as passed, not copied, so the sender and every listener
        // share one array and see any later change to it.
        _data = data;
        _toAddress = toAddress;
        _fromAddress = fromAddress;
    }

    /**
     * 受信したデータを取得します。
     * 
     * @return 受信したデータ
     */
    public byte[] getData() {
        // Returns the stored array itself, so writes to it affect every other holder.
        return _data;
    }

    /**
     * 受信データの到達先アドレスを取得します。
     * 
     * @return 到達先アドレス
     */
    public Address getToAddress() {
        return _toAddress;
    }

    /**
     * 受信データの送信元アドレスを取得します。
     * 
     * @return 送信元アドレス
     */
    public Address getFromAddress() {
        return _fromAddress;
    }
}
