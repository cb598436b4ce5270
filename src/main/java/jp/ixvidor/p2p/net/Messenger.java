/*
 * Sends and receives Message objects between nodes on top of a Communicator and an AddressCreator,
 * both built by reflection from the classes given to a constructor. start and stop run the
 * communicator under a ReentrantLock and use a non-null _address string as the started flag.
 * sendMessage fills in the sender, parses the destination, encodes through the communicator's
 * converter and hands the bytes over, so it relies on start having created that converter.
 * Incoming bytes reach _recvData through the inner listener, which decodes them, merges the sender
 * with the transport sender, fires an event and notifies each MessengerListener.
 */
package jp.ixvidor.p2p.net;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.P2PException;
import jp.ixvidor.p2p.UnknownAddressException;
import jp.ixvidor.p2p.event.EventDispatcher;
import jp.ixvidor.p2p.event.MessageReceivedEvent;
import jp.ixvidor.p2p.event.MessageSentEvent;

import org.apache.log4j.Logger;

/**
 * ノード間のメッセージの送受信を行うクラスです。
 *
 */
public class Messenger {
    /** ログ出力用ロガー */
    private static final Logger _LOGGER = Logger.getLogger(Messenger.class);

    /** アドレス情報作成インターフェース */
    private AddressCreator _addressFactory = null;

    /** 各ノード間の通信を行う通信モジュール */
    private Communicator _communicator = null;

    /**
     * 通信モジュールのイベントを処理するリスナ
     *
     * @see Communicator
     * @see CommunicatorListener
     */
    private CommunicatorListener _communicatorListener = new CommunicatorListenerProc();

    /**
     * 受信イベントのリスナ
     *
     * @see Messenger
     * @see MessengerListener
     */
    private ArrayList<MessengerListener> _listeners = new ArrayList<MessengerListener>();

    /** 自身のアドレス */
    private String _address = null;

    /** メッセージに含まれるオブジェクトを復号化するためのクラスローダ */
    private ClassLoader _classLoader = null;

    /** ロック用オブジェクト */
    private ReentrantLock _lock = new ReentrantLock();

    /**
     * メッセージ送受信クラスを作成します。
     *
     * @param communicatorClass
     *            使用する通信モジュールのクラス情報
     * @param addressCreatorClass
     *            使用するアドレス作成クラス
     *
     * @throws P2PException
     *             ノードエラーが発生した場合
     */
    public Messenger(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass) throws P2PException {
        // Uses the class loader of this object's runtime class, which for a subclass is the
        // subclass's loader.
        _init(communicatorClass, addressCreatorClass, null, this.getClass().getClassLoader());
    }

    /**
     * メッセージ送受信クラスを作成します。
     *
     * @param communicatorClass
     *            使用する通信モジュールのクラス情報
     * @param addressCreatorClass
     *            使用するアドレス作成クラス
     * @param localAddress
     *            使用するローカルアドレス
     *
     * @throws P2PException
     *             ノードエラーが発生した場合
     */
    public Messenger(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, String localAddress)
            throws P2PException {
        _init(communicatorClass, addressCreatorClass, localAddress, this.getClass()
                .getClassLoader());
    }

    /**
     * メッセージ送受信クラスを作成します。
     *
     * @param communicatorClass
     *            使用する通信モジュールのクラス情報
     * @param addressCreatorClass
     *            使用するアドレス作成クラス
     * @param classLoader
     *            メッセージに含まれるオブジェクトを復号化するためのクラスローダ
     *
     * @throws P2PException
     *             ノードエラーが発生した場合
     */
    public Messenger(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, ClassLoader classLoader)
            throws P2PException {
        _init(communicatorClass, addressCreatorClass, null, classLoader);
    }

