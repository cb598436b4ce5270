/*
 * Runs an AgentManager over TCP on a loopback port chosen by the system. It checks agent loading,
 * one-way delivery between two agents of the same manager, unloading, and the events fired along
 * the way. A static dispatcher listener gathers the distinct event classes seen, and they are
 * compared only after the manager has stopped and the listener has been removed.
 */
package jp.ixvidor.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.ixvidor.p2p.event.AgentStartedEvent;
import jp.ixvidor.p2p.event.AgentStoppedEvent;
import jp.ixvidor.p2p.event.EventDispatcher;
import jp.ixvidor.p2p.event.EventDispatcherEvent;
import jp.ixvidor.p2p.event.EventDispatcherListener;
import jp.ixvidor.p2p.event.MessageReceivedEvent;
import jp.ixvidor.p2p.event.MessageSentEvent;
import jp.ixvidor.p2p.net.tcp.TCPAddressCreator;
import jp.ixvidor.p2p.net.tcp.TCPChannelCommunicator;

import org.junit.Test;

/**
 * AgentManager with a TCP channel communicator.
 */
public class AgentManagerTest {
    /** A message with no members. */
    public static class Note extends Message {
        private static final long serialVersionUID = 1L;
    }

    /** Agent that queues what it receives. */
    public static class QueueAgent extends Agent {
        /**
         * Filled by recvMessage and drained by the test thread with a timed poll.
         */
        public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        @Override
        protected void recvMessage(Message message) {
            received.add(message);
        }

        public void send(Message message) {
            // Exposes the protected send so the test can drive it.
            sendMessage(message);
        }
    }

    @Test
    public void loadsSendsUnloadsAndFiresEvents() throws Exception {
        final List<Class<?>> events = new ArrayList<Class<?>>();
        EventDispatcherListener listener = new EventDispatcherListener() {
            public void perform(EventDispatcherEvent event) {
                // Guarded because the test reads the same list at the end; each class is kept
                // once, so the number of events is not checked.
                synchronized (events) {
                    if (!events.contains(event.getClass())) {
                        events.add(event.getClass());
                    }
                }
            }
        };
        // The dispatcher is static, so the listener is removed in the finally block to keep it out
        // of later tests.
        EventDispatcher.addEventDispatcherListener(listener);
        // Port 0 in the address lets the system pick a free port.
        AgentManager manager = new AgentManager(TCPChannelCommunicator.class, TCPAddressCreator.class, "127.0.0.1:0");

        try {
            manager.start();
            QueueAgent sender = manager.loadAgent("sender", QueueAgent.class);
            QueueAgent receiver = manager.loadAgent("receiver", QueueAgent.class);

            try {
                manager.loadAgent("receiver", QueueAgent.class);
                fail("a second agent with the same name was loaded");
            } catch (P2PException ex) {
                // A duplicate name must fail and leave the first receiver registered.
                assertSame(receiver, manager.getAgent("receiver"));
            }

            // The message is sent only once the sender has started.
            sender.waitStarted();
            Note note = new Note();
            note.setToName("receiver");
            // Both agents live in this manager, so its own address is the destination.
            note.setToAddress(manager.getAddress());
            sender.send(note);

            // poll returns null after five seconds, which makes the next line fail.
            Message received = receiver.received.poll(5, TimeUnit.SECONDS);
            assertEquals(note.getId(), received.getId());
            // The test never sets fromName, so the sending side must fill it in.
            assertEquals("sender", received.getFromName());

            manager.unloadAgent("receiver");
            receiver.waitStopped();
            // After unloading, the name no longer resolves to an agent.
            assertNull(manager.getAgent("receiver"));
        } finally {
            manager.stop(1000);
            EventDispatcher.removeEventDispatcherListener(listener);
        }

        synchronized (events) {
            assertTrue(events.toString(), events.containsAll(Arrays.asList(AgentStartedEvent.class,
                    MessageSentEvent.class, MessageReceivedEvent.class, AgentStoppedEvent.class)));
        }
    }
}
