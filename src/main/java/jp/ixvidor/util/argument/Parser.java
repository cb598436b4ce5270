/*
 * Turns an argv array into an Argument using a Configurator. An argument not starting with "-"
 * fills the next defined parameter. Any other argument must match an option definition, and a
 * value-taking option consumes the argument after it. The first mismatch stops parsing with an
 * ArgumentException.
 */
package jp.ixvidor.util.argument;

import java.util.List;

/**
 * 定義に従って起動引数を解析するクラスです。
 */
public class Parser {
    /** 起動引数の定義 */
    private Configurator _configurator = null;

    /**
     * インスタンスを生成します。
     * 
     * @param configurator
     *            起動引数の定義
     */
    public Parser(Configurator configurator) {
        _configurator = configurator;
    }

    /**
     * 起動引数を解析します。
     * <p>
     * "-"で始まる引数は短い名前（-s）または長い名前（--scenario）のオプションで、値を取るオプションは次の引数を値にします。 それ以外の引数は定義の順にパラメータになります。
     * 
     * @param argv
     *            起動引数
     * @return 解析した起動引数
     * @throws ArgumentException
     *             未知のオプション、値のないオプション、または定義より多いパラメータがある場合
     */
    @SuppressWarnings("nls")
    public Argument parse(String[] argv) throws ArgumentException {
        Argument argument = new Argument();
        List<Configurator.Definition> parameters = _configurator.getParameters();
        int parameter_count = 0;

        for (int i = 0; i < argv.length; i++) {
            // Anything without a leading "-", including an empty string, counts as positional.
            if (!argv[i].startsWith("-")) {
                if (parameter_count >= parameters.size()) {
                    throw new ArgumentException("too many parameters: " + argv[i]);
                }

                // Example: with parameters archive then out, {"a.jar","-h","b"} sets
                // archive=a.jar, the help flag, and out=b.
                argument.setParameter(parameters.get(parameter_count++).getName(), argv[i]);
                continue;
            }

            Configurator.Definition option = _configurator.getOption(argv[i]);

            if (option == null) {
                throw new ArgumentException("unknown option: " + argv[i]);
            }

            if (option.getValueName() == null) {
                argument.setOption(option.getName(), null);
            } else if (i + 1 < argv.length) {
                // ++i consumes the next argument even if it starts with "-", so "-s -h" gives
                // scenario the value "-h". Repeating an option overwrites its earlier value.
                argument.setOption(option.getName(), argv[++i]);
            } else {
                throw new ArgumentException("option needs a value: " + argv[i]);
            }
        }

        return argument;
    }
}