    /**
     * メッセージ送受信クラスを作成します。
     *
     * @param communicatorClass
     *            使用する通信モジュールのクラス情報
     * @param addressCreatorClass
     *            使用するアドレス作成クラス
     * @param localAddress
     *            使用するローカルアドレス
     * @param classLoader
     *            メッセージに含まれるオブジェクトを復号化するためのクラスローダ
     *
     * @throws P2PException
     *             ノードエラーが発生した場合
     */
    public Messenger(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, String localAddress,
            ClassLoader classLoader) throws P2PException {
        _init(communicatorClass, addressCreatorClass, localAddress, classLoader);
    }

    /**
     * メッセージ送受信クラスを初期化します。
     *
     * @param communicatorClass
     *            使用する通信モジュールのクラス情報
     * @param addressCreatorClass
     *            使用するアドレス作成クラス
     * @param localAddress
     *            使用するローカルアドレス
     * @param classLoader
     *            メッセージに含まれるオブジェクトを復号化するためのクラスローダ
     *
     * @throws P2PException
     *             初期化に失敗した場合
     */
    private void _init(Class<? extends Communicator> communicatorClass,
            Class<? extends AddressCreator> addressCreatorClass, String localAddress,
            ClassLoader classLoader) throws P2PException {

        // クラスからインスタンスを作成
        try {
            // Both classes need an accessible no-argument constructor; the two reflection failures
            // are wrapped in P2PException.
            _communicator = communicatorClass.newInstance();
            _addressFactory = addressCreatorClass.newInstance();
            _classLoader = classLoader;
        } catch(InstantiationException ex) {
            throw new P2PException(ex);
        } catch(IllegalAccessException ex) {
            throw new P2PException(ex);
        }

        // ローカルアドレスを設定
        if(localAddress != null) {
            // Parsed and set before start so the communicator can bind to it; a parse failure
            // propagates out of the constructor.
            _communicator.setAddress(_addressFactory.createAddress(localAddress));
        }

        // 通信用リスナを設定
        _communicator.addCommunicatorListener(_communicatorListener);
    }

    /**
     * メッセージ通信クライアントを開始します。
     *
     * @return 接続アドレス
     *
     * @throws P2PException
     *             クライアントの開始に失敗した場合
     */
    public String start() throws P2PException {
        // The lock keeps start, stop and getAddress from interleaving.
        _lock.lock();

        try {
            // 既に開始処理が終了していれば復帰
            if(_address != null) {
                // A non-null address means the communicator is already started, so the cached
                // string is returned.
                return _address;
            }

            // 通信処理を作成し起動
            _address = _communicator.start().toString();
            // This is the string form of the communicator's address, e.g. host:port for a
            // SimpleServerAddress.
            return _address;
        } finally {
            _lock.unlock();
        }
    }

    /**
     * メッセージ通信クライアントを停止します。
     *
     * @throws P2PException
     *             クライアントの停止に失敗した場合
     */
    public void stop(long timeout) throws P2PException {
        _lock.lock();

        try {
            // 既に停止していれば復帰
            if(_address == null) {
                return;
            }

            // 通信処理を停止し破棄
            _communicator.stop(timeout);
            // Cleared only after the communicator stopped. If stop throws, _address keeps its
            // value and isStarted stays true, so stop can be called again.
            _address = null;
        } finally {
            _lock.unlock();
        }
    }

    /**
     * 現在の接続アドレスを取得します。
     *
     * @return 接続アドレス
     */
    public String getAddress() {
        _lock.lock();

        try {
            return _address;
        } finally {
            _lock.unlock();
        }
    }

    /**
     * クライアントが開始済みであるかどうかを判定します。
     *
     * @return
     */
    public boolean isStarted() {
        // Reads _address without taking the lock.
        return _address != null;
    }

