/*
 * Event that holds a Message and its source object; the message is neither checked nor copied, and
 * getMessage returns the same reference.
 */
package jp.ixvidor.p2p.event;

import jp.ixvidor.p2p.Message;

public class MessageReceivedEvent extends EventDispatcherEvent {
    private static final long serialVersionUID = 5356760734722372390L;

    private Message _message = null;

    public MessageReceivedEvent(Message message, Object source) {
        super(source);

        _message = message;
    }

    public Message getMessage() {
        return _message;
    }
}
