package jp.ixvidor.p2p.scenario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * シナリオ内のエージェントの生成に関する情報を保持するクラスです。
 */
public class AgentInfo implements Serializable {
	
	/** エージェントの名前 */
	private String _name = null;
	
	/** エージェントの生成に用いるクラスの完全修飾名 */
	private String _agentClass = null;
	
	/** このエージェントの初期化時刻 */
	private long _delay = 0;
	
	/** 文字列のパラメータ情報の一覧 */
	private ArrayList<ParameterInfo> _parameterInfos = new ArrayList<ParameterInfo>();
	
	/**
	 * パラメータ情報を追加します。
	 * 
	 * @param parameterInfo 追加するパラメータ情報
	 */
	public void addParameterInfo( ParameterInfo parameterInfo ) {
		_parameterInfos.add( parameterInfo );
	}
	
	/**
	 * パラメータ情報を削除します。
	 * 
	 * @param parameterInfo 削除するパラメータ情報
	 */
	public void removeParameterInfo( ParameterInfo parameterInfo ) {
		_parameterInfos.remove( parameterInfo );
	}
	
	/**
	 * 全てのパラメータ情報を削除します。
	 */
	public void clearParameterInfo() {
		_parameterInfos.clear();
	}
	
	/**
	 * パラメータ情報の一覧を取得します。
	 * 
	 * @return パラメータ情報の一覧
	 */
	public Collection<ParameterInfo> getParameterInfos() {
		return new ArrayList<ParameterInfo>( _parameterInfos );
	}
	
	/**
	 * エージェントの名前を取得します。
	 * 
	 * @return エージェントの名前
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * エージェントの名前を設定します。
	 * 
	 * @param name エージェントの名前
	 */
	public void setName( String name ) {
		_name = name;
	}
	
	/**
	 * エージェントの生成に用いるクラスの完全修飾名を取得します。
	 * 
	 * @return エージェントの生成に用いるクラスの完全修飾名
	 */
	public String getAgentClass() {
		return _agentClass;
	}
	
	/**
	 * エージェントの生成に用いるクラスの完全修飾名を設定します。
	 * 
	 * @param agentClass エージェントの生成に用いるクラスの完全修飾名
	 */
	public void setAgentClass( String agentClass ) {
		_agentClass = agentClass;
	}
	
	/**
	 * このエージェントの初期化時刻を取得します。
	 * 
	 * @return このエージェントの初期化時刻
	 */
	public long getDelay() {
		return _delay;
	}
	
	/**
	 * このエージェントの初期化時刻を設定します。
	 * 
	 * @param delay このエージェントの初期化時刻
	 */
	public void setDelay( long delay ) {
		_delay = delay;
	}
}
