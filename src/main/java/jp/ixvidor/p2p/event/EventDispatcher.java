/*
 * Keeps one list of listeners for the whole process, in a static field, and hands each event to
 * them in the order they were added. Add and remove lock the list. Firing copies the list under
 * the lock and calls the listeners outside it, so a listener may add or remove listeners during
 * delivery without affecting the current round.
 */
package jp.ixvidor.p2p.event;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * イベントディスパッチャー
 * <p>
 * このクラスは、イベント発行機能を提供します。
 * 
 */
public class EventDispatcher {
    /** ロガー */
    private final static Logger _LOGGER = Logger
            .getLogger(EventDispatcher.class);

    /** イベントリスナー */
    private final static ArrayList<EventDispatcherListener> _LISTENERS = new ArrayList<EventDispatcherListener>();

    /**
     * イベントリスナーを追加します。
     * 
     * @param listener
     *            イベントリスナー
     */
    public static void addEventDispatcherListener(
            EventDispatcherListener listener) {
        synchronized (_LISTENERS) {
            // The same listener may be added twice and is then called twice per event; remove
            // takes out only its first occurrence.
            _LISTENERS.add(listener);
        }
    }

    /**
     * イベントリスナーを削除します。
     * 
     * @param listener
     *            イベントリスナー
     */
    public static void removeEventDispatcherListener(
            EventDispatcherListener listener) {
        synchronized (_LISTENERS) {
            _LISTENERS.remove(listener);
        }
    }

    /**
     * イベントを発行します。
     * 
     * @param event
     *            イベント
     */
    public static void fireEventDispatcherEvent(EventDispatcherEvent event) {
        ArrayList<EventDispatcherListener> listeners;

        synchronized (_LISTENERS) {
            listeners = new ArrayList<EventDispatcherListener>(_LISTENERS);
        }

        for (EventDispatcherListener listener : listeners) {
            // An exception from one listener is logged, and delivery goes on to the next listener.
            try {
                listener.perform(event);
            } catch (Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
