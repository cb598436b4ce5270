/*
 * Guards one shared state value with the instance monitor. Callers pin the state with tryLockState
 * while it is one of the accepted values, and release it with unlockState. changeState waits until
 * no other thread holds a pin. Pins are counted per thread, so nested locks need the same number
 * of unlocks, and a thread may change the state while holding its own pins.
 */
package jp.ixvidor.util.concurrent;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 状態と、その状態を保持するスレッドを管理するクラスです。
 * <p>
 * {@link #tryLockState(Object...)}で状態を保持している他のスレッドがある間、{@link #changeState(Object, Object...)}は待機します。
 * 呼び出し元のスレッド自身の保持は待機の対象になりません。
 * 
 * @param <T>
 *            状態の型
 */
public class StateSynchronizer<T> {
    /** 現在の状態 */
    private T _state = null;

    /** スレッドごとの保持数 */
    private HashMap<Thread, Integer> _holds = new HashMap<Thread, Integer>();

    /**
     * インスタンスを生成します。
     * 
     * @param state
     *            初期状態
     */
    public StateSynchronizer(T state) {
        _state = state;
    }

    /**
     * 現在の状態を取得します。
     * 
     * @return 現在の状態
     */
    public synchronized T getState() {
        return _state;
    }

    /**
     * 現在の状態が指定された状態かどうかを調べます。
     * 
     * @param state
     *            状態
     * @return 指定された状態の場合は{@code true}
     */
    public synchronized boolean isState(T state) {
        return (_state == null) ? (state == null) : _state.equals(state);
    }

    /**
     * 現在の状態が指定された状態のいずれかであれば、その状態を保持します。待機はしません。
     * 
     * @param states
     *            状態
     * @return 状態を保持した場合は{@code true}
     */
    @SafeVarargs
    public final synchronized boolean tryLockState(T... states) {
        // Matching uses equals through List.contains, so a null in states matches a null state. A
        // mismatch returns at once rather than waiting.
        if (!Arrays.asList(states).contains(_state)) {
            return false;
        }

        Integer count = _holds.get(Thread.currentThread());
        // The count is per thread: a second lock from the same thread goes from 1 to 2.
        _holds.put(Thread.currentThread(), (count == null) ? 1 : count + 1);

        return true;
    }

    /**
     * 呼び出し元のスレッドの保持を一つ解放します。
     */
    public synchronized void unlockState() {
        // The entry is put back only when the count was above 1, so it disappears at zero and
        // _holds.size() counts the threads that hold at least one pin. An unlock with no pin
        // changes nothing but still notifies.
        Integer count = _holds.remove(Thread.currentThread());

        if ((count != null) && (count > 1)) {
            _holds.put(Thread.currentThread(), count - 1);
        }

        // Wakes changeState waiters so they recheck the hold count.
        notifyAll();
    }

    /**
     * 他のスレッドの保持がなくなるのを待ち、状態を変更します。
     * 
     * @param state
     *            新しい状態
     * @param expected
     *            変更前の状態（指定された場合は、そのいずれかの状態からのみ変更します）
     */
    @SafeVarargs
    public final synchronized void changeState(T state, T... expected) {
        boolean interrupted = false;

        // 呼び出し元のスレッド自身の保持は数えない
        while (_holds.size() > (_holds.containsKey(Thread.currentThread()) ? 1 : 0)) {
            try {
                // wait releases the monitor, which lets other threads call unlockState.
                wait();
            } catch (InterruptedException ex) {
                // The interrupt is remembered and waiting goes on. The flag is restored after the
                // state change.
                interrupted = true;
            }
        }

        // An empty expected list always changes the state. Otherwise a current state outside the
        // list leaves it unchanged, and the caller is not told. Example: expected {RUNNING} while
        // the state is STOPPED does nothing.
        if ((expected.length == 0) || Arrays.asList(expected).contains(_state)) {
            _state = state;
            notifyAll();
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
