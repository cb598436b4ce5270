/*
 * A P2PException for an address that is not valid. The Address constructor takes the address's
 * toString as the message, so the address passed in must not be null.
 */
package jp.ixvidor.p2p;

import jp.ixvidor.p2p.net.Address;

/**
 * 不正なアドレスを示す例外です。
 */
public class UnknownAddressException extends P2PException {

    /** シリアルID */
    private static final long serialVersionUID = -758544578307901705L;

    /**
     * インスタンスを生成します。
     */
    public UnknownAddressException() {
    }

    /**
     * インスタンスを生成します。
     * 
     * @param message
     *            例外の内容を表すメッセージ
     */
    public UnknownAddressException(String message) {
        super(message);
    }

    /**
     * インスタンスを生成します。
     * 
     * @param address
     *            アドレス
     */
    public UnknownAddressException(Address address) {
        super(address.toString());
    }
}
