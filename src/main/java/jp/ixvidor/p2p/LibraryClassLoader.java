/*
 * Loads classes and resources from one JAR, or from every JAR listed in a .lst file. Each JAR
 * becomes a Library that indexes its non-directory entry names and answers lookups with jar: URLs
 * over its own URL. A JAR reached through a non-file URL is first read fully into the static _DATA
 * map under a key built from the Base64 of its URL, and is then addressed by a library: URL. The
 * static initializer registers that protocol's handler for the whole JVM, and the handler serves
 * the stored bytes back from memory. findClass and findResource search the libraries in load order
 * before they fall back to the superclass.
 */
package jp.ixvidor.p2p;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import jp.ixvidor.util.base64.Base64Encoder;

import org.apache.log4j.Logger;

/**
 * ライブラリを指定してクラスをロードするクラスローダです。
 */
public class LibraryClassLoader extends ClassLoader {
    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger(LibraryClassLoader.class);

    /** JARデータ */
    private static final HashMap<String, byte[]> _DATA = new HashMap<String, byte[]>();

    /** ライブラリのリスト */
    private ArrayList<Library> _libraries = new ArrayList<Library>();

    /**
     * ハンドラ登録用スタティックブロック
     */
    static {
        // URL.setURLStreamHandlerFactory may be set at most once per JVM. If a factory is already
        // installed, the call throws an Error and this class cannot be initialized.
        LibraryURLConnection.registerHandler();
    }

    /**
     * インスタンスを生成します。
     * 
     * @param loader
     *            親クラスローダ
     */
    public LibraryClassLoader(ClassLoader loader) {
        super(loader);
    }

    /**
     * インスタンスを生成します。
     * 
     * @param url
     *            ファイルのURL（.jarファイルまたは.lstファイル）
     * @param loader
     *            親クラスローダ
     * @throws IOException
     *             引数のURLにアクセスできない場合
     */
    @SuppressWarnings("nls")
    public LibraryClassLoader(String url, ClassLoader loader) throws IOException {
        super(loader);

        // A plain path becomes an absolute file: URI, for example lib/a.jar under /opt/app becomes
        // file:/opt/app/lib/a.jar.
        if (!url.contains("://") && !url.startsWith("file:/")) {
            url = new File(url).toURI().toString();
        }

        // Only the suffix decides. A URL that ends in neither .jar nor .lst leaves the list of
        // libraries empty, so every lookup falls through to the superclass methods.
        if (url.endsWith(".jar")) {
            _loadJarData(new URL(url));
        } else if (url.endsWith(".lst")) {
            _loadListData(new URL(url));
        }
    }

    //
    // 初期化処理
    //

    /**
     * JARファイルのデータをロードします。
     * 
     * @param url
     *            JARファイルのURL
     * @throws IOException
     *             データを読み込めない場合
     */
    private void _loadJarData(URL url) throws IOException {
        // A file: JAR is indexed and later read straight from disk. Any other protocol is copied
        // into _DATA, and the Library gets the returned library: URL instead.
        if (url.getProtocol().equals("file")) {
            _libraries.add(new Library(url));
        } else {
            // ファイル以外の場合は一度メモリ上に保持してから読み込む
            _libraries.add(new Library(_addLibraryData(url)));
        }
    }

    /**
     * JARファイルのリストをロードします。
     * 
     * @param url
     *            JARファイルのリストを表すファイルのURL
     * @throws IOException
     *             データを読み込めない場合
     */
    private void _loadListData(URL url) throws IOException {
        // The whole list is read into memory before any JAR is opened.
        ArrayList<String> paths = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                paths.add(line);
            }

            reader.close();

