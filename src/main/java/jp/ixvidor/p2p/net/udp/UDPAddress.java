package jp.ixvidor.p2p.net.udp;

import java.net.InetAddress;

import jp.ixvidor.p2p.net.base.SimpleServerAddress;

/**
 * UDP通信用のアドレスです。
 */
public class UDPAddress extends SimpleServerAddress {

    /**
     * インスタンスを構築します。
     *
     * @param address IPアドレス
     * @param port ポート番号
     */
    public UDPAddress(InetAddress address, int port) {
        super(address, port);
    }

}
