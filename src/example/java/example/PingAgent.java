/*
 * Every second this agent sends a numbered Ping to the peer named by setPeer and prints who
 * answered it, or that no answer came. The peer's address comes from setPeerAddress, or is this
 * agent's own address when none was set.
 */
package example;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.agent.BasicAgent;
import jp.ixvidor.p2p.agent.processor.annotation.TimerMethod;

/**
 * 一秒ごとに相手のエージェントへ{@link Ping}を送り、その応答を表示するエージェントです。
 * <p>
 * 相手はパラメータpeer（エージェント名）とpeerAddress（省略時は同じノード）で指定します。
 */
public class PingAgent extends BasicAgent {
    /** 相手のエージェント名 */
    private String _peer = null;

    /** 相手のノードのアドレス */
    private String _peerAddress = null;

    /** 送信した回数 */
    private int _count = 0;

    /**
     * 相手のエージェント名を設定します。
     * 
     * @param peer
     *            相手のエージェント名
     */
    public void setPeer(String peer) {
        _peer = peer;
    }

    /**
     * 相手のノードのアドレスを設定します。
     * 
     * @param peerAddress
     *            相手のノードのアドレス（例えば127.0.0.1:5000）
     */
    public void setPeerAddress(String peerAddress) {
        _peerAddress = peerAddress;
    }

    /**
     * {@link Ping}を送り、応答を表示します。
     */
    @TimerMethod(1000)
    @SuppressWarnings("nls")
    public void ping() {
        Ping ping = new Ping();
        // Pre-increment, so the first ping carries 1. _count is also the number printed when no
        // reply arrives.
        ping.setCount(++_count);
        ping.setToName(_peer);
        ping.setToAddress((_peerAddress != null) ? _peerAddress : getAddress());

        // The exchange is given 3000. A null result is treated as no answer.
        Message reply = exchangeMessage(ping, 3000);

        if (reply == null) {
            System.out.println(String.format("%s: ping %d got no answer", getName(), _count));
        } else {
            // The reply is cast to Ping, and the count printed is the one the peer sent back.
            // PongAgent copies it from the request.
            System.out.println(String.format("%s: ping %d answered by %s at %s", getName(), ((Ping) reply).getCount(),
                    reply.getFromName(), reply.getFromAddress()));
        }
    }
}
