/*
 * Starts the program from the command line. It first configures log4j from a bundled properties
 * file, then parses the arguments against a bundled definition and applies log4j again with the
 * chosen level and appender. Next it can wrap the class loader in a LibraryClassLoader for an
 * archive, finds the scenario and passes it to run. run builds and starts an Application from the
 * scenario, then reads standard input until the stream ends or a "stop" line exits the JVM. Every
 * failure before run prints an error and the usage text to standard error and exits with status
 * -1.
 */
package jp.ixvidor.p2p;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import jp.ixvidor.util.argument.Argument;
import jp.ixvidor.util.argument.ArgumentException;
import jp.ixvidor.util.argument.Configurator;
import jp.ixvidor.util.argument.Parser;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * アプリケーションの起動処理を定義したクラスです。
 */
public class Bootstrap {
    /** シナリオファイルの場所を示すパス */
    public static final String SCENARIO_PATH = "scenario/scenario.xml";

    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger(Bootstrap.class);

    /** デフォルトのログレベル */
    private static final int _DEFAULT_LOG_LEVEL = 1;

    /**
     * アプリケーション
     */
    private static Application _APPLICATION = null;

    /**
     * アプリケーションを起動します。
     * 
     * @param argv
     *            起動引数
     * @throws Exception
     *             起動に失敗した場合
     */
    @SuppressWarnings("nls")
    public static void main(String[] argv) throws Exception {
        // 初期のログ設定
        String log4j_path = "jp/ixvidor/p2p/log4j.properties";
        // Logging gets the bundled defaults before any arguments are handled. This same Properties
        // object is edited and applied again once the options are known.
        InputStream log4j_input = Bootstrap.class.getClassLoader().getResourceAsStream(log4j_path);
        Properties log4j_props = new Properties();
        try {
            log4j_props.load(log4j_input);
        } finally {
            log4j_input.close();
        }
        PropertyConfigurator.configure(log4j_props);

        // 起動引数の定義を読み込む
        String command = String.format("java %s", Bootstrap.class.getName());
        // The argument definition comes through the same class loader. Its Configurator drives the
        // Parser and also prints the usage text shown on each error path below.
        String arg_path = "jp/ixvidor/p2p/BootstrapArgument.xml";
        InputStream arg_input = Bootstrap.class.getClassLoader().getResourceAsStream(arg_path);
        Configurator arg_config = new Configurator(arg_input);

        // 起動引数を解析する
        String archive_file = null;
        String scenario_file = null;
        String log_file = null;
        int log_level = _DEFAULT_LOG_LEVEL;

        try {
            Parser parser = new Parser(arg_config);
            Argument argument = parser.parse(argv);

            archive_file = argument.getParameter("archive");
            scenario_file = argument.getOption("scenario");
            log_file = argument.getOption("log");
            // If verbose is not given, getOptionInt returns the default of 1, which maps to WARN
            // below.
            log_level = argument.getOptionInt("verbose", _DEFAULT_LOG_LEVEL);

            // Help is checked only after parsing and reading the values above finish without an
            // ArgumentException.
            if (argument.isFlag("help")) {
                arg_config.printUsage(command, System.out);
                System.exit(0);
                return;
            }
        } catch (ArgumentException ex) {
            System.err.println("ERROR: " + ex.getMessage());
            System.err.println();
            arg_config.printUsage(command, System.err);
            System.exit(-1);
            return;
        }

        // ログ出力レベルを設定する
        String log4j_level = "INFO";
        String log4j_category = "Console";

        // Mapping: verbose 3 gives DEBUG, 1 (the default) gives WARN, and any other value, such as
        // 0 or 2, stays at INFO.
        if (log_level == 3) {
            log4j_level = "DEBUG";
        } else if (log_level == 1) {
            log4j_level = "WARN";
        }

        // A log file moves the root category from the Console appender to the File appender, whose
        // file property is set to the trimmed option value.
        if (log_file != null) {
            log4j_props.setProperty("log4j.appender.File.File", log_file.trim());
            log4j_category = "File";
        }

        // For example, verbose 3 with a log file gives "DEBUG, File", and verbose 2 without one
        // gives "INFO, Console".
        log4j_props.setProperty("log4j.rootCategory", String.format("%s, %s", log4j_level, log4j_category));
        PropertyConfigurator.configure(log4j_props);

        // クラスローダを初期化する
        ClassLoader class_loader = Bootstrap.class.getClassLoader();

        // Without an archive, Bootstrap's own loader is used. With one, the LibraryClassLoader
        // takes that loader as its parent. A failure while building it is reported with the usage
        // text.
        if (archive_file != null) {
            try {
                class_loader = new LibraryClassLoader(archive_file, class_loader);
            } catch (Exception ex) {
                System.err.println("ERROR: " + ex.getMessage());
                System.err.println();
                arg_config.printUsage(command, System.err);
                System.exit(-1);
                return;
            }
        }

        // シナリオファイルを読み込む
        URL scenario_url = class_loader.getResource(SCENARIO_PATH);

        if (scenario_file != null) {
            // A plain path becomes a file URL; for example, s.xml in /tmp becomes file:/tmp/s.xml,
            // and C:\work\s.xml becomes file:/C:/work/s.xml. Anything containing "://" or "file:/"
            // is used as a URL as it stands.
            if (!scenario_file.contains("://") && !scenario_file.contains("file:/")) {
                scenario_file = new File(scenario_file).toURI().toString();
            }

            // A malformed value makes new URL throw MalformedURLException, which is not caught
            // here and leaves main.
            scenario_url = new URL(scenario_file);
        }

        // This is null only when no scenario option was given and the default resource was found
        // on neither loader.
        if (scenario_url == null) {
            System.err.println("scenario file is not found");
            System.err.println();
            arg_config.printUsage(command, System.err);
            System.exit(-1);
            return;
        }

        InputStream scenario_input;

        try {
            // The stream is opened here so that an unreachable scenario is reported with the usage
            // text, not as a failure inside run.
            scenario_input = scenario_url.openStream();
        } catch (IOException ex) {
            System.err.println("ERROR: " + ex.getMessage());
            System.err.println();
            arg_config.printUsage(command, System.err);
            System.exit(-1);
            return;
        }

        // アプリケーションを起動する
        try {
            // run blocks while it reads standard input. Exceptions from loading or starting the
            // application are logged as fatal and exit with -1.
            run(scenario_input, class_loader);
        } catch (Exception ex) {
            System.err.println("Error: " + ex.getMessage());
            _LOGGER.fatal(ex.getMessage(), ex);
            System.exit(-1);
        }
    }

    /**
     * アプリケーションを起動します。
     * 
     * @param scenarioInput
     *            シナリオファイル
     * @param classLoader
     *            クラスローダ
     * @throws Exception
     *             起動に失敗した場合
     */
    @SuppressWarnings("nls")
    public static void run(InputStream scenarioInput, ClassLoader classLoader) throws Exception {
        // エージェントを起動する
        try {
            // The application is kept in the static field. The scenario stream is closed in the
            // finally block whether load and start succeed or throw.
            _APPLICATION = new Application();
            _APPLICATION.load(scenarioInput, classLoader);
            _APPLICATION.start();
        } finally {
            scenarioInput.close();
        }

        // "stop"が入力されたら終了する
        try {
            // End of input only breaks the loop and returns from run. Only a line equal to "stop"
            // after trimming exits the JVM, with status 0.
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;

            while (true) {
                if ((line = reader.readLine()) == null) {
                    break;
                } else if (line.trim().equals("stop")) {
                    System.exit(0);
                    break;
                }
            }
        } catch (Exception ex) {
            // A read failure is logged, and run then returns.
            _LOGGER.error(ex);
        }
    }
}
