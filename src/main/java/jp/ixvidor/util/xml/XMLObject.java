package jp.ixvidor.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * XMLの一つのエレメントを表す抽象クラスです。
 * <p>
 * エレメント名はクラス名から"XML"を除き先頭を小文字にしたものです（例えばXMLScenarioはscenario）。
 */
public abstract class XMLObject {
    /** エレメントのテキスト */
    private String _value = null;

    /** 属性 */
    private LinkedHashMap<String, String> _attributes = new LinkedHashMap<String, String>();

    /** 子エレメント（ドキュメント順） */
    private ArrayList<XMLObject> _children = new ArrayList<XMLObject>();

    /**
     * エレメントの内容を検証します。
     * 
     * @throws XMLException
     *             内容が不正な場合
     */
    public abstract void validate() throws XMLException;

    /**
     * 子エレメントのリストを取得します。
     * 
     * @return 子エレメントのリスト
     */
    public ArrayList<XMLObject> getChildren() {
        return _children;
    }

    /**
     * 子エレメントを追加します。{@code null}は追加しません。
     * 
     * @param child
     *            子エレメント
     */
    public void addChild(XMLObject child) {
        if (child != null) {
            _children.add(child);
        }
    }

    /**
     * 子エレメントをすべて削除します。
     */
    public void clearChildren() {
        _children.clear();
    }

    /**
     * エレメントのテキストを取得します。
     * 
     * @return エレメントのテキスト（未設定の場合は{@code null}）
     */
    public String getValue() {
        return _value;
    }

    /**
     * エレメントのテキストを設定します。
     * 
     * @param value
     *            エレメントのテキスト
     */
    public void setValue(String value) {
        _value = value;
    }

    /**
     * 属性を取得します。
     * 
     * @param name
     *            属性名
     * @return 属性値（未設定の場合は{@code null}）
     */
    public String getAttribute(String name) {
        return _attributes.get(name);
    }

    /**
     * 属性を設定します。{@code null}の値は属性を削除します。
     * 
     * @param name
     *            属性名
     * @param value
     *            属性値
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            _attributes.remove(name);
        } else {
            _attributes.put(name, value);
        }
    }

    /**
     * 属性名の一覧を取得します。
     * 
     * @return 属性名の一覧
     */
    ArrayList<String> getAttributeNames() {
        return new ArrayList<String>(_attributes.keySet());
    }
}
