package jp.ixvidor.p2p;

/**
 * フレームワークで発生する例外の基底クラス
 */
public class P2PException extends Exception {
    /**
     * インスタンスを生成します。
     */
    public P2PException() {
    }

    /**
     * インスタンスを生成します。
     * 
     * @param message
     *            例外の内容を表すメッセージ
     * @param ex
     *            起因例外
     */
    public P2PException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * インスタンスを生成します。
     * 
     * @param message
     *            例外の内容を表すメッセージ
     */
    public P2PException(String message) {
        super(message);
    }

    /**
     * インスタンスを生成します。
     * 
     * @param ex
     *            起因例外
     */
    public P2PException(Throwable ex) {
        // With only a cause, the message becomes the cause's toString, or null when the cause is
        // null.
        super(ex);
    }
}