    /**
     * 指定されたアドレスへメッセージを送信します。
     * <p>
     * [注意]このメンバ関数は並列呼び出しはサポートしていません。
     * </p>
     *
     * @param message
     *            送信するメッセージ
     *
     * @throws P2PException
     *             メッセージの送信に失敗した場合
     */
    public void sendMessage(Message message) throws P2PException {
        // A missing destination is rejected before any event, parsing or encoding.
        if(message.getToAddress() == null) {
            throw new UnknownAddressException("destination address is not specified");
        }

        if(message.getFromAddress() == null) {
            // The node's own address is filled in as sender only when the message has none.
            message.setFromAddress(_address.toString());
        }

        // Fired before parsing and encoding, so the event is seen even if those later fail.
        EventDispatcher.fireEventDispatcherEvent(new MessageSentEvent(message, this));

        // The destination string is parsed by the AddressCreator. The converter comes from the
        // communicator, which holds one only between start and stop.
        Address  to_address = _addressFactory.createAddress(message.getToAddress());
        byte[]   data       = _communicator.getMessageConverter().encode(message);
        // Communicator.sendData drops the bytes silently unless it obtains the RUNNING state lock.
        _communicator.sendData(data, to_address);
    }

    /**
     * メッセージの受信を処理します。
     *
     * @param data
     *            受信したデータ
     * @param recvAddress
     *            データを受け取ったアドレス
     * @param sendAddress
     *            データの送信元アドレス
     */
    private void _recvData(byte[] data, Address recvAddress, Address sendAddress) {
        try {
            // Objects in the message are resolved with the class loader given at construction.
            Message message      = _communicator.getMessageConverter().decode(data, _classLoader);
            // The claimed sender is later merged with the transport sender. With
            // SimpleServerAddress, a claim with no host and port 5000, merged with a sender at
            // host H and port 40123, becomes H:5000.
            Address from_addr = _addressFactory.createAddress(message.getFromAddress());

            // 同種のノードであるかどうかをフロムアドレスで判定
            if(from_addr == null) {
                // A null result from the AddressCreator marks an unrecognized sender; the message
                // is logged and dropped.
                _LOGGER.info("received message is from unknown address:" + message);
                return;
            }

            // フロムアドレスが正しく取得できない場合、アドレスを置きかえる
            message.setFromAddress(from_addr.merge(sendAddress).toString());
            // Fired after the rewrite, so the event and the listeners all see the merged sender.
            EventDispatcher.fireEventDispatcherEvent(new MessageReceivedEvent(message, this));

            // リスナへの通知を行う
            ArrayList<MessengerListener> listeners = new ArrayList<MessengerListener>();
            // The list is copied under the lock, so listeners can be added or removed while
            // messages are delivered.
            synchronized(_listeners) {
                listeners.addAll(_listeners);
            }

            for(MessengerListener listener : listeners) {
                try {
                    // A failing listener is logged without keeping the others from the message.
                    listener.recvMessage(message);
                } catch(Exception ex) {
                    _LOGGER.error(ex.getMessage(), ex);
                }
            }
        } catch(Exception ex) {
            // Decode, parse or rewrite failures are logged and the message is dropped; nothing
            // propagates back to the communicator.
            _LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * メッセージリスナを追加します。
     *
     * @param listener
     *            リスナ
     */
    public void addMessengerListener(MessengerListener listener) {
        synchronized(_listeners) {
            _listeners.add(listener);
        }
    }

    /**
     * メッセージリスナを削除します。
     *
     * @param listener
     *            リスナ
     */
    public void removeMessengerListener(MessengerListener listener) {
        synchronized(_listeners) {
            // ArrayList.remove drops only the first equal entry, so a listener added twice stays
            // registered once.
            _listeners.remove(listener);
        }
    }

    /**
     * 通信イベントを処理するリスナです。
     *
     * @see Communicator
     * @see CommunicatorListener
     */
    private class CommunicatorListenerProc implements CommunicatorListener {
        /**
         * 他ノードからデータを受信しました。
         *
         * @param data
         *            受信データ
         * @param recvAddress
         *            受信アドレス
         * @param sendAddress
         *            送信元アドレス
         */
        public void recvData(byte[] data, Address recvAddress, Address sendAddress) {
            // Forwards communicator data to the outer Messenger's receive handling.
            Messenger.this._recvData(data, recvAddress, sendAddress);
        }
    }
}
