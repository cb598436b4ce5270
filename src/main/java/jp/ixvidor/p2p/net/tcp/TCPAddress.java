package jp.ixvidor.p2p.net.tcp;

import java.net.InetAddress;

import jp.ixvidor.p2p.net.base.SimpleServerAddress;

/**
 * TCP通信用のアドレスです。
 */
public class TCPAddress extends SimpleServerAddress {

    /**
     * インスタンスを構築します。
     *
     * @param address IPアドレス
     * @param port ポート番号
     */
    public TCPAddress(InetAddress address, int port) {
        super(address, port);
    }

}
