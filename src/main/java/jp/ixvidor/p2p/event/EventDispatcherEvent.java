/*
 * Base type of the events that EventDispatcher passes to its listeners; it adds nothing to
 * EventObject but its own serialVersionUID.
 */
package jp.ixvidor.p2p.event;

import java.util.EventObject;

/**
 * イベントディスパッチャーのイベント
 * <p>
 * このクラスは、イベントディスパッチャーから送信されるイベントを表すクラスです。
 * 
 */
public class EventDispatcherEvent extends EventObject {
    private static final long serialVersionUID = -5909011650188792665L;

    /**
     * コンストラクタ
     * 
     * @param source
     *            イベントソース
     */
    public EventDispatcherEvent(Object source) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
    }
}
