/*
 * Builds AgentManagers on the loopback address for each communicator and address creator pair in
 * KINDS, and passes messages between QueueAgents. exchange is the shared path: it starts both
 * managers, loads a sender and a receiver, sends a message, replies to it, checks the reply's
 * reference and sender name, and stops both managers in finally. Other tests set size and idle
 * limits through a scenario or system property, claim a port already in use, stop a
 * SimpleSocketServer with an open connection, and restart a communicator after a failed start.
 * Loops over kind repeat a check for each row of KINDS, or for the two TCP rows only.
 */
package jp.ixvidor.p2p.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import jp.ixvidor.p2p.AgentManager;
import jp.ixvidor.p2p.AgentManagerTest.Note;
import jp.ixvidor.p2p.AgentManagerTest.QueueAgent;
import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.P2PException;
import jp.ixvidor.p2p.ProcessManager;
import jp.ixvidor.p2p.Scenario;
import jp.ixvidor.p2p.net.tcp.TCPAddressCreator;
import jp.ixvidor.p2p.net.tcp.TCPChannelCommunicator;
import jp.ixvidor.p2p.net.tcp.TCPSocketCommunicator;
import jp.ixvidor.p2p.net.udp.UDPAddressCreator;
import jp.ixvidor.p2p.net.udp.UDPDatagramCommunicator;
import jp.ixvidor.util.server.SimpleServerListener;
import jp.ixvidor.util.server.socket.SimpleSocketServer;

import org.junit.Test;

/**
 * AgentManagers on 127.0.0.1 talking through each communicator.
 */
@SuppressWarnings("unchecked")
public class CommunicatorTest {
    /** Each communicator with its address creator. */
    static final Class<?>[][] KINDS = { { TCPChannelCommunicator.class, TCPAddressCreator.class },
            { TCPSocketCommunicator.class, TCPAddressCreator.class },
            { UDPDatagramCommunicator.class, UDPAddressCreator.class } };

    /** A message with a text member. */
    public static class TextNote extends Note {
        private static final long serialVersionUID = 1L;

        /**
         * Left null unless a test sets it; dataOverMaxDataSizeIsDropped fills it to push a message
         * past the size limit.
         */
        String text = null;

        /**
         * Lets arrayMemberArrives check that an array member survives the trip.
         */
        byte[] data = null;
    }

    /** Creates a manager for KINDS[kind]. */
    static AgentManager manager(int kind, String address) throws P2PException {
        // Column 0 of a row is the communicator and column 1 its address creator; kinds 0 and 1
        // are TCP and kind 2 is UDP.
        return new AgentManager((Class<? extends Communicator>) KINDS[kind][0],
                (Class<? extends AddressCreator>) KINDS[kind][1], address);
    }

    /** Sends a message from sender to the receiver at address; returns what arrived, or null. */
    static Message send(QueueAgent sender, QueueAgent receiver, String address, Message message, long wait)
            throws InterruptedException {
        // The receiver is addressed by agent name plus its manager's address string.
        message.setToName(receiver.getName());
        message.setToAddress(address);
        sender.send(message);
        // Waits at most wait milliseconds, returning null if nothing has arrived by then.
        return receiver.received.poll(wait, TimeUnit.MILLISECONDS);
    }

    /** Sends a message from a manager to another and the reply back; returns what arrived. */
    static Message exchange(AgentManager a, AgentManager b, Message message) throws Exception {
        // Both managers start before agents are loaded.
        a.start();
        b.start();

        try {
            QueueAgent sender = a.loadAgent("sender", QueueAgent.class);
            QueueAgent receiver = b.loadAgent("receiver", QueueAgent.class);
            // Waits until both agents have started before any message is sent.
            sender.waitStarted();
            receiver.waitStarted();

            Message received = send(sender, receiver, b.getAddress(), message, 3000);
            // setReply ties the reply to the received message; the checks below expect its refId
            // to equal that message's id and its sender name to be "receiver".
            Note reply = new Note();
            reply.setReply(received);
            receiver.send(reply);

            // If no reply arrives within 3 seconds, replied is null and the next line fails the
            // test.
            Message replied = sender.received.poll(3, TimeUnit.SECONDS);
            assertEquals(received.getId(), replied.getRefId());
            assertEquals("receiver", replied.getFromName());
            return received;
        } finally {
            // Stopped in finally, so a failed check still releases both ports.
            a.stop(1000);
            b.stop(1000);
        }
    }

    @Test
    public void exchangesOverTCPChannels() throws Exception {
        // Port 0 lets the system pick a free port; exchange reads the actual one back through
        // b.getAddress().
        exchange(manager(0, "127.0.0.1:0"), manager(0, "127.0.0.1:0"), new Note());
    }

    @Test
    public void exchangesOverTCPSockets() throws Exception {
        exchange(manager(1, "127.0.0.1:0"), manager(1, "127.0.0.1:0"), new Note());
    }

    @Test
    public void exchangesOverUDP() throws Exception {
        exchange(manager(2, "127.0.0.1:0"), manager(2, "127.0.0.1:0"), new Note());
    }

    @Test
    public void replyReachesSenderListeningOnAnyAddress() throws Exception {
        // a listens on every local address with channels and b uses sockets on loopback; the reply
        // must still find its way back to a.
        AgentManager a = manager(0, "0.0.0.0:0");
        AgentManager b = manager(1, "127.0.0.1:0");
        exchange(a, b, new Note());

        a.start();
        assertTrue(a.getAddress(), a.getAddress().startsWith("0.0.0.0:"));
        a.stop(1000);
    }

