package jp.ixvidor.p2p.agent.processor;

/**
 * スレッドタスク
 *
 */
public abstract class ThreadTask {
    /**
     * 処理を実行します。
     */
    public abstract void perform();
}
