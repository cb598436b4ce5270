package jp.ixvidor.p2p.scenario;

import java.io.Serializable;

/**
 * シナリオ内のパラメータの情報を保持するクラスです。
 */
public class ParameterInfo implements Serializable {
	
	/** パラメータの名前 */
	private String _name = null;
	
	/** パラメータの値 */
	private String _value = null;
	
	/**
	 * パラメータの名前を取得します。
	 * 
	 * @return パラメータの名前
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * パラメータの名前を設定します。
	 * 
	 * @param name パラメータの名前
	 */
	public void setName( String name ) {
		_name = name;
	}
	
	/**
	 * パラメータの値を取得します。
	 * 
	 * @return パラメータの値
	 */
	public String getValue() {
		return _value;
	}
	
	/**
	 * パラメータの値を設定します。
	 * 
	 * @param value パラメータの値
	 */
	public void setValue( String value ) {
		_value = value;
	}
}