            for (String path : paths) {
                // Lines that do not end in .jar are skipped, such as blank lines or "lib/a.jar "
                // with a trailing space, because nothing is trimmed.
                if (!path.endsWith(".jar")) {
                    continue;
                }

                // Each line is resolved against the list's URL. With file:/opt/app/libs.lst, the
                // line lib/a.jar becomes file:/opt/app/lib/a.jar, and a line that is already an
                // absolute URL is used as it stands.
                _loadJarData(new URL(url, path));
            }
        } finally {
            reader.close();
        }
    }

    //
    // リソース取得処理
    //

    /**
     * {@inheritDoc}
     */
    protected URL findResource(String name) {
        // The libraries here are searched before the superclass. ClassLoader.getResource calls
        // this only after the parent has not found the name.
        URL url = _findResource(name);

        if (url != null) {
            return url;
        }

        return super.findResource(name);
    }

    /**
     * {@inheritDoc}
     */
    protected Enumeration<URL> findResources(String name) throws IOException {
        // The matches from every library come first, in load order, followed by whatever the
        // superclass finds.
        ArrayList<URL> urls = new ArrayList<URL>(_findResources(name, true));
        Enumeration<URL> parent_urls = super.findResources(name);

        while (parent_urls.hasMoreElements()) {
            urls.add(parent_urls.nextElement());
        }

        return new URLEnumeration(urls);
    }

    /**
     * リソースのURLを取得します。
     * 
     * @param name
     *            リソース名
     * @return リソースのURL
     */
    private URL _findResource(String name) {
        try {
            // With findAll false the search stops at the first library that holds the name, so
            // when two JARs share an entry the one loaded earlier wins.
            Collection<URL> urls = _findResources(name, false);

            if (urls.isEmpty()) {
                return null;
            }

            return urls.iterator().next();
        } catch (IOException ex) {
            _LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * リソースのURLを取得します。
     * 
     * @param name
     *            リソース名
     * @param findAll
     *            全ライブラリを対象にするかどうか
     * @return リソースのURLのコレクション
     */
    private Collection<URL> _findResources(String name, boolean findAll) throws IOException {
        ArrayList<URL> urls = new ArrayList<URL>();

        for (Library library : _libraries) {
            URL url = library.getResource(name);

            if (url != null) {
                urls.add(url);
            }

            // The check runs after each library, so in single mode nothing after the first hit is
            // opened.
            if ((!urls.isEmpty()) && (!findAll)) {
                return urls;
            }
        }

        return urls;
    }

    //
    // クラス読み込み処理
    //

    /**
     * {@inheritDoc}
     */
    protected Class<?> findClass(String clazz) throws ClassNotFoundException {
        // For example, a.b.C becomes the entry name a/b/C.class.
        String path = clazz.replace('.', '/') + ".class";
        URL url = _findResource(path);

        if (url == null) {
            // The class is in no library, so this falls back to the superclass, whose findClass
            // throws ClassNotFoundException.
            return super.findClass(clazz);
        }

        InputStream input;

        try {
            // An unreadable entry is logged and then handled as if it were missing.
            input = url.openStream();
        } catch (IOException ex) {
            _LOGGER.error(ex.getMessage(), ex);
            return super.findClass(clazz);
        }

        ByteArrayOutputStream byte_output = new ByteArrayOutputStream();

        try {
            byte[] buf = new byte[512];
            int rsize;

            // The class bytes are copied into memory 512 bytes at a time before the class is
            // defined.
            while ((rsize = input.read(buf)) > 0) {
                byte_output.write(buf, 0, rsize);
            }

            // The class is defined by this loader, so the classes it references are resolved
            // through this loader as well.
            return defineClass(clazz, byte_output.toByteArray(), 0, byte_output.size());
        } catch (IOException ex) {
            _LOGGER.error(ex.getMessage(), ex);
            return super.findClass(clazz);
        } finally {
            // Both streams are closed on every path, including after defineClass has returned.
            try {
                byte_output.close();
                input.close();
            } catch (IOException ex) {
                _LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * ファイルのURLから内部的に表すURLを生成して登録します。
     * 
     * @param url
     *            ファイルのURL
     * @return 内部的なURL
     * @throws IOException
     *             データの読み込みまたはURLの生成に失敗した場合
     */
    @SuppressWarnings("nls")
    private static URL _addLibraryData(URL url) throws IOException {
        // 内部的なURLを設定
        String path = String.format("/%s", Base64Encoder.encode(url.toString().getBytes()));

        // URLのデータを読み込み
        ByteArrayOutputStream byte_output = new ByteArrayOutputStream();
        // The whole resource is read into memory before it is stored.
        InputStream input = url.openStream();
        byte[] buf = new byte[1024];
        int size;

        try {
            while ((size = input.read(buf)) > 0) {
                byte_output.write(buf, 0, size);
            }
        } finally {
            input.close();
        }
        byte_output.close();

        // 読み込んだデータをマップに登録
        synchronized (_DATA) {
            // The same source URL always gives the same key, so loading it again replaces the
            // stored bytes. The lock matches the read in getInputStream.
            _DATA.put(path, byte_output.toByteArray());
        }

        // For example, the result is library:/ followed by the Base64 text. Its path, "/" plus
        // that text, is the exact key that getInputStream looks up.
        return new URL(String.format("library:%s", path));
    }

    /**
     * ライブラリクラス
     */
    private static class Library {
        /** ライブラリのURL */
        private URL _url = null;

        /** リソースのリスト */
        private HashSet<String> _resources = new HashSet<String>();

        /**
         * インスタンスを生成します。
         * 
         * @param url
         *            ライブラリのURL
         * @throws IOException
         *             引数のURLにアクセスできない場合
         */
        public Library(URL url) throws IOException {
            _url = url;
            // The JAR is read once here only to index its entry names. Directory entries are left
            // out, so a lookup for a name ending in "/" returns null.
            JarInputStream input = new JarInputStream(_url.openStream());
            JarEntry entry;

            try {
                while ((entry = input.getNextJarEntry()) != null) {
                    if (!entry.isDirectory()) {
                        _resources.add(entry.getName());
                    }
                }
            } finally {
                input.close();
            }
        }

        /**
         * リソースを取得します。
         * 
         * @param name
         *            リソース名
         * @return リソースのURL（リソースがない場合は{@code null}）
         */
        @SuppressWarnings("nls")
        public URL getResource(String name) {
            if (!_resources.contains(name)) {
                return null;
            }

            // For example, file:/opt/a.jar and x/y.txt give jar:file:/opt/a.jar!/x/y.txt. An
            // in-memory library gives jar:library:/...!/x/y.txt, which is opened through the
            // registered handler.
            String url = String.format("jar:%s!/%s", _url.toString(), name);

            try {
                return new URL(url);
            } catch (MalformedURLException ex) {
                _LOGGER.error(ex.getMessage(), ex);
                return null;
            }
        }
    }

    /**
     * library@プロトコルで指定されたデータを返すURLConnection実装クラスです。
     */
    private static class LibraryURLConnection extends URLConnection {
        /**
         * インスタンスを生成します。
         * 
         * @param url
         *            URL
         */
        public LibraryURLConnection(URL url) {
            super(url);
        }

        /**
         * {@inheritDoc}
         */
        public void connect() throws IOException {
            // データはメモリ上にあるため接続処理は不要
        }

        /**
         * {@inheritDoc}
         */
        public InputStream getInputStream() throws IOException {
            byte[] buf = null;

            synchronized (_DATA) {
                // The path of a library: URL is "/" plus the Base64 text, which matches how
                // _addLibraryData built the key.
                buf = _DATA.get(getURL().getPath());
            }

            if (buf == null) {
                // A library: URL whose bytes were never stored fails here, when it is opened.
                throw new IOException(String.format("%s is not found", getURL().toString())); //$NON-NLS-1$
            }

            // Each call returns a new stream over the same stored array.
            return new ByteArrayInputStream(buf);
        }

        /**
         * {@link URLConnection}を実装するハンドラクラスを登録します。
         */
        public static void registerHandler() {
            URL.setURLStreamHandlerFactory(new LibraryURLStreamHandlerFactory());
        }

        /**
         * {@link URLConnection}を実装するハンドラクラスを生成するファクトリクラスです。
         */
        private static class LibraryURLStreamHandlerFactory implements URLStreamHandlerFactory {
            /**
             * {@inheritDoc}
             */
            @SuppressWarnings("nls")
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null for any other protocol leaves those protocols to the JVM's
                // default handlers.
                if (protocol.equals("library")) {
                    return new LibraryURLStreamHandler();
                }

                return null;
            }
        }

        /**
         * {@link URLConnection}を実装するハンドラクラスです。
         * 
         * @see LibraryURLConnection
         */
        private static class LibraryURLStreamHandler extends URLStreamHandler {
            /**
             * {@inheritDoc}
             */
            protected URLConnection openConnection(URL url) throws IOException {
                return new LibraryURLConnection(url);
            }
        }
    }

    /**
     * URLのEnumerationクラス
     */
    private static class URLEnumeration implements Enumeration<URL> {
        /** URLのリスト */
        private ArrayList<URL> _urls = null;

        /** 現在のインデックス */
        private int index = 0;

        /**
         * インスタンスを生成します。
         * 
         * @param urls
         *            URLのコレクション
         */
        public URLEnumeration(Collection<URL> urls) {
            // The copy keeps the enumeration unaffected by later changes to the caller's
            // collection.
            _urls = new ArrayList<URL>(urls);
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasMoreElements() {
            return index < _urls.size();
        }

        /**
         * {@inheritDoc}
         */
        public URL nextElement() {
            // The index moves forward by one on each call, so callers must check hasMoreElements
            // first.
            return _urls.get(index++);
        }
    }
}
