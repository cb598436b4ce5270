package jp.ixvidor.p2p.net;

import jp.ixvidor.p2p.Message;

/**
 * 受信メッセージを通知するためのリスナです。
 * 
 */
public interface MessengerListener {
    /**
     * メッセージの受信を通知します。
     * 
     * @param message
     *            受信したメッセージ
     */
    public void recvMessage(Message message);
}
