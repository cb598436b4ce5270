/*
 * Event that holds an Agent together with its source object; the agent is stored as given, without
 * any check, and getAgent returns it.
 */
package jp.ixvidor.p2p.event;

import jp.ixvidor.p2p.Agent;

public class AgentStoppedEvent extends EventDispatcherEvent {
    private static final long serialVersionUID = -4133777790637710357L;

    private Agent _agent = null;

    public AgentStoppedEvent(Agent agent, Object source) {
        super(source);

        _agent = agent;
    }

    public Agent getAgent() {
        return _agent;
    }
}
