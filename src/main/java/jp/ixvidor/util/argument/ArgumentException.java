/*
 * A checked exception thrown by Parser and Argument.getOptionInt when arguments break their
 * definitions. It carries only a message.
 */
package jp.ixvidor.util.argument;

/**
 * 起動引数が定義に合わないことを示す例外です。
 */
public class ArgumentException extends Exception {
    /** シリアルバージョン */
    private static final long serialVersionUID = -2000915237360472143L;

    /**
     * インスタンスを生成します。
     * 
     * @param message
     *            例外の内容を表すメッセージ
     */
    public ArgumentException(String message) {
        super(message);
    }
}
