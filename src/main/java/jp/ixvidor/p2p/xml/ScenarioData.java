/*
 * Converts between a Scenario and its XML form, with the XMLManager held in _manager as the only
 * state. Loading unmarshals an XMLScenario and keeps only its manager element, rejecting a
 * document that has none. Building from a Scenario copies its ManagerInfo field by field into
 * XMLManager, XMLProperty, XMLAgent and XMLParameter objects. store wraps the held manager in a
 * new XMLScenario root and writes it, and getScenario walks the same structure the other way into
 * ManagerInfo, PropertyInfo, AgentInfo and ParameterInfo.
 */
package jp.ixvidor.p2p.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ixvidor.p2p.Scenario;
import jp.ixvidor.p2p.scenario.AgentInfo;
import jp.ixvidor.p2p.scenario.ManagerInfo;
import jp.ixvidor.p2p.scenario.ParameterInfo;
import jp.ixvidor.p2p.scenario.PropertyInfo;
import jp.ixvidor.p2p.xml.scenario.XMLAgent;
import jp.ixvidor.p2p.xml.scenario.XMLManager;
import jp.ixvidor.p2p.xml.scenario.XMLParameter;
import jp.ixvidor.p2p.xml.scenario.XMLProperty;
import jp.ixvidor.p2p.xml.scenario.XMLScenario;
import jp.ixvidor.util.xml.DocumentReader;
import jp.ixvidor.util.xml.DocumentWriter;
import jp.ixvidor.util.xml.XMLException;

/**
 * XMLのシナリオ情報からScenarioオブジェクトを生成または格納するクラスです。
 */
public class ScenarioData {
    /** XMLドキュメントの処理に利用するJAXBクラスのあるパッケージ */
    public static final String XML_PACKAGE_NAME = "jp.ixvidor.p2p.xml.scenario";
	
	/** マネージャ生成に関する情報 */
	private XMLManager _manager = null;
	
	/**
	 * シナリオを表す指定されたファイルからXMLのシナリオ情報のインスタンスを生成します。
	 * 
	 * @param filename XMLファイルのファイル名
	 * @throws IOException XMLファイルの読み込みに失敗した場合
	 * @throws XMLException XMLファイルの展開に失敗した場合
	 */
	public ScenarioData( String filename ) throws IOException, XMLException {
		// The file stream is closed in finally even if parsing fails.
		FileInputStream input = new FileInputStream( filename );
		try {
			_load( input );
		} finally {
			input.close();
		}
	}
	
	/**
	 * シナリオを表す指定されたファイルからXMLのシナリオ情報のインスタンスを生成します。
	 * 
	 * @param file XMLファイル
	 * @throws IOException XMLファイルの読み込みに失敗した場合
	 * @throws XMLException XMLファイルの展開に失敗した場合
	 */
	public ScenarioData( File file ) throws IOException, XMLException {
		FileInputStream input = new FileInputStream( file );
		try {
			_load( input );
		} finally {
			input.close();
		}
	}
	
	/**
	 * シナリオを表す指定された入力ストリームからXMLのシナリオ情報のインスタンスを生成します。
	 * 
	 * @param input XMLドキュメントを読み込むための入力ストリーム
	 * @throws XMLException XMLファイルの読み込みに失敗した場合
	 */
	public ScenarioData( InputStream input ) throws XMLException {
		// This overload does not close the stream; the caller owns it.
		_load( input );
	}
	
	/**
	 * 指定されたScenarioオブジェクトからScenarioDataオブジェクトを生成します。
	 * 
	 * @param scenario シナリオ
	 */
	public ScenarioData( Scenario scenario ) {
		// The manager info is copied into new XML objects here, so later changes to the Scenario's
		// ManagerInfo do not appear in this object. A null ManagerInfo throws NullPointerException
		// in the copy.
		_manager = _createXmlObjectFromManagerInfo( scenario.getManagerInfo() );
	}
	
	/**
	 * シナリオを表す指定された入力ストリームからXMLのシナリオ情報を読み込みます。
	 * 
	 * @param input XMLドキュメントを読み込むための入力ストリーム
	 * @throws XMLException XMLファイルの読み込みに失敗した場合
	 */
	private void _load( InputStream input ) throws XMLException {
        DocumentReader reader = new DocumentReader( XML_PACKAGE_NAME );
        XMLScenario scenario = (XMLScenario)reader.read( input, XMLScenario.class );
        
        // Rejecting a document without a manager means every stream constructor leaves _manager
        // non-null for getScenario and store.
        if( scenario.getManager() != null ) {
        	_manager = scenario.getManager();
        } else {
        	throw new XMLException( "scenario data is broken" );
        }
	}
	
