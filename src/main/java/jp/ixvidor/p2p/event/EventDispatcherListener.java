package jp.ixvidor.p2p.event;

/**
 * イベントリスナー
 * <p>
 * このインターフェースは、イベントディスパッチャーから発行されたイベントを受け取るリスナーを表す
 * インターフェースです。
 * </p>
 * 
 */
public interface EventDispatcherListener {
    /**
     * イベントを受け取り、イベントに応じた処理を実行します。
     * 
     * @param event
     *            イベント
     */
    public abstract void perform(EventDispatcherEvent event);
}
