package jp.ixvidor.p2p.net;

/**
 * メッセージの受信を通知するリスナです。
 * 
 */
public interface CommunicatorListener {
    /**
     * 他ノードからデータを受信しました。
     * 
     * @param data
     *            受信したデータ
     * @param recvAddress
     *            受信側アドレス
     * @param sendAddress
     *            送信側アドレス
     */
    public void recvData(byte[] data, Address recvAddress, Address sendAddress);
}
