/*
 * Builds jars that hold the Probe class and a resource, then loads both through LibraryClassLoader
 * from a jar path, from a .lst file naming a jar, and from an HTTP URL served by the JDK's
 * HttpServer. makeJar and resource build the archives from the test's own class files. assertLoads
 * checks that the class really comes from the archive.
 */
package jp.ixvidor.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * LibraryClassLoader on a jar, a .lst and an http URL.
 */
public class LibraryClassLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A class that needs nothing beyond the JDK, so a loader without parent can define it. */
    public static class Probe implements Callable<String> {
        /**
         * Returns a fixed string so the test can call it through Callable without referring to
         * Probe's type.
         */
        public String call() {
            return "probe";
        }
    }

    /** Writes a jar with the given entries. */
    static File makeJar(File file, Map<String, byte[]> entries) throws Exception {
        // Creates folders such as lib for nested paths.
        file.getParentFile().mkdirs();
        JarOutputStream output = new JarOutputStream(new FileOutputStream(file));

        // Entries are written in the map's iteration order, and no manifest is added.
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            output.putNextEntry(new JarEntry(entry.getKey()));
            output.write(entry.getValue());
        }

        output.close();
        return file;
    }

    /** Reads a class file or resource from the test classpath. */
    static byte[] resource(String name) throws Exception {
        InputStream input = LibraryClassLoaderTest.class.getClassLoader().getResourceAsStream(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        // Copies until read signals end of stream; getResourceAsStream returns null for a name
        // that is not on the classpath, and this loop would then throw NullPointerException.
        for (int size; (size = input.read(buf)) > 0;) {
            output.write(buf, 0, size);
        }

        input.close();
        return output.toByteArray();
    }

    /** Loads the probe class and resource through a loader on the archive. */
    static void assertLoads(String archive) throws Exception {
        LibraryClassLoader loader = new LibraryClassLoader(archive, null);
        // Probe is also on the test classpath, so the assertSame below shows the class was defined
        // by this loader from the archive rather than found elsewhere.
        Class<?> clazz = loader.loadClass(Probe.class.getName());

        assertSame(loader, clazz.getClassLoader());
        // The instance is cast to Callable, a JDK type shared by both loaders; a cast to Probe
        // would fail, because the archive's Probe is a different class from the test's.
        assertEquals("probe", ((Callable<?>) clazz.newInstance()).call());
        // Scanner's first token is the whole resource text, data.
        assertEquals("data", new Scanner(loader.getResource("probe/data.txt").openStream()).next());
    }

    File probeJar(String path) throws Exception {
        // A TreeMap gives a fixed, sorted entry order.
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        // Nested class names keep their $: jp.ixvidor.p2p.LibraryClassLoaderTest$Probe becomes
        // jp/ixvidor/p2p/LibraryClassLoaderTest$Probe.class.
        String clazz = Probe.class.getName().replace('.', '/') + ".class";
        entries.put(clazz, resource(clazz));
        entries.put("probe/data.txt", "data".getBytes("UTF-8"));
        return makeJar(new File(folder.getRoot(), path), entries);
    }

    @Test
    public void loadsFromAJarAndAList() throws Exception {
        assertLoads(probeJar("probe.jar").getPath());

        probeJar("lib/probe.jar");
        File list = folder.newFile("agents.lst");
        // The list holds a relative path and sits one level above lib, so the loader must resolve
        // it against the list's folder, since the test does not change the working directory.
        Files.write(list.toPath(), Collections.singletonList("lib/probe.jar"));
        assertLoads(list.getPath());
    }

    @Test
    public void loadsFromAnHttpURL() throws Exception {
        final byte[] jar = Files.readAllBytes(probeJar("served.jar").toPath());
        // Port 0 binds a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/probe.jar", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The known length is sent in the headers before the body.
                exchange.sendResponseHeaders(200, jar.length);
                OutputStream output = exchange.getResponseBody();
                output.write(jar);
                output.close();
            }
        });
        server.start();

        try {
            assertLoads(String.format("http://127.0.0.1:%d/probe.jar", server.getAddress().getPort()));
        } finally {
            // Stopped in finally with no delay, so a failing test leaves no server running.
            server.stop(0);
        }
    }
}
