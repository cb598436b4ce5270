/*
 * Runs a Processor over plain objects whose methods carry start, timer, receive and stop
 * annotations, then compares the names each method recorded. Worker checks the lifecycle and when
 * messages are accepted, and Sorter checks which receive method a message type reaches. The timer
 * runs while the test polls, so both recorders use CopyOnWriteArrayList and can be read and
 * appended to at the same time. The last test uses Executor directly to show that a task that
 * throws does not stop later tasks.
 */
package jp.ixvidor.p2p.agent.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ixvidor.p2p.AgentManagerTest.Note;
import jp.ixvidor.p2p.Message;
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
        /**
         * Holds one entry per annotated call, in call order; the test thread calls contains on it
         * while the processor is still appending.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();

        @StartMethod
        public void begin() {
            calls.add("start");
        }

        @TimerMethod(10)
        public void tick() {
            // Adds "timer" only on the first tick, so however many ticks run before stop, the
            // expected list holds it once.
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

        // Sent before start; the expected list has a single "note worker", so this call must leave
        // no trace.
        processor.recvMessage(note);
        processor.start();

        // Polls at most 200 times, 10 ms apart (about 2 seconds), until the first tick is
        // recorded, so "timer" comes before the note that follows.
        for (int i = 0; (i < 200) && !worker.calls.contains("timer"); i++) {
            Thread.sleep(10);
        }

        // The only message sent while the processor runs, and so the only one expected to reach
        // note.
        processor.recvMessage(note);
        processor.stop(1000);
        processor.recvMessage(note);

        // a message before start or after stop is dropped
        List<String> calls = new ArrayList<String>(worker.calls);
        // Exact order: start, then the first tick, then the one accepted note, then stop; the
        // notes sent before start and after stop are absent.
        assertEquals(Arrays.asList("start", "timer", "note worker", "stop"), calls);
    }

    /**
     * Base and Sub form a hierarchy, while X, Y and Z extend Message on their own, giving Sorter
     * both related and unrelated parameter types.
     */
    public static class Base extends Message {
        private static final long serialVersionUID = 1L;
    }

    public static class Sub extends Base {
        private static final long serialVersionUID = 1L;
    }

    public static class X extends Message {
        private static final long serialVersionUID = 1L;
    }

    public static class Y extends Message {
        private static final long serialVersionUID = 1L;
    }

    public static class Z extends Message {
        private static final long serialVersionUID = 1L;
    }

    /** Receive methods for related and unrelated message types. */
    public static class Sorter {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        /**
         * Records "SimpleName>method"; for example, a Sub handled by onSub records "Sub>Sub".
         */
        private void _add(Message message, String method) {
            calls.add(message.getClass().getSimpleName() + ">" + method);
        }

        @ReceiveMethod
        public void onMessage(Message message) {
            _add(message, "Message");
        }

        @ReceiveMethod
        public void onBase(Base message) {
            _add(message, "Base");
        }

        @ReceiveMethod
        public void onX(X message) {
            _add(message, "X");
        }

        @ReceiveMethod
        public void onY(Y message) {
            _add(message, "Y");
        }

        @ReceiveMethod
        public void onZ(Z message) {
            _add(message, "Z");
        }

        /**
         * Declared after onMessage and onBase, so Sub reaching onSub shows the choice does not
         * follow declaration order.
         */
        @ReceiveMethod
        public void onSub(Sub message) {
            _add(message, "Sub");
        }
    }

    @Test
    public void receiveGoesToTheMostSpecificMethod() throws Exception {
        Sorter sorter = new Sorter();
        Processor processor = new Processor(sorter);
        processor.start();

        // Sub should reach only onSub, Base only onBase, X only onX, and Note, which no method
        // names directly, only onMessage; onY and onZ get nothing.
        for (Message message : new Message[] { new Sub(), new Base(), new X(), new Note() }) {
            processor.recvMessage(message);
        }

        processor.stop(1000);
        // Compared as sets, so the order of delivery does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("Sub>Sub", "Base>Base", "X>X", "Note>Message")),
                new HashSet<String>(sorter.calls));
    }

    @Test
    public void executorGoesOnAfterATaskThrows() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        Executor executor = new Executor();

        try {
            executor.submit(new Runnable() {
                public void run() {
                    throw new IllegalStateException("task failed");
                }
            });
            // The sync point sits between the failing task and the next one; the test expects the
            // second task to run anyway.
            executor.insertSyncPoint();
            executor.submit(new Runnable() {
                public void run() {
                    calls.add("after");
                }
            });

            // awaitTerminated must report true within 3000, and only the second task's entry may
            // appear.
            assertTrue(executor.awaitTerminated(3000));
            assertEquals(Arrays.asList("after"), calls);
        } finally {
            // Shut down in finally, so the executor is released even when an assertion fails.
            executor.shutdown();
        }
    }
}
