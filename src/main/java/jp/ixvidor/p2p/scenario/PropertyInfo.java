package jp.ixvidor.p2p.scenario;

import java.io.Serializable;

/**
 * シナリオ内のプロパティの情報を保持するクラスです。
 */
public class PropertyInfo implements Serializable {
	
	/** プロパティの名前 */
	private String _name = null;
	
	/** プロパティの値 */
	private String _value = null;
	
	/**
	 * プロパティの名前を取得します。
	 * 
	 * @return プロパティの名前
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * プロパティの名前を設定します。
	 * 
	 * @param name プロパティの名前
	 */
	public void setName( String name ) {
		_name = name;
	}
	
	/**
	 * プロパティの値を取得します。
	 * 
	 * @return プロパティの値
	 */
	public String getValue() {
		return _value;
	}
	
	/**
	 * プロパティの値を設定します。
	 * 
	 * @param value プロパティの値
	 */
	public void setValue( String value ) {
		_value = value;
	}
}
