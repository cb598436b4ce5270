/*
 * A P2PException raised for a query about an agent that is not loaded or does not exist. It
 * carries at most a message and no cause.
 */
package jp.ixvidor.p2p;

/**
 * 未ロードまたは存在しないエージェントへの問い合わせを示す例外です。
 */
public class UnknownAgentException extends P2PException {

    /** シリアルID */
    private static final long serialVersionUID = -3985057579663910931L;

    /**
     * インスタンスを生成します。
     */
    public UnknownAgentException() {
    }

    /**
     * インスタンスを生成します。
     * 
     * @param message
     *            例外の内容を表すメッセージ
     */
    public UnknownAgentException(String message) {
        super(message);
    }
}
