/*
 * Holds the settings used to build a manager: three class-name strings (communicator, address
 * creator, address description) and two ordered lists, one of property entries and one of agent
 * entries. The lists change only through the add, remove and clear methods. Each getter returns a
 * new ArrayList copy, so editing a returned collection leaves the stored list unchanged, though
 * the element objects are shared. ScenarioData fills this class from XML and reads it back out
 * when writing.
 */
package jp.ixvidor.p2p.scenario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * マネージャ生成に関する情報を保持するクラスです。
 */
public class ManagerInfo implements Serializable {
	
	/** プロパティの一覧 */
	private ArrayList<PropertyInfo> _propertyInfos = new ArrayList<PropertyInfo>();
	
	/** 生成するエージェント情報の一覧 */
	private ArrayList<AgentInfo> _agentInfos = new ArrayList<AgentInfo>();
	
	/** マネージャ間通信に用いる通信処理クラスの完全修飾名 */
	private String _communicatorClass = null;
	
	/** アドレス生成に用いるクラスの完全限定名 */
	private String _addressCreatorClass = null;
	
	/** アドレス情報保持クラスの完全限定名 */
	private String _addressDescription = null;
	
	/**
	 * プロパティ情報を追加します。
	 * 
	 * @param propertyInfo 追加するプロパティ情報
	 */
	public void addPropertyInfo( PropertyInfo propertyInfo ) {
		_propertyInfos.add( propertyInfo );
	}
	
	/**
	 * プロパティ情報を削除します。
	 * 
	 * @param propertyInfo 削除するプロパティ情報
	 */
	public void removePropertyInfo( PropertyInfo propertyInfo ) {
		// ArrayList.remove deletes only the first element equal to the argument by equals; if
		// nothing matches, the list is left as it was.
		_propertyInfos.remove( propertyInfo );
	}
	
	/**
	 * 全てのプロパティ情報を削除します。
	 */
	public void clearPropertyInfo() {
		_propertyInfos.clear();
	}
	
	/**
	 * プロパティ情報の一覧を取得します。
	 * 
	 * @return プロパティ情報の一覧
	 */
	public Collection<PropertyInfo> getPropertyInfos() {
		// A copy in insertion order, so callers can iterate while this object is being changed.
		return new ArrayList<PropertyInfo>( _propertyInfos );
	}
	
	/**
	 * エージェント情報を追加します。
	 * 
	 * @param agentInfo 追加するエージェント情報
	 */
	public void addAgentInfo( AgentInfo agentInfo ) {
		_agentInfos.add( agentInfo );
	}
	
	/**
	 * エージェント情報を削除します。
	 * 
	 * @param agentInfo 削除するエージェント情報
	 */
	public void removeAgentInfo( AgentInfo agentInfo ) {
		// Removes only the first equal entry, so duplicate agent entries need one call each.
		_agentInfos.remove( agentInfo );
	}
	
	/**
	 * 全てのエージェント情報を削除します。
	 */
	public void clearAgentInfo() {
		_agentInfos.clear();
	}
	
	/**
	 * エージェント情報の一覧を取得します。
	 * 
	 * @return エージェント情報の一覧
	 */
	public Collection<AgentInfo> getAgentInfos() {
		return new ArrayList<AgentInfo>( _agentInfos );
	}
	
	/**
	 * マネージャ間通信に用いる通信処理クラスの完全修飾名を取得します。
	 * 
	 * @return マネージャ間通信に用いる通信処理クラスの完全修飾名
	 */
	public String getCommunicatorClass() {
		// Stays null until set; ScenarioData copies null through as is.
		return _communicatorClass;
	}
	
	/**
	 * マネージャ間通信に用いる通信処理クラスの完全修飾名を設定します。
	 * 
	 * @param communicatorClass マネージャ間通信に用いる通信処理クラスの完全修飾名
	 */
	public void setCommunicatorClass( String communicatorClass ) {
		_communicatorClass = communicatorClass;
	}
	
	/**
	 * アドレス生成に用いるクラスの完全限定名を取得します。
	 * 
	 * @return アドレス生成に用いるクラスの完全限定名
	 */
	public String getAddressCreatorClass() {
		return _addressCreatorClass;
	}
	
	/**
	 * アドレス生成に用いるクラスの完全限定名を設定します。
	 * 
	 * @param addressCreatorClass アドレス生成に用いるクラスの完全限定名
	 */
	public void setAddressCreatorClass( String addressCreatorClass ) {
		_addressCreatorClass = addressCreatorClass;
	}
	
	/**
	 * アドレス情報保持クラスの完全限定名を取得します。
	 * 
	 * @return アドレス情報保持クラスの完全限定名
	 */
	public String getAddressDescription() {
		return _addressDescription;
	}
	
	/**
	 * アドレス情報保持クラスの完全限定名を設定します。
	 * 
	 * @param addressDescription アドレス情報保持クラスの完全限定名
	 */
	public void setAddressDescription( String addressDescription ) {
		_addressDescription = addressDescription;
	}
}
