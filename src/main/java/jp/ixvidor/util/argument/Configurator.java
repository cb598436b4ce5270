/*
 * Reads command-line argument definitions from XML into two ordered lists, one of parameter
 * elements and one of option elements, and prints usage text from them. Parser fills parameters by
 * their position in the list and looks up options by their -short or --long spelling. Each
 * Definition copies its element's attributes once. A missing value attribute marks a flag.
 */
package jp.ixvidor.util.argument;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMLで記述された起動引数の定義を保持するクラスです。
 * <p>
 * 定義の例:
 * 
 * <pre>
 * &lt;arguments&gt;
 *   &lt;parameter name="archive" value="ARCHIVE" description="..."/&gt;
 *   &lt;option name="scenario" short="s" long="scenario" value="FILE" description="..."/&gt;
 *   &lt;option name="help" short="h" long="help" description="..."/&gt;
 * &lt;/arguments&gt;
 * </pre>
 * 
 * value属性のないオプションは値を取らないフラグです。
 */
public class Configurator {
    /** パラメータの定義 */
    private ArrayList<Definition> _parameters = new ArrayList<Definition>();

    /** オプションの定義 */
    private ArrayList<Definition> _options = new ArrayList<Definition>();

    /**
     * 起動引数の定義を読み込みます。
     * 
     * @param input
     *            定義のXMLの入力ストリーム
     * @throws IOException
     *             定義を読み込めない場合
     */
    @SuppressWarnings("nls")
    public Configurator(InputStream input) throws IOException {
        Element root;

        try {
            // Parse and configuration failures that are not IOException are wrapped in one, so
            // callers handle a single exception type. An IOException passes through unchanged.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }

        // getElementsByTagName searches all descendants in document order, so list order is
        // document order. For parameters, that order decides which positional argument fills which
        // parameter.
        NodeList parameters = root.getElementsByTagName("parameter");

        for (int i = 0; i < parameters.getLength(); i++) {
            _parameters.add(new Definition((Element) parameters.item(i)));
        }

        NodeList options = root.getElementsByTagName("option");

        for (int i = 0; i < options.getLength(); i++) {
            _options.add(new Definition((Element) options.item(i)));
        }
    }

    /**
     * パラメータの定義を定義の順に取得します。
     * 
     * @return パラメータの定義
     */
    List<Definition> getParameters() {
        return _parameters;
    }

    /**
     * 引数に一致するオプションの定義を取得します。
     * 
     * @param arg
     *            引数（例えば-sまたは--scenario）
     * @return オプションの定義（一致しない場合は{@code null}）
     */
    @SuppressWarnings("nls")
    Definition getOption(String arg) {
        for (Definition option : _options) {
            // The first match in definition order wins. A missing short or long attribute reads as
            // an empty string, so that spelling becomes a bare "-" or "--".
            if (arg.equals("-" + option._shortName) || arg.equals("--" + option._longName)) {
                return option;
            }
        }

        return null;
    }

    /**
     * 使い方を出力します。
     * 
     * @param command
     *            コマンド
     * @param output
     *            出力先
     */
    @SuppressWarnings("nls")
    public void printUsage(String command, PrintStream output) {
        StringBuilder usage = new StringBuilder("usage: " + command + " [options]");

        for (Definition parameter : _parameters) {
            // Example: with one parameter whose value is ARCHIVE and the command run, the line is
            // "usage: run [options] [ARCHIVE]".
            usage.append(" [").append(parameter._valueName).append("]");
        }

        output.println(usage);

        for (Definition parameter : _parameters) {
            // %-24s pads the name column to 24 characters so the descriptions line up. A longer
            // name pushes its description right instead of being cut.
            output.println(String.format("  %-24s %s", parameter._valueName, parameter._description));
        }

        output.println("options:");

        for (Definition option : _options) {
            String name = String.format("-%s, --%s", option._shortName, option._longName);

            // Flags have no value name, so only options that take a value show one, e.g. "-s,
            // --scenario FILE".
            if (option._valueName != null) {
                name += " " + option._valueName;
            }

            output.println(String.format("  %-24s %s", name, option._description));
        }
    }

    /**
     * 一つのパラメータまたはオプションの定義です。
     */
    static class Definition {
        /** 名前 */
        private String _name = null;

        /** 短い名前 */
        private String _shortName = null;

        /** 長い名前 */
        private String _longName = null;

        /** 値の名前（フラグは{@code null}） */
        private String _valueName = null;

        /** 説明 */
        private String _description = null;

        /**
         * エレメントから定義を生成します。
         * 
         * @param element
         *            parameterまたはoptionエレメント
         */
        @SuppressWarnings("nls")
        Definition(Element element) {
            _name = element.getAttribute("name");
            _shortName = element.getAttribute("short");
            _longName = element.getAttribute("long");
            // hasAttribute tells a missing value apart from an empty one. getAttribute returns ""
            // when the attribute is absent, so without this check every option would look like it
            // takes a value. The other fields keep "" when their attribute is absent.
            _valueName = element.hasAttribute("value") ? element.getAttribute("value") : null;
            _description = element.getAttribute("description");
        }

        /**
         * 名前を取得します。
         * 
         * @return 名前
         */
        String getName() {
            return _name;
        }

        /**
         * 値の名前を取得します。
         * 
         * @return 値の名前（フラグは{@code null}）
         */
        String getValueName() {
            return _valueName;
        }
    }
}