	/**
	 * このシナリオの情報をXMLファイルに出力します。
	 * 
	 * @param filename XMLファイル名
	 * @throws IOException XMLファイルの書き込みに失敗した場合
	 * @throws XMLException XMLファイルの書き込みに失敗した場合
	 */
	public void store( String filename ) throws IOException, XMLException {
		// Closed in finally, so a failed write still releases the file.
		FileOutputStream output = new FileOutputStream( filename );
		try {
			_store( output );
		} finally {
			output.close();
		}
	}
	
	/**
	 * このシナリオの情報をXMLファイルに出力します。
	 * 
	 * @param file XMLファイル
	 * @throws IOException XMLファイルの書き込みに失敗した場合
	 * @throws XMLException XMLファイルの書き込みに失敗した場合
	 */
	public void store( File file ) throws IOException, XMLException {
		FileOutputStream output = new FileOutputStream( file );
		try {
			_store( output );
		} finally {
			output.close();
		}
	}
	
	/**
	 * このシナリオの情報を指定された出力スストリームに出力します。
	 * 
	 * @param output XMLドキュメントの出力スストリーム
	 * @throws XMLException XMLの書き込みに失敗した場合
	 */
	public void store( OutputStream output ) throws XMLException {
		// The caller keeps ownership of the stream and must close it.
		_store( output );
	}
	
	/**
	 * このシナリオの情報を指定された出力スストリームに出力します。
	 * 
	 * @param output XMLドキュメントの出力スストリーム
	 * @throws XMLException XMLの書き込みに失敗した場合
	 */
	private void _store( OutputStream output ) throws XMLException {
        DocumentWriter writer = new DocumentWriter( XML_PACKAGE_NAME );
        XMLScenario scenario = new XMLScenario();
        // A new root is built on every call around the same manager object, so repeated stores
        // write the current state of _manager.
        scenario.setManager( _manager );
        writer.write( output, scenario );
	}
	
	/**
	 * 指定されたマネージャ生成情報からXMLマネージャ生成情報を生成します。
	 * 
	 * @param managerInfo マネージャ生成情報
	 * @return XMLマネージャ生成情報
	 */
	private XMLManager _createXmlObjectFromManagerInfo( ManagerInfo managerInfo ) {
		XMLManager manager = new XMLManager();
		
		// The three class names are copied as plain strings, with no check that the classes exist.
		manager.setCommunicatorClass( managerInfo.getCommunicatorClass() );
		manager.setAddressCreatorClass( managerInfo.getAddressCreatorClass() );
		manager.setAddressDescription( managerInfo.getAddressDescription() );
		
		// getPropertyInfos returns a copy in insertion order, so the XML keeps the order in which
		// properties were added.
		for( PropertyInfo propertyInfo : managerInfo.getPropertyInfos() ) {
			manager.addProperty( _createXmlObjectFromPropertyInfo( propertyInfo ) );
		}
		
		// Agents are written in list order, and each agent is converted together with its
		// parameters.
		for( AgentInfo agentInfo : managerInfo.getAgentInfos() ) {
			manager.addAgent( _createXmlObjectFromAgentInfo( agentInfo ) );
		}
		
		return manager;
	}
	
	/**
	 * 指定されたプロパティ情報からXMLプロパティ情報を生成します。
	 * 
	 * @param propertyInfo プロパティ情報
	 * @return XMLプロパティ情報
	 */
	private XMLProperty _createXmlObjectFromPropertyInfo( PropertyInfo propertyInfo ) {
		XMLProperty property = new XMLProperty();
		property.setPropertyName( propertyInfo.getName() );
		property.setPropertyValue( propertyInfo.getValue() );
		return property;
	}
	
	/**
	 * 指定されたエージェント情報からXMLエージェント情報を生成します。
	 * 
	 * @param agentInfo エージェント情報
	 * @return XMLエージェント情報
	 */
	private XMLAgent _createXmlObjectFromAgentInfo( AgentInfo agentInfo ) {
		XMLAgent agent = new XMLAgent();
		agent.setAgentName( agentInfo.getName() );
		agent.setAgentClass( agentInfo.getAgentClass() );
		// The delay is copied unchanged, with no range check.
		agent.setDelay( agentInfo.getDelay() );
		
		for( ParameterInfo parameterInfo : agentInfo.getParameterInfos() ) {
			agent.addParameter( _createXmlObjectFromParameterInfo( parameterInfo ) );
		}
		
		return agent;
	}
	
