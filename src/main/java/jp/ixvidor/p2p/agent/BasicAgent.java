/*
 * Runs an agent whose incoming messages go first to one-shot receivers registered through
 * waitMessage, and otherwise to a Processor. The Processor calls the subclass's annotated methods
 * through the shared BasicAgentInvoker. startProcess moves the state from INIT through STARTING to
 * RUNNING, and stopProcess moves it from RUNNING through STOPPING back to INIT. recvMessage
 * dispatches only after tryLockState(State.RUNNING) succeeds. _receivers is shared by the
 * delivering thread and by callers of waitMessage, so every access holds its monitor.
 */
package jp.ixvidor.p2p.agent;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;

import jp.ixvidor.p2p.Agent;
import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.agent.processor.ProcessInvoker;
import jp.ixvidor.p2p.agent.processor.Processor;
import jp.ixvidor.p2p.agent.processor.annotation.ReceiveMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StartMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StopMethod;
import jp.ixvidor.p2p.agent.processor.annotation.TimerMethod;
import jp.ixvidor.util.concurrent.StateSynchronizer;

import org.apache.log4j.Logger;

public abstract class BasicAgent extends Agent {
    /**
     * Lifecycle states kept in _stateSync; a started agent cycles INIT, STARTING, RUNNING,
     * STOPPING and then back to INIT.
     */
    private enum State {
        INIT,
        STARTING,
        RUNNING,
        STOPPING,
    }
    
    private static final Logger _LOGGER = Logger.getLogger(BasicAgent.class);
    /**
     * One stateless invoker serves every agent; it only forwards to the target agent's
     * invoke*Method hooks.
     */
    private static final BasicAgentInvoker _INVOKER = new BasicAgentInvoker();
    private Processor _processor = null;
    /**
     * Pending receivers in registration order; recvMessage gives a message to the first match, so
     * an earlier registration wins over a later one.
     */
    private LinkedList<MessageReceiver<? extends Message>> _receivers = new LinkedList<MessageReceiver<? extends Message>>();
    private StateSynchronizer<State> _stateSync = new StateSynchronizer<State>(State.INIT);

    public BasicAgent() {
        _processor = new Processor(this, _INVOKER);
    }
    
    /**
     * Uses one timestamp for the whole pass; e.g. at 2000 ms a receiver expiring at 2000 is
     * removed and one expiring at 2001 stays.
     */
    private void _updateMessageReceivers() {
        long current = System.currentTimeMillis();
        
        synchronized (_receivers) {
            Iterator<MessageReceiver<? extends Message>> it = _receivers.iterator();
            
            while (it.hasNext()) {
                MessageReceiver<? extends Message> receiver = it.next();
                
                if (current >= receiver.getExpireTime()) {
                    it.remove();
                    
                    if (_LOGGER.isDebugEnabled()) {
                        _LOGGER.debug("message receiver has been expired:" + receiver.toString());
                    }
                }
            }
        }
    }

