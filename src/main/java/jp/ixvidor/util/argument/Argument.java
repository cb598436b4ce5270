package jp.ixvidor.util.argument;

import java.util.HashMap;

/**
 * 解析された起動引数を表すクラスです。
 */
public class Argument {
    /** 位置で指定されたパラメータ */
    private HashMap<String, String> _parameters = new HashMap<String, String>();

    /** オプション（値のないフラグは値が{@code null}） */
    private HashMap<String, String> _options = new HashMap<String, String>();

    /**
     * パラメータを取得します。
     * 
     * @param name
     *            パラメータ名
     * @return パラメータの値（指定されていない場合は{@code null}）
     */
    public String getParameter(String name) {
        return _parameters.get(name);
    }

    /**
     * オプションを取得します。
     * 
     * @param name
     *            オプション名
     * @return オプションの値（指定されていない場合は{@code null}）
     */
    public String getOption(String name) {
        return _options.get(name);
    }

    /**
     * オプションを整数として取得します。
     * 
     * @param name
     *            オプション名
     * @param def
     *            指定されていない場合の値
     * @return オプションの値
     * @throws ArgumentException
     *             値が数値でない場合
     */
    public int getOptionInt(String name, int def) throws ArgumentException {
        String value = _options.get(name);

        if (value == null) {
            return def;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ArgumentException(String.format("%s needs a number: %s", name, value)); //$NON-NLS-1$
        }
    }

    /**
     * フラグが指定されたかどうかを調べます。
     * 
     * @param name
     *            フラグ名
     * @return 指定された場合は{@code true}
     */
    public boolean isFlag(String name) {
        return _options.containsKey(name);
    }

    /**
     * パラメータを設定します。
     * 
     * @param name
     *            パラメータ名
     * @param value
     *            パラメータの値
     */
    void setParameter(String name, String value) {
        _parameters.put(name, value);
    }

    /**
     * オプションを設定します。
     * 
     * @param name
     *            オプション名
     * @param value
     *            オプションの値（フラグは{@code null}）
     */
    void setOption(String name, String value) {
        _options.put(name, value);
    }
}
