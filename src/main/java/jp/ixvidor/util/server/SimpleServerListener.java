package jp.ixvidor.util.server;

import java.net.InetSocketAddress;

/**
 * {@link SimpleServer}の受信とエラーを通知するリスナです。
 */
public interface SimpleServerListener {
    /**
     * 通信中にエラーが発生しました。
     * 
     * @param ex
     *            発生した例外
     */
    public void error(Exception ex);

    /**
     * データを受信しました。
     * 
     * @param data
     *            受信したデータ
     * @param remoteAddress
     *            送信元のアドレス
     * @param localAddress
     *            受信したアドレス
     */
    public void recvData(byte[] data, InetSocketAddress remoteAddress, InetSocketAddress localAddress);
}
