package jp.ixvidor.util.xml;

/**
 * XMLドキュメントの読み書きまたは検証に失敗したことを示す例外です。
 */
public class XMLException extends Exception {
    /** シリアルバージョン */
    private static final long serialVersionUID = 2618047702446815523L;

    /**
     * インスタンスを生成します。
     * 
     * @param message
     *            例外の内容を表すメッセージ
     */
    public XMLException(String message) {
        super(message);
    }

    /**
     * インスタンスを生成します。
     * 
     * @param ex
     *            起因例外
     */
    public XMLException(Throwable ex) {
        super(ex);
    }
}
