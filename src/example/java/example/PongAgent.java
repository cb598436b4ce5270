/*
 * Answers each received Ping with a new Ping that carries the same count and is marked as a reply
 * to it.
 */
package example;

import jp.ixvidor.p2p.agent.BasicAgent;
import jp.ixvidor.p2p.agent.processor.annotation.ReceiveMethod;

/**
 * 受信した{@link Ping}に応答するエージェントです。
 */
public class PongAgent extends BasicAgent {
    /**
     * 受信した{@link Ping}と同じ回数の{@link Ping}を送信元へ返します。
     * 
     * @param ping
     *            受信したメッセージ
     */
    @ReceiveMethod
    public void pong(Ping ping) {
        Ping reply = new Ping();
        reply.setCount(ping.getCount());
        reply.setReply(ping);
        sendMessage(reply);
    }
}
