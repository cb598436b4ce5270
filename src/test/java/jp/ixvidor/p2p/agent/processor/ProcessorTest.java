package jp.ixvidor.p2p.agent.processor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ixvidor.p2p.AgentManagerTest.Note;
import jp.ixvidor.p2p.agent.processor.annotation.ReceiveMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StartMethod;
import jp.ixvidor.p2p.agent.processor.annotation.StopMethod;
import jp.ixvidor.p2p.agent.processor.annotation.TimerMethod;

import org.junit.Test;

/**
 * Processor on a plain object with the default invoker.
 */
public class ProcessorTest {
    /** A plain object with annotated methods. */
    public static class Worker {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        @StartMethod
        public void begin() {
            calls.add("start");
        }

        @TimerMethod(10)
        public void tick() {
            if (!calls.contains("timer")) {
                calls.add("timer");
            }
        }

        @ReceiveMethod
        public void note(Note note) {
            calls.add("note " + note.getToName());
        }

        @StopMethod
        public void end() {
            calls.add("stop");
        }
    }

    @Test
    public void runsStartTimerReceiveAndStopMethods() throws Exception {
        Worker worker = new Worker();
        Processor processor = new Processor(worker);
        Note note = new Note();
        note.setToName("worker");

        processor.recvMessage(note);
        processor.start();

        for (int i = 0; (i < 200) && !worker.calls.contains("timer"); i++) {
            Thread.sleep(10);
        }

        processor.recvMessage(note);
        processor.stop(1000);
        processor.recvMessage(note);

        // a message before start or after stop is dropped
        List<String> calls = new ArrayList<String>(worker.calls);
        assertEquals(Arrays.asList("start", "timer", "note worker", "stop"), calls);
    }
}
