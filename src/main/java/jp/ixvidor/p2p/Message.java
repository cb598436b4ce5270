package jp.ixvidor.p2p;

import java.io.Serializable;
import java.util.UUID;

/**
 * エージェント間に送受信するメッセージオブジェクト
 */
public abstract class Message implements Serializable {
    /** シリアルバージョン */
    private static final long serialVersionUID = -5938880345792256315L;

    /** 送信先名 */
    private String _toName = null;

    /** 送信元名 */
    private String _fromName = null;

    /** 送信元アドレス */
    private String _fromAddress = null;

    /** 送信先アドレス */
    private String _toAddress = null;

    /** メッセージID */
    private String _id = null;

    /** 参照メッセージID */
    private String _refId = null;

    /**
     * インスタンスを生成します。
     */
    public Message() {
        // Each new message gets a random UUID as its ID. An empty reference ID marks a message
        // that answers nothing.
        this._id = UUID.randomUUID().toString();
        this._refId = ""; //$NON-NLS-1$
    }

    /**
     * リプライ先の情報を設定します。
     * 
     * @param message
     *            受信したメッセージ
     */
    public void setReply(Message message) {
        // The reply goes back to the sender of the received message and refers to its ID. This
        // message keeps its own ID and its sender fields.
        this._toAddress = message.getFromAddress();
        this._toName = message.getFromName();
        this._refId = message.getId();
    }

    /**
     * 送信先アドレスを取得します。
     * 
     * @return 送信先アドレス
     */
    public String getToAddress() {
        return _toAddress;
    }

    /**
     * 送信先アドレスを設定します。
     * 
     * @param toAddress
     *            送信先アドレス
     */
    public void setToAddress(String toAddress) {
        this._toAddress = toAddress;
    }

    /**
     * 送り元アドレスを取得します。
     * 
     * @return 送り元アドレス
     */
    public String getFromAddress() {
        return _fromAddress;
    }

    /**
     * 送り元アドレスを設定します。
     * 
     * @param fromAddress
     *            送り元アドレス
     */
    public void setFromAddress(String fromAddress) {
        this._fromAddress = fromAddress;
    }

    /**
     * 送信先名を取得します。
     * 
     * @return 送信先名
     */
    public String getToName() {
        return _toName;
    }

    /**
     * 送信先名を設定します。
     * 
     * @param name
     *            送信先名
     */
    public void setToName(String name) {
        this._toName = name;
    }

    /**
     * 送信元名を取得します。
     * 
     * @return 送信元名
     */
    public String getFromName() {
        return _fromName;
    }

    /**
     * 送信元名を設定します。
     * 
     * @param name
     *            送信元名
     */
    public void setFromName(String name) {
        this._fromName = name;
    }

    /**
     * メッセージIDを取得します。
     * 
     * @return メッセージID
     */
    public String getId() {
        return _id;
    }

    /**
     * メッセージIDを設定します。
     * 
     * @param id
     *            メッセージID
     */
    public void setId(String id) {
        this._id = id;
    }

    /**
     * 参照メッセージIDを取得します。
     * 
     * @return 参照メッセージID
     */
    public String getRefId() {
        return _refId;
    }

    /**
     * 参照メッセージIDを設定します。
     * 
     * @param refId
     *            参照メッセージID
     */
    public void setRefId(String refId) {
        this._refId = refId;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("nls")
    public String toString() {
        // The IDs are left out of this text.
        return String.format("%s[to=%s(%s)][from=%s(%s)]", getClass().getName(), this._toName, this._toAddress,
                this._fromName, this._fromAddress);
    }
}