    @Test
    public void arrayMemberArrives() throws Exception {
        TextNote note = new TextNote();
        // Three bytes, compared element by element after the trip.
        note.data = new byte[] { 1, 2, 3 };
        Message received = exchange(manager(1, "127.0.0.1:0"), manager(1, "127.0.0.1:0"), note);
        assertArrayEquals(note.data, ((TextNote) received).data);
    }

    @Test
    public void dataOverMaxDataSizeIsDropped() throws Exception {
        for (int kind = 0; kind < KINDS.length; kind++) {
            // the receiving node reads its limit from the scenario's property
            String key = KINDS[kind][0].getName() + ".MAXDATASIZE";
            String xml = String.format("<scenario><manager communicatorClass='%s' addressCreatorClass='%s'"
                    + " addressDescription='127.0.0.1:0'><property name='%s'>2000</property><agent name='receiver'"
                    + " agentClass='jp.ixvidor.p2p.AgentManagerTest$QueueAgent'/></manager></scenario>",
                    KINDS[kind][0].getName(), KINDS[kind][1].getName(), key);
            ProcessManager b = new ProcessManager(new Scenario(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
            // Cleared before the sending manager is created, so only the scenario's manager b is
            // built with the 2000 limit.
            System.clearProperty(key);
            AgentManager a = manager(kind, "127.0.0.1:0");

            try {
                // start returns b's bound address, which the sender then uses.
                String address = b.start();
                a.start();
                QueueAgent sender = a.loadAgent("sender", QueueAgent.class);
                // The receiver was created from the scenario's agent element, so it is fetched by
                // name rather than loaded.
                QueueAgent receiver = b.getAgent("receiver", QueueAgent.class);
                sender.waitStarted();
                receiver.waitStarted();

                TextNote big = new TextNote();
                // 3000 characters, well over the 2000 limit; no message may arrive within 500 ms.
                big.text = new String(new char[3000]);
                assertNull(KINDS[kind][0].getName(), send(sender, receiver, address, big, 500));
                TextNote small = new TextNote();
                // A small message still arrives afterwards, showing the receiver keeps working
                // after a drop.
                assertEquals(small.getId(), send(sender, receiver, address, small, 3000).getId());
            } finally {
                a.stop(1000);
                b.stop(1000);
            }
        }
    }

    @Test
    public void idleConnectionIsClosed() throws Exception {
        // Only kinds 0 and 1, the two TCP rows; a UDP communicator has no connection to close.
        for (int kind = 0; kind < 2; kind++) {
            String key = KINDS[kind][0].getName() + ".TIMEOUT";
            // Set only while the manager is constructed and cleared right after, so other managers
            // are not affected.
            System.setProperty(key, "200");
            AgentManager manager = manager(kind, "127.0.0.1:0");
            System.clearProperty(key);
            // start returns "host:port", which is split to open a plain socket.
            String[] address = manager.start().split(":");
            Socket socket = new Socket(address[0], Integer.parseInt(address[1]));

            try {
                socket.setSoTimeout(5000);
                // read returns -1 once the server closes the idle connection; the 5000 ms socket
                // timeout makes the read fail instead of hang if it never closes.
                assertEquals(KINDS[kind][0].getName(), -1, socket.getInputStream().read());
            } finally {
                socket.close();
                manager.stop(1000);
            }
        }
    }

    @Test
    public void socketServerStopClosesOpenConnections() throws Exception {
        final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
        SimpleSocketServer server = new SimpleSocketServer(new InetSocketAddress("127.0.0.1", 0));
        server.addSimpleServerListener(new SimpleServerListener() {
            public void recvData(byte[] data, InetSocketAddress remoteAddress, InetSocketAddress localAddress) {
                received.add(data);
            }

            public void error(Exception ex) {
            }
        });
        server.start();
        Socket socket = new Socket("127.0.0.1", server.getServerAddress().getPort());

        try {
            // One byte is written and 200 ms are allowed for the server to take the connection
            // before it is stopped.
            socket.getOutputStream().write(1);
            Thread.sleep(200);
            server.stop(1000);
        } finally {
            // the end of the data after stop reaches no listener
            socket.close();
        }

        // Gives any late delivery 300 ms to show up before the list must be empty.
        Thread.sleep(300);
        assertTrue(received.isEmpty());
    }

    @Test
    public void portInUseFailsUntilStopFreesIt() throws Exception {
        for (int kind = 0; kind < KINDS.length; kind++) {
            AgentManager a = manager(kind, "127.0.0.1:0");
            String address = a.start();
            // b is given a's exact bound address, so its start must throw P2PException while a
            // holds the port.
            AgentManager b = manager(kind, address);

            try {
                b.start();
                fail("started on a port in use: " + address);
            } catch (P2PException ex) {
                // expected
            }

            a.stop(1000);
            // Once a stops, b binds the same address and start returns it unchanged.
            assertEquals(address, b.start());
            b.stop(1000);
        }
    }

    @Test
    public void startsAgainAfterAStartThatThrows() throws Exception {
        Communicator communicator = new TCPChannelCommunicator();
        // 70000 is above the largest TCP port, 65535; the test expects start, not createAddress,
        // to throw IllegalArgumentException.
        communicator.setAddress(new TCPAddressCreator().createAddress("127.0.0.1:70000"));

        try {
            communicator.start();
            fail("started on port 70000");
        } catch (IllegalArgumentException ex) {
            // expected
        }

        // The same communicator accepts a new address and starts after the failed start.
        communicator.setAddress(new TCPAddressCreator().createAddress("127.0.0.1:0"));
        assertNotNull(communicator.start());
        communicator.stop(1000);
    }
}
