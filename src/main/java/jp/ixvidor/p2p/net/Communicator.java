/*
 * Base for transports that exchange raw bytes with peers of the same kind. It drives a subclass
 * through a state cycle held in a StateSynchronizer: INIT, STARTING, RUNNING, STOPPING, and back
 * to INIT. start creates the message converter and calls startProcess, and stop calls stopProcess
 * and drops the converter; on failure each one restores the state it began from. sendData passes
 * bytes to sendProcess only when the state lock for RUNNING is obtained. Subclasses deliver
 * incoming bytes through recvData, which fires a dispatcher event and then calls every registered
 * listener.
 */
package jp.ixvidor.p2p.net;

import java.util.ArrayList;

import jp.ixvidor.p2p.P2PException;
import jp.ixvidor.p2p.event.DataReceivedEvent;
import jp.ixvidor.p2p.event.DataSentEvent;
import jp.ixvidor.p2p.event.EventDispatcher;
import jp.ixvidor.util.concurrent.StateSynchronizer;

import org.apache.log4j.Logger;

/**
 * 同種クラス間でメッセージのやり取りを行う抽象クラスです。
 * 
 */
public abstract class Communicator {
    /** ログ出力用ロガー */
    private static final Logger _LOGGER = Logger.getLogger(Communicator.class);

    /**
     * Local address to bind. It starts as ANY_ADDRESS and must be set through setAddress before
     * start if a subclass is to read a specific one from getAddress.
     */
    private Address _address = Address.ANY_ADDRESS;

    /**
     * Address reported by startProcess; start returns it again when it does not start anew.
     */
    private Address _communicationAddress = null;

    /**
     * Created in start before startProcess and set to null after a successful stop, so
     * getMessageConverter returns null outside that span.
     */
    private MessageConverter _messageConverter = null;

    private ArrayList<CommunicatorListener> _listeners = new ArrayList<CommunicatorListener>();

    private StateSynchronizer<State> _syncState = null;

    public Communicator() {
        _syncState = new StateSynchronizer<State>(State.INIT);
    }

    /**
     * 通信処理を開始します。
     * 
     * @return 通信状態を表すアドレス情報
     * 
     * @throws P2PException
     *             通信処理の開始に失敗した場合
     */
    protected abstract Address startProcess() throws P2PException;

    /**
     * 通信処理を停止します。
     * 
     * @param timeout
     *            処理を停止するための時間(ミリ秒)
     * 
     * @throws P2PException
     *             通信処理の停止に失敗した場合
     */
    protected abstract void stopProcess(long timeout) throws P2PException;

    /**
     * データを送信します。
     * 
     * @param data
     *            送信するデータ
     * @param address
     *            データの送信先を表すアドレス情報
     * 
     * @throws P2PException
     *             送信に失敗した場合
     */
    protected abstract void sendProcess(byte[] data, Address address) throws P2PException;

    /**
     * メッセージコンバータを作成します。
     * 
     * @return メッセージコンバータ
     * 
     * @throws P2PException
     *             パラメータの処理に失敗した場合
     */
    protected abstract MessageConverter createMessageConverter() throws P2PException;

    /**
     * メッセージコンバータを取得します。
     * 
     * @return メッセージコンバータ
     */
    public MessageConverter getMessageConverter() {
        return _messageConverter;
    }

    /**
     * データを送信します。
     * 
     * @param data
     *            送信するデータ
     * @param address
     *            データの送信先を表すアドレス情報
     * 
     * @throws P2PException
     *             送信に失敗した場合
     */
    public void sendData(byte[] data, Address address) throws P2PException {
        // When the lock for RUNNING is not obtained, the data is dropped silently, without an
        // exception.
        if(!_syncState.tryLockState(State.RUNNING)) {
            return;
        }

        try {
            if(_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("send data [" + data.length + " byte]");
            }

            // The event is fired before sendProcess, so it is seen even when the send then fails.
            EventDispatcher.fireEventDispatcherEvent(new DataSentEvent(data, address, this));
            sendProcess(data, address);
        } finally {
            _syncState.unlockState();
        }
    }

