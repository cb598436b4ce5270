package example;

import jp.ixvidor.p2p.Message;

/**
 * 例のエージェントが送受信するメッセージです。
 */
public class Ping extends Message {
    /** シリアルバージョン */
    private static final long serialVersionUID = 4127702951266384561L;

    /** 送信した回数 */
    private int _count = 0;

    /**
     * 送信した回数を取得します。
     * 
     * @return 送信した回数
     */
    public int getCount() {
        return _count;
    }

    /**
     * 送信した回数を設定します。
     * 
     * @param count
     *            送信した回数
     */
    public void setCount(int count) {
        _count = count;
    }
}
