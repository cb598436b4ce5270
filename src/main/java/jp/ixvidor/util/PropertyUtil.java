package jp.ixvidor.util;

/**
 * システムプロパティを読み込むユーティリティクラスです。
 */
public class PropertyUtil {
    /**
     * システムプロパティを整数として取得します。
     * 
     * @param key
     *            プロパティのキー
     * @param def
     *            プロパティがないか数値でない場合の値
     * @return プロパティの値
     */
    public static int getSystemInt(String key, int def) {
        try {
            return Integer.parseInt(System.getProperty(key).trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /**
     * システムプロパティを長整数として取得します。
     * 
     * @param key
     *            プロパティのキー
     * @param def
     *            プロパティがないか数値でない場合の値
     * @return プロパティの値
     */
    public static long getSystemLong(String key, long def) {
        try {
            return Long.parseLong(System.getProperty(key).trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }
}
