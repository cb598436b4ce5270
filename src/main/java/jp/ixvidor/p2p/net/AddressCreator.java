package jp.ixvidor.p2p.net;

import jp.ixvidor.p2p.UnknownAddressException;

/**
 * アドレス情報を作成するためのインターフェースです。
 * 
 */
public interface AddressCreator {
    /**
     * アドレス情報を生成します。
     * 
     * @param addressStr
     *            アドレスを表す文字列
     * @return アドレス情報
     */
    public Address createAddress(String addressStr) throws UnknownAddressException;
}
