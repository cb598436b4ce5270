package jp.ixvidor.p2p.net;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.P2PException;

/**
 * メッセージの変換を行うクラスです。
 * 
 */
public abstract class MessageConverter {
    /**
     * メッセージを符号化します。
     * 
     * @param message
     *            メッセージ
     * @return メッセージデータ
     * 
     * @throws P2PException
     *             符号化中に例外が発生した場合
     */
    public abstract byte[] encode(Message message) throws P2PException;

    /**
     * 符号化されたメッセージを復号化します。
     * 
     * @param data
     *            符号化されたメッセージデータ
     * @param classLoader
     *            メッセージに含まれるクラスのクラスローダ
     * @return メッセージ
     * 
     * @throws P2PException
     *             符号化中に例外が発生した場合
     */
    public abstract Message decode(byte[] data, ClassLoader classLoader) throws P2PException;
}
