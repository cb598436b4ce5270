/*
 * Holds a one-shot wait for a message of a given class, optionally filtered by sender name, sender
 * address and ref id. The delivering thread calls isTargetMessage and then setMessage. The waiting
 * thread blocks in getMessage until a message arrives, the deadline passes or cancel is called.
 * All three of those signals meet on _sync.
 */
package jp.ixvidor.p2p.agent;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.util.ClassUtil;

import org.apache.log4j.Logger;

public class MessageReceiver<M extends Message> {
    private static final Logger _LOGGER = Logger.getLogger(MessageReceiver.class);
    private Class<M> _clazz = null;
    private String _name = null;
    private String _address = null;
    private String _refId = null;
    private long _expireTime = 0;
    private long _startTime = 0;
    private long _recvTime = 0;
    private M _message = null;
    private boolean _cancel = false;
    private Object _sync = new Object();
    
    public MessageReceiver(Class<M> clazz, String name, String address, String refId, long timeout) {
        _clazz = clazz;
        _name = name;
        _address = address;
        _refId = refId;
        _startTime = System.currentTimeMillis();
        // The deadline is absolute; e.g. creation at 1000 ms with timeout 500 gives 1500. A
        // timeout of zero or less makes getMessage return null at once.
        _expireTime = _startTime + timeout;
    }
    
    public M getMessage() {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("waiting message:" + this.toString());
        }
        
        synchronized (_sync) {
            while (true) {
                long cur = System.currentTimeMillis();
                
                // Cancel and expiry are checked before the message, so a cancelled or expired
                // receiver returns null even when a message was set.
                if (_cancel) {
                    if (_LOGGER.isDebugEnabled()) {
                        _LOGGER.debug("waited message but process was canceled:" + this.toString());
                    }
                    
                    return null;
                }
                
                if (cur >= _expireTime) {
                    if (_LOGGER.isDebugEnabled()) {
                        _LOGGER.debug("waited message but process was timeout:" + this.toString());
                    }
                    
                    return null;
                }
                
                if (_message != null) {
                    return _message;
                }
                
                try {
                    // Waits only for the remaining time, e.g. 300 ms at 1200 with a deadline of
                    // 1500. The loop rechecks every condition after any wakeup.
                    _sync.wait(_expireTime - cur);
                }
                catch (InterruptedException ex) {
                    _LOGGER.error(ex.getMessage(), ex);
                    return null;
                }
            }
        }
    }
    
    public void setMessage(Message message) {
        // A message of another class is ignored and leaves the waiter blocked.
        if (!_clazz.isInstance(message)) {
            return;
        }
        
        synchronized (_sync) {
            _message = ClassUtil.cast(message);
            _recvTime = System.currentTimeMillis();
            _sync.notifyAll();
        }
    }
    
    public boolean isTargetMessage(Message message) {
        if (!_clazz.isInstance(message)) {
            return false;
        }
        
        // A null filter field matches anything; a set one must equal the message's value.
        if ((_name != null) && (!_name.equals(message.getFromName()))) {
            return false;
        }
        
        if ((_address != null) && (!_address.equals(message.getFromAddress()))) {
            return false;
        }
        
        if ((_refId != null) && (!_refId.equals(message.getRefId()))) {
            return false;
        }
        
        return true;
    }
    
    public long getExpireTime() {
        return _expireTime;
    }
    
    public long getElapsedTime() {
        synchronized (_sync) {
            // Stays -1 until a message has been set.
            if (_recvTime > 0) {
                return (_recvTime - _startTime);
            }
            
            return -1;
        }
    }
    
    public void cancel() {
        synchronized (_sync) {
            _cancel = true;
            _sync.notifyAll();
        }
    }
    
    @Override
    public String toString() {
        return _clazz.getName() + "[" + _name + "(" + _address + ")]";
    }
}