    /**
     * 受信したデータを処理します。
     * <p>
     * このメソッドは受信処理プロセスから呼び出されます。
     * </p>
     * 
     * @param data
     *            受信したデータ
     * @param recvAddress
     *            データの受信先アドレス
     * @param sendAddress
     *            データの送信元アドレス
     */
    protected void recvData(byte[] data, Address recvAddress, Address sendAddress) {
        if(_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("recv data [" + data.length + " bytes]");
        }

        EventDispatcher.fireEventDispatcherEvent(new DataReceivedEvent(data, recvAddress,
                sendAddress, this));

        // Listeners are copied under the lock and called outside it, so a listener added during
        // delivery does not disturb the loop.
        ArrayList<CommunicatorListener> listeners = new ArrayList<CommunicatorListener>();
        synchronized(_listeners) {
            listeners.addAll(_listeners);
        }

        for(CommunicatorListener listener : listeners) {
            try {
                // A listener that throws is logged, and the rest still receive the data.
                listener.recvData(data, recvAddress, sendAddress);
            } catch(Exception ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 送受信アドレスを設定します。
     * 
     * @param address
     */
    public final void setAddress(Address address) {
        _address = address;
    }

    /**
     * 送受信アドレスを取得します。
     * 
     * @return 送受信アドレス
     */
    public final Address getAddress() {
        return _address;
    }

    /**
     * 通信処理が停止しているかどうかを判定します。
     * 
     * @return
     */
    public boolean isTerminated() {
        // STARTING and RUNNING both count as not terminated; STOPPING already counts as
        // terminated.
        return (_syncState.getState() == State.INIT) || (_syncState.getState() == State.STOPPING);
    }

    /**
     * 通信処理を開始します。
     * 
     * @return 通信状態を表すアドレス情報
     * 
     * @throws P2PException
     *             通信処理の開始に失敗した場合
     */
    public synchronized Address start() throws P2PException {
        // If the lock for INIT is not obtained, the address from the earlier start is returned and
        // nothing is started again.
        if(!_syncState.tryLockState(State.INIT)) {
            return _communicationAddress;
        }

        try {
            _syncState.changeState(State.STARTING);
            // The converter is created first, so it exists before the subclass can deliver any
            // data.
            _messageConverter = createMessageConverter();
            _communicationAddress = startProcess();
            _syncState.changeState(State.RUNNING);

            return _communicationAddress;
        } catch(P2PException | RuntimeException ex) {
            // 開始に失敗した場合は、再び開始できるように初期状態へ戻す
            _syncState.changeState(State.INIT);
            throw ex;
        } finally {
            _syncState.unlockState();
        }
    }

    /**
     * 通信処理を停止します。
     * 
     * @param timeout
     *            処理を停止するための時間(ミリ秒)
     * 
     * @throws P2PException
     *             通信プロセスの停止に失敗した場合
     */
    public synchronized void stop(long timeout) throws P2PException {
        if(!_syncState.tryLockState(State.RUNNING)) {
            return;
        }

        try {
            // STOPPING makes isTerminated report true while stopProcess runs.
            _syncState.changeState(State.STOPPING);
            stopProcess(timeout);
            // The converter is dropped only after stopProcess returns normally.
            _messageConverter = null;
            _syncState.changeState(State.INIT);
        } catch(P2PException | RuntimeException ex) {
            // 停止に失敗した場合は、再び停止できるように実行中の状態へ戻す
            _syncState.changeState(State.RUNNING);
            throw ex;
        } finally {
            _syncState.unlockState();
        }
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice per delivery.
     */
    public void addCommunicatorListener(CommunicatorListener listener) {
        synchronized(_listeners) {
            _listeners.add(listener);
        }
    }

    private enum State {
        INIT, STARTING, RUNNING, STOPPING,
    }
}
