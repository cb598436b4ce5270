/*
 * Launches Bootstrap in a child JVM with the test's Java and classpath, working in a temporary
 * folder. It types stop on the child's input and checks the exit code and what the child printed.
 * The tests cover a scenario inside a jar, a scenario path with a log file, and usage output for
 * help and for bad arguments.
 */
package jp.ixvidor.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bootstrap run as a user runs it: another JVM, "stop" typed on its input.
 */
public class BootstrapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the run printed: exit code, standard output, standard error. */
    String[] run(String... args) throws Exception {
        // The same java.home and classpath let the child find Bootstrap and the test agent
        // classes.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = new File(folder.getRoot(), "out.txt");
        File err = new File(folder.getRoot(), "err.txt");
        // The working folder makes relative paths such as agents.jar and s.xml resolve inside the
        // temporary folder; output goes to files, so the child never blocks on an unread pipe.
        Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectOutput(out)
                .redirectError(err).start();
        OutputStream input = process.getOutputStream();
        input.write("stop\n".getBytes("UTF-8"));
        // Closing the input after stop gives the child end of stream if it reads any further.
        input.close();
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        // The exit code is turned into a string so all three results fit in one array.
        return new String[] { Integer.toString(process.exitValue()), read(out), read(err) };
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void startsTheArchiveScenarioAndStops() throws Exception {
        // The jar holds only the scenario, placed at the path Bootstrap looks for.
        LibraryClassLoaderTest.makeJar(new File(folder.getRoot(), "agents.jar"), Collections.singletonMap(
                Bootstrap.SCENARIO_PATH, ApplicationTest.SCENARIO.getBytes("UTF-8")));
        String[] result = run("agents.jar", "-v", "3");

        // Standard error is the failure message, so a non-zero exit shows its cause.
        assertEquals(result[2], "0", result[0]);
        assertTrue(result[1], result[1].contains("load agent: [name=c]"));
    }

    @Test
    public void readsAScenarioPathAndLogsToAFile() throws Exception {
        Files.write(new File(folder.getRoot(), "s.xml").toPath(), ApplicationTest.SCENARIO.getBytes("UTF-8"));
        String[] result = run("-s", "s.xml", "-l", "run.log", "-v", "3");
        String log = read(new File(folder.getRoot(), "run.log"));

        assertEquals(result[2], "0", result[0]);
        // Verbosity 3 must put debug lines and the agent loading into the log file.
        assertTrue(log, log.contains("DEBUG") && log.contains("load agent: [name=c]"));
        // Debug lines go to the log file and not to standard output.
        assertFalse(result[1], result[1].contains("DEBUG"));
    }

    @Test
    public void printsUsageOrErrors() throws Exception {
        String[] help = run("-h");
        assertEquals("0", help[0]);
        // Help exits with 0 and prints usage naming the long scenario option.
        assertTrue(help[1], help[1].contains("usage: java jp.ixvidor.p2p.Bootstrap") && help[1].contains("--scenario"));

        // The cases are a misspelled long option, a non-numeric verbosity, no arguments, and a jar
        // that does not exist; each one runs its own JVM.
        String[][] wrong = { { "--scenari", "s.xml" }, { "-v", "x" }, {}, { "missing.jar" } };

        for (String[] argv : wrong) {
            String[] result = run(argv);
            assertNotEquals(Arrays.toString(argv), "0", result[0]);
            // Each case is either an argument error or a missing scenario, and usage must follow
            // in both.
            assertTrue(result[2], result[2].startsWith("ERROR: ") || result[2].startsWith("scenario file is not found"));
            assertTrue(result[2], result[2].contains("usage:"));
        }
    }
}
