/*
 * Feeds a scenario to Application, which sets system properties and loads agents in a manager. The
 * test checks that start, stop and start again each load the agents, that a delayed agent comes
 * last, and that a class that is not an agent is skipped. TagAgent's setter records the order in
 * LOADED, and awaitLoaded polls that list for results that arrive on later threads.
 */
package jp.ixvidor.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Application: scenario → ProcessManager → AgentManager, as Bootstrap joins them.
 */
public class ApplicationTest {
    /** Tags of the loaded agents, in the order their parameter setter ran. */
    public static final List<String> LOADED = Collections.synchronizedList(new ArrayList<String>());

    /** Agent whose "load-tag" parameter records its loading. */
    public static class TagAgent extends Agent {
        /**
         * Runs when the load-tag parameter is applied, which is how the test learns that the agent
         * was loaded.
         */
        public void setLoadTag(String tag) {
            LOADED.add(tag);
        }
    }

    /**
     * Shared with BootstrapTest. Agent b has a delay of 400, s names a class that is not an Agent,
     * and the word value occurs only as the property text.
     */
    static final String SCENARIO = "<scenario><manager communicatorClass='jp.ixvidor.p2p.net.tcp.TCPChannelCommunicator'"
            + " addressCreatorClass='jp.ixvidor.p2p.net.tcp.TCPAddressCreator' addressDescription='127.0.0.1:0'>"
            + "<property name='jp.ixvidor.p2p.test.KEY'>value</property>"
            + "<agent name='a' agentClass='jp.ixvidor.p2p.ApplicationTest$TagAgent'><parameter name='load-tag'>a</parameter></agent>"
            + "<agent name='b' agentClass='jp.ixvidor.p2p.ApplicationTest$TagAgent' delay='400'><parameter name='load-tag'>b</parameter></agent>"
            + "<agent name='s' agentClass='java.lang.String'/>"
            + "<agent name='c' agentClass='jp.ixvidor.p2p.ApplicationTest$TagAgent'><parameter name='load-tag'>c</parameter></agent>"
            + "</manager></scenario>";

    /** Waits up to two seconds for the list to hold the given tags. */
    static void awaitLoaded(String... tags) throws InterruptedException {
        // Polls up to 200 times at 10 ms, two seconds in all, and then asserts, so a wrong list
        // fails with both lists shown.
        for (int i = 0; (i < 200) && !LOADED.equals(Arrays.asList(tags)); i++) {
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList(tags), LOADED);
    }

    @Test
    public void loadsStartsStopsAndStartsAgain() throws Exception {
        LOADED.clear();
        Application application = new Application();
        application.load(new ByteArrayInputStream(SCENARIO.getBytes("UTF-8")));
        application.start();

        // the delayed agent comes after the others, and the String "agent" is skipped
        assertEquals(Arrays.asList("a", "c"), LOADED);
        assertEquals("value", System.getProperty("jp.ixvidor.p2p.test.KEY"));
        // b arrives about 400 ms after the others, so this waits instead of asserting at once.
        awaitLoaded("a", "c", "b");

        application.stop();
        assertTrue(!application.isStarted());
        LOADED.clear();
        // Starting again after stop loads every agent afresh, in the same order.
        application.start();
        awaitLoaded("a", "c", "b");
        application.stop();

        File file = File.createTempFile("scenario", ".xml");
        file.deleteOnExit();
        FileOutputStream output = new FileOutputStream(file);
        // Only the property text changes, so the later assertion shows the scenario was read from
        // the file.
        output.write(SCENARIO.replace("value", "file").getBytes("UTF-8"));
        output.close();

        LOADED.clear();
        application.load(file);
        application.start();
        assertEquals("file", System.getProperty("jp.ixvidor.p2p.test.KEY"));
        // Checked at once, before b's delay has passed.
        assertEquals(Arrays.asList("a", "c"), LOADED);
        application.stop();
    }
}
