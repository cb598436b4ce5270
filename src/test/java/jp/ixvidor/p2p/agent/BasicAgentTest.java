/*
 * Runs two BasicAgent subclasses in one AgentManager. It checks that the start, stop, timer and
 * receive methods marked by annotations are called, and that each message goes to exactly one
 * receive method, the one matching its type. It also checks that exchangeMessage returns the
 * reply, or null once its timeout passes. CALLS records each call and is inspected after the
 * manager stops.
 */
package jp.ixvidor.p2p.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ixvidor.p2p.AgentManager;
import jp.ixvidor.p2p.AgentManagerTest.Note;
import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.agent.processor.annotation.ReceiveMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StartMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StopMethod;
import jp.ixvidor.p2p.agent.processor.annotation.TimerMethod;
import jp.ixvidor.p2p.net.tcp.TCPAddressCreator;
import jp.ixvidor.p2p.net.tcp.TCPChannelCommunicator;

import org.junit.Test;

/**
 * BasicAgent's annotated methods and exchangeMessage, run by an AgentManager.
 */
public class BasicAgentTest {
    /** Records which annotated method ran. */
    static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    /** Agent with one method of each kind and two receive methods. */
    public static class RecordingAgent extends BasicAgent {
        @StartMethod
        public void begin() {
            CALLS.add("start");
        }

        @StopMethod
        public void end() {
            CALLS.add("stop");
        }

        /**
         * The timer is recorded only once, so its repeated runs do not crowd the list.
         */
        @TimerMethod(20)
        public void tick() {
            if (!CALLS.contains("timer")) {
                CALLS.add("timer");
            }
        }

        @ReceiveMethod
        public void anyMessage(Message message) {
            CALLS.add("message");
            Note reply = new Note();
            // setReply links the reply to the incoming message; the test checks that the reply's
            // refId equals the original id.
            reply.setReply(message);
            sendMessage(reply);
        }

        @ReceiveMethod
        public void note(Note note) {
            CALLS.add("note");
            // A Note records note and then message, because this method goes on to anyMessage.
            anyMessage(note);
        }
    }

    /** A message that is not a Note. */
    public static class Other extends Message {
        private static final long serialVersionUID = 1L;
    }

    /** Agent that asks the recording agent. */
    public static class AskingAgent extends BasicAgent {
        Message ask(Message message, String to, long timeout) {
            message.setToName(to);
            // The recorder lives in the same manager, so the asker's own address reaches it.
            message.setToAddress(getAddress());
            // Blocks until a reply arrives or timeout milliseconds pass.
            return exchangeMessage(message, timeout);
        }
    }

    @Test
    public void runsAnnotatedMethodsAndExchangesMessages() throws Exception {
        CALLS.clear();
        AgentManager manager = new AgentManager(TCPChannelCommunicator.class, TCPAddressCreator.class, "127.0.0.1:0");
        manager.start();

        try {
            RecordingAgent recorder = manager.loadAgent("recorder", RecordingAgent.class);
            AskingAgent asker = manager.loadAgent("asker", AskingAgent.class);
            recorder.waitStarted();
            asker.waitStarted();

            Note note = new Note();
            // Five seconds leaves room for the round trip over the loopback connection.
            Message reply = asker.ask(note, "recorder", 5000);
            assertEquals(note.getId(), reply.getRefId());
            assertEquals("recorder", reply.getFromName());
            // An Other goes to anyMessage, which still replies with a Note.
            assertTrue(asker.ask(new Other(), "recorder", 5000) instanceof Note);

            // No agent named nobody exists, so no reply comes and null is returned after 300 ms.
            assertNull(asker.ask(new Note(), "nobody", 300));
        } finally {
            manager.stop(2000);
        }

        assertEquals("start", CALLS.get(0));
        assertTrue(CALLS.toString(), CALLS.contains("timer"));
        // the Note went to note(Note), the other message to anyMessage(Message)
        List<String> receives = new ArrayList<String>(CALLS);
        // Removing the lifecycle entries leaves only receive calls: note and message for the first
        // Note, then message for Other; the third ask reaches no agent.
        receives.removeAll(Arrays.asList("start", "timer", "stop"));
        assertEquals(Arrays.asList("note", "message", "message"), receives);
        // stop runs last, once the manager has stopped.
        assertEquals("stop", CALLS.get(CALLS.size() - 1));
    }
}
