package jp.ixvidor.util.base64;

/**
 * バイト列をBase64の文字列に符号化するクラスです。
 */
public class Base64Encoder {
    /**
     * バイト列を改行のないBase64の文字列に符号化します。
     * 
     * @param data
     *            バイト列
     * @return Base64の文字列
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
