package jp.ixvidor.util.base64;

/**
 * Base64の文字列をバイト列に復号化するクラスです。
 */
public class Base64Decoder {
    /**
     * Base64の文字列をバイト列に復号化します。
     * 
     * @param data
     *            Base64の文字列
     * @return バイト列
     * @throws IllegalArgumentException
     *             Base64の文字列でない場合
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