	/**
	 * 指定されたパラメータ情報からXMLパラメータ情報を生成します。
	 * 
	 * @param parameterInfo パラメータ情報
	 * @return XMLパラメータ情報
	 */
	private XMLParameter _createXmlObjectFromParameterInfo( ParameterInfo parameterInfo ) {
		XMLParameter parameter = new XMLParameter();
		parameter.setParameterName( parameterInfo.getName() );
		parameter.setParameterValue( parameterInfo.getValue() );
		return parameter;
	}
	
	/**
	 * 指定されたXMLマネージャ生成情報からマネージャ生成情報を生成します。
	 * 
	 * @param manager XMLマネージャ生成情報
	 * @return マネージャ生成情報
	 */
	private ManagerInfo _createManagerInfoFromXmlObject( XMLManager manager ) {
		ManagerInfo managerInfo = new ManagerInfo();
		
		// This mirrors _createXmlObjectFromManagerInfo field for field, so a store followed by a
		// load keeps the class names, property order and agent order.
		managerInfo.setCommunicatorClass( manager.getCommunicatorClass() );
		managerInfo.setAddressCreatorClass( manager.getAddressCreatorClass() );
		managerInfo.setAddressDescription( manager.getAddressDescription() );
		
		for( XMLProperty property : manager.getProperties() ) {
			managerInfo.addPropertyInfo( _createPropertyInfoFromXmlObject( property ) );
		}
		
		for( XMLAgent agent : manager.getAgents() ) {
			managerInfo.addAgentInfo( _createAgentInfoFromXmlObject( agent ) );
		}
		
		return managerInfo;
	}
	
	/**
	 * 指定されたXMLプロパティ情報からプロパティ情報を生成します。
	 * 
	 * @param property XMLプロパティ情報
	 * @return プロパティ情報
	 */
	private PropertyInfo _createPropertyInfoFromXmlObject( XMLProperty property ) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName( property.getPropertyName() );
		propertyInfo.setValue( property.getPropertyValue() );
		return propertyInfo;
	}
	
	/**
	 * 指定されたXMLエージェント情報からエージェント情報を生成します。
	 * 
	 * @param agent XMLエージェント情報
	 * @return エージェント情報
	 */
	private AgentInfo _createAgentInfoFromXmlObject( XMLAgent agent ) {
		AgentInfo agentInfo = new AgentInfo();
		agentInfo.setName( agent.getAgentName() );
		agentInfo.setAgentClass( agent.getAgentClass() );
		agentInfo.setDelay( agent.getDelay() );
		
		for( XMLParameter parameter : agent.getParameters() ) {
			// Parameters are added in document order, and duplicate names are kept as separate
			// entries.
			agentInfo.addParameterInfo( _createParameterInfoFromXmlObject( parameter ) );
		}
		
		return agentInfo;
	}
	
	/**
	 * 指定されたXMLパラメータ情報からパラメータ情報を生成します。
	 * 
	 * @param parameter XMLパラメータ情報
	 * @return パラメータ情報
	 */
	private ParameterInfo _createParameterInfoFromXmlObject( XMLParameter parameter ) {
		ParameterInfo parameterInfo = new ParameterInfo();
		parameterInfo.setName( parameter.getParameterName() );
		parameterInfo.setValue( parameter.getParameterValue() );
		return parameterInfo;
	}
	
	/**
	 * マネージャ情報(JAXBオブジェクト)を取得します。
	 * 
	 * @return マネージャ情報(JAXBオブジェクト)
	 */
	public XMLManager getManager() {
		// Returns the live JAXB object, not a copy; changes to it affect later store and
		// getScenario calls.
		return _manager;
	}
	
	/**
	 * シナリオ情報から対応するScenarioオブジェクトを生成します。
	 * 
	 * @return Scenarioオブジェクト
	 */
	public Scenario getScenario() {
		Scenario scenario = new Scenario();
		// Each call builds a fresh ManagerInfo tree, so changing the returned Scenario never
		// alters this object.
		scenario.setManagerInfo( _createManagerInfoFromXmlObject( _manager ) );
		return scenario;
	}
}