    @Override
    protected void recvMessage(Message message) {
        // The superclass call runs before the state check, so it sees every message even when the
        // agent is not running.
        super.recvMessage(message);
        
        // The finally block below releases this lock on every path, including the early return
        // when a receiver fires.
        if (!_stateSync.tryLockState(State.RUNNING)) {
            return;
        }
        
        try {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("receive message:" + message);
            }
            
            // Pruning first means a message arriving after a receiver's deadline goes to the
            // Processor instead of to that receiver.
            _updateMessageReceivers();
            
            synchronized (_receivers) {
                Iterator<MessageReceiver<? extends Message>> it = _receivers.iterator();
                
                while (it.hasNext()) {
                    MessageReceiver<? extends Message> receiver = it.next();
                    
                    // A matched message is consumed: it wakes the waiting caller, the receiver is
                    // removed so it fires only once, and the Processor never sees the message.
                    if (receiver.isTargetMessage(message)) {
                        receiver.setMessage(message);
                        it.remove();
                        
                        if (_LOGGER.isDebugEnabled()) {
                            _LOGGER.debug("message receiver is fired:" + receiver + " : " + message);
                        }
                        
                        return;
                    }
                }
            }
            
            _processor.recvMessage(message);
        } finally {
            _stateSync.unlockState();
        }
    }

    @Override
    protected void startProcess() {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("starting basic agent:" + this.getName());
        }
        
        // The INIT check and the move to STARTING share one monitor, so two concurrent calls
        // cannot both start the processor.
        synchronized (_stateSync) {
            if (!_stateSync.isState(State.INIT)) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.debug("basic agent has already started:" + this.getName());
                }
                
                return;
            }
            
            _stateSync.changeState(State.STARTING, State.INIT);
        }
        
        _processor.start();
        
        // RUNNING, the state recvMessage requires, is set only after the processor has started.
        _stateSync.changeState(State.RUNNING);
    }

    @Override
    protected void stopProcess(long timeout) {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("stopping basic agent:" + this.getName());
        }
        
        synchronized (_stateSync) {
            if (!_stateSync.isState(State.RUNNING)) {
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.debug("basic agent has already stopped:" + this.getName());
                }
                
                return;
            }
            
            _stateSync.changeState(State.STOPPING, State.RUNNING);
        }
        
        // Cancelling wakes every thread blocked in getMessage so it returns null instead of
        // waiting out its timeout.
        synchronized (_receivers) {
            for (MessageReceiver<? extends Message> receiver : _receivers) {
                receiver.cancel();
            }
            
            _receivers.clear();
        }
        
        _processor.stop(timeout);
        
        // Returning to INIT lets the agent be started again.
        _stateSync.changeState(State.INIT);
    }
    
    /**
     * The shorter overloads pass null for each filter they omit, and a null filter matches any
     * value.
     */
    protected <M extends Message> MessageReceiver<M> waitMessage(Class<M> clazz, long timeout) {
        return waitMessage(clazz, null, null, null, timeout);
    }
    
    protected <M extends Message> MessageReceiver<M> waitMessage(Class<M> clazz, String refId, long timeout) {
        return waitMessage(clazz, null, null, refId, timeout);
    }
    
    protected <M extends Message> MessageReceiver<M> waitMessage(Class<M> clazz, String name,
            String address, long timeout) {
        return waitMessage(clazz, name, address, null, timeout);
    }
    
    protected <M extends Message> MessageReceiver<M> waitMessage(Class<M> clazz, String name,
            String address, String refId, long timeout) {
        MessageReceiver<M> receiver = new MessageReceiver<M>(clazz, name, address, refId, timeout);
        
        waitMessage(receiver);
        
        return receiver;
    }
    
    /**
     * Only registers the receiver; the caller then blocks in getMessage. Pruning expired entries
     * first keeps abandoned receivers from piling up.
     */
    protected <M extends Message> void waitMessage(MessageReceiver<M> receiver) {
        _updateMessageReceivers();
        
        synchronized (_receivers) {
            _receivers.addLast(receiver);
        }
    }
    
    /**
     * Blocks up to timeout for a reply whose ref id equals the request's id, returning null on
     * timeout or stop. The receiver is registered before sending, so an immediate reply is not
     * routed to the Processor.
     */
    protected Message exchangeMessage(Message message, long timeout) {
        MessageReceiver<Message> receiver = waitMessage(Message.class, message.getId(), timeout);
        
        this.sendMessage(message);
        
        return receiver.getMessage();
    }
    
    protected <M extends Message> M exchangeMessage(Message message, Class<M> recvClazz, long timeout) {
        MessageReceiver<M> receiver = waitMessage(recvClazz, message.getId(), timeout);
        
        this.sendMessage(message);
        
        return receiver.getMessage();
    }
    
    /**
     * Protected hooks that BasicAgentInvoker calls. Each invokes the method reflectively on this
     * agent with no arguments; only the receive hook passes the message.
     */
    protected void invokeStartMethod(Method method)
    throws InvocationTargetException, IllegalAccessException {
        method.invoke(BasicAgent.this);
    }
    
    protected void invokeStopMethod(Method method)
    throws InvocationTargetException, IllegalAccessException {
        method.invoke(BasicAgent.this);
    }
    
    protected void invokeReceiveMethod(Method method, Message message)
    throws InvocationTargetException, IllegalAccessException {
        method.invoke(BasicAgent.this, message);
    }
    
    protected void invokeTimerMethod(Method method)
    throws InvocationTargetException, IllegalAccessException {
        method.invoke(BasicAgent.this);
    }
    
    /**
     * Non-BasicAgent objects, other annotation types, and receive calls without exactly one
     * Message argument are ignored.
     */
    private static class BasicAgentInvoker implements ProcessInvoker {
        @Override
        public void invoke(Class<? extends Annotation> type, Object object, Method method, Object... arguments) {
            if (!(object instanceof BasicAgent)) {
                return;
            }
            
            try {
                if (type.equals(StartMethod.class)) {
                    ((BasicAgent)object).invokeStartMethod(method);
                }
                else if (type.equals(StopMethod.class)) {
                    ((BasicAgent)object).invokeStopMethod(method);
                }
                else if (type.equals(TimerMethod.class)) {
                    ((BasicAgent)object).invokeTimerMethod(method);
                }
                else if (type.equals(ReceiveMethod.class) && (arguments.length == 1) && (arguments[0] instanceof Message)) {
                    ((BasicAgent)object).invokeReceiveMethod(method, ((Message)arguments[0]));
                }
            }
            catch (InvocationTargetException ex) {
                // Exceptions thrown by the annotated method arrive wrapped and are logged, not
                // rethrown to the caller of invoke.
                _LOGGER.error(ex.getMessage(), ex);
            }
            catch (IllegalAccessException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
