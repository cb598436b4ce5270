/*
 * Converts between Message objects and an XML document, using a tree of XMLValue nodes in between.
 * For writing, a Message is walked recursively by reflection: boxed primitives, String and byte[]
 * become leaf values, a Collection becomes an array, and any other object with a public
 * no-argument constructor becomes a struct whose members come from matching getter and setter
 * pairs. For reading, the XML is unmarshalled into an XMLMessage, and getMessage rebuilds the
 * objects by loading each struct's recorded class name and calling its setters. Each constructor
 * sets the single _value field, which store writes and getMessage reads.
 */
package jp.ixvidor.p2p.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.xml.message.XMLArray;
import jp.ixvidor.p2p.xml.message.XMLData;
import jp.ixvidor.p2p.xml.message.XMLMember;
import jp.ixvidor.p2p.xml.message.XMLMessage;
import jp.ixvidor.p2p.xml.message.XMLStruct;
import jp.ixvidor.p2p.xml.message.XMLValue;
import jp.ixvidor.util.xml.DocumentReader;
import jp.ixvidor.util.xml.DocumentWriter;
import jp.ixvidor.util.xml.XMLException;

import org.apache.log4j.Logger;

/**
 * XMLのメッセージ情報からMessageオブジェクトを生成または格納するクラスです。
 */
public class MessageData {
    /** ロガー */
    private static final Logger _LOGGER = Logger.getLogger( MessageData.class );
    
    /** XMLドキュメントの処理に利用するJAXBクラスのあるパッケージ */
    public static final String XML_PACKAGE_NAME = "jp.ixvidor.p2p.xml.message";
	
	/** メッセージ情報 */
	private XMLValue _value = null;
	
	/**
	 * 新しいMessageDataオブジェクトを生成します。
	 */
	public MessageData() {
		// Starts from an XMLValue with nothing assigned; whatever is later placed into it through
		// getValue is what store writes.
		_value = new XMLValue();
	}
	
	/**
	 * メッセージを表す指定されたファイルからXMLのメッセージ情報のインスタンスを生成します。
	 * 
	 * @param filename XMLファイルのファイル名
	 * @throws IOException XMLファイルの読み込みに失敗した場合
	 * @throws XMLException XMLファイルの展開に失敗した場合
	 */
	public MessageData( String filename ) throws IOException, XMLException {
		// A missing or unreadable file raises IOException from FileInputStream before any parsing
		// starts.
		_load( new FileInputStream( filename ) );
	}
	
	/**
	 * メッセージを表す指定されたファイルからXMLのメッセージ情報のインスタンスを生成します。
	 * 
	 * @param file XMLファイル
	 * @throws IOException XMLファイルの読み込みに失敗した場合
	 * @throws XMLException XMLファイルの展開に失敗した場合
	 */
	public MessageData( File file ) throws IOException, XMLException {
		_load( new FileInputStream( file ) );
	}
	
	/**
	 * メッセージを表す指定された入力ストリームからXMLのメッセージ情報のインスタンスを生成します。
	 * 
	 * @param input XMLドキュメントを読み込むための入力ストリーム
	 * @throws XMLException XMLファイルの読み込みに失敗した場合
	 */
	public MessageData( InputStream input ) throws XMLException {
		_load( input );
	}
	
	/**
	 * 指定されたMessageオブジェクトからMessageDataオブジェクトを生成します。
	 * 
	 * @param message メッセージ
	 * @throws XMLException メッセージの展開に失敗した場合
	 */
	public MessageData( Message message ) throws XMLException {
		// The getters are invoked here, so the tree records the message as it stands at
		// construction.
		_value = _createXmlObjectFromMessage( message );
	}
	
	/**
	 * メッセージを表す指定された入力ストリームからXMLのメッセージ情報を読み込みます。
	 * 
	 * @param input XMLドキュメントを読み込むための入力ストリーム
	 * @throws XMLException XMLファイルの読み込みに失敗した場合
	 */
	private void _load( InputStream input ) throws XMLException {
        DocumentReader reader = new DocumentReader( XML_PACKAGE_NAME );
        // The reader is bound to the JAXB package above, and the result is cast to the root type;
        // only its inner value is kept.
        XMLMessage message = (XMLMessage)reader.read( input, XMLMessage.class );
        _value = message.getMessageValue();
	}
	
	/**
	 * このメッセージの情報をXMLファイルに出力します。
	 * 
	 * @param filename XMLファイル名
	 * @throws XMLException XMLファイルの書き込みに失敗した場合
	 * @throws IOException XMLファイルの書き込みに失敗した場合
	 */
	public void store( String filename ) throws XMLException, IOException {
		// The stream is closed in finally whether or not writing succeeds.
		FileOutputStream output = new FileOutputStream( filename );
		try {
			_store( output );
		} finally {
			output.close();
		}
	}
	
	/**
	 * このメッセージの情報をXMLファイルに出力します。
	 * 
	 * @param file XMLファイル
	 * @throws XMLException XMLファイルの書き込みに失敗した場合
	 * @throws IOException XMLファイルの書き込みに失敗した場合
	 */
	public void store( File file ) throws XMLException, IOException {
		FileOutputStream output = new FileOutputStream( file );
		try {
			_store( output );
		} finally {
			output.close();
		}
	}
	
	/**
	 * このメッセージの情報を指定された出力スストリームに出力します。
	 * 
	 * @param output XMLドキュメントの出力スストリーム
	 * @throws XMLException XMLの書き込みに失敗した場合
	 */
	public void store( OutputStream output ) throws XMLException {
		// Unlike the file overloads, this one leaves closing the stream to the caller.
		_store( output );
	}
	
	/**
	 * このメッセージの情報を指定された出力スストリームに出力します。
	 * 
	 * @param output XMLドキュメントの出力スストリーム
	 * @throws XMLException XMLの書き込みに失敗した場合
	 */
	private void _store( OutputStream output ) throws XMLException {
        DocumentWriter writer = new DocumentWriter( XML_PACKAGE_NAME );
        // The value is wrapped in a new root element so the document has the same shape that _load
        // reads back.
        XMLMessage message = new XMLMessage();
        message.setMessageValue( _value );
        writer.write( output, message );
	}
	
	/**
	 * 指定されたMessageオブジェクトから対応するJAXBオブジェクトを生成します。
	 * 
	 * @param message 変換対象のMessageオブジェクト
	 * @throws XMLException Messageオブジェクトの展開に失敗した場合
	 */
	private XMLValue _createXmlObjectFromMessage( Message message ) throws XMLException {
		// A message gets no special handling: it goes through the general dispatch, so a message
		// class with no public no-argument constructor that is not a Collection fails with
		// XMLException.
		return _createXmlObjectFromValue( message );
	}
	
	/**
	 * 指定されたオブジェクトから対応するJAXBオブジェクトを生成します。
	 * 
	 * @param object 変換対象のオブジェクト
	 * @throws XMLException オブジェクトの展開に失敗した場合
	 */
	@SuppressWarnings("unchecked")
	private XMLValue _createXmlObjectFromValue( Object object ) throws XMLException {
		XMLValue value = new XMLValue();
		
		// These are exact class matches, and every listed type is final, so equals is enough. A
		// null object throws NullPointerException here. An int[] matches nothing, reaches the
		// struct branch, and fails there because array classes have no constructors.
		if( object.getClass().equals( Integer.class ) ) {
			value.setIntValue( (Integer)object );
		} else if( object.getClass().equals( Long.class ) ) {
			value.setLongValue( (Long)object );
		} else if( object.getClass().equals( Short.class ) ) {
			value.setShortValue( (Short)object );
		} else if( object.getClass().equals( Character.class ) ) {
			value.setCharValue( (Character)object );
		} else if( object.getClass().equals( Byte.class ) ) {
			value.setByteValue( (Byte)object );
		} else if( object.getClass().equals( Float.class ) ) {
			value.setFloatValue( (Float)object );
		} else if( object.getClass().equals( Double.class ) ) {
			value.setDoubleValue( (Double)object );
		} else if( object.getClass().equals( Boolean.class ) ) {
			value.setBooleanValue( (Boolean)object );
		} else if( object.getClass().equals( String.class ) ) {
			value.setStringValue( (String)object );
		} else if( object.getClass().equals( byte[].class ) ) {
			value.setBase64Value( (byte[])object );
		} else if( Collection.class.isInstance( object ) ) {
			// Uses isInstance, so any List or Set implementation matches; its elements are
			// converted in iteration order.
			value.setArray( _createXmlObjectFromArray( (Collection<Object>)object ) );
		} else {
			try {
				// The returned constructor is discarded. The call only probes for a public
				// no-argument constructor, which reading back requires for newInstance.
				object.getClass().getConstructor();
				value.setStruct( _createXmlObjectFromStruct( object ) );
			} catch( NoSuchMethodException ex ) {
				throw new XMLException( "this object is not supported: " + object.getClass().getName() );
			}
		}
		
		return value;
	}
	
	/**
	 * 指定されたStructオブジェクトから対応するJAXBオブジェクトを生成します。
	 * 
	 * @param object 変換対象のStructオブジェクト
	 * @throws XMLException オブジェクトの展開に失敗した場合
	 */
	private XMLStruct _createXmlObjectFromStruct( Object object ) throws XMLException {
		XMLStruct struct = new XMLStruct();
		// The fully qualified class name is stored so that reading back can load the same class.
		struct.setType( object.getClass().getName() );
		
		for( Method method : _searchGetMethods( object.getClass() ) ) {
			String name = method.getName();
			// The methods returned by _searchGetMethods begin with either "is" or "get", so
			// dropping two or three characters leaves the property part: isActive gives "Active".
			if( name.startsWith( "is" ) ) {
				name = name.substring( 2 );
			} else {
				name = name.substring( 3 );
			}
			
			Object returnValue = null;
			try {
				returnValue = method.invoke( object );
			} catch( InvocationTargetException ex ) {
				_LOGGER.error( ex.getMessage(), ex );
				throw new XMLException( ex );
			} catch( IllegalAccessException ex ) {
				_LOGGER.error( ex.getMessage(), ex );
				throw new XMLException( ex );
			}
			// Null properties are left out, so on reading their setters are never called and those
			// fields keep their constructor defaults.
			if( returnValue == null ) continue;
			
			XMLMember member = new XMLMember();
			// Only the first character is lowered: "Active" becomes "active", and getURL gives
			// "URL", which becomes "uRL".
			if( Character.isUpperCase( name.charAt( 0 ) ) ) {
				name = Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 );
			}
			member.setMemberName( name );
			member.setMemberValue( _createXmlObjectFromValue( returnValue ) );
			struct.addMember( member );
		}
		
		return struct;
	}
	
	/**
	 * 指定されたクラスから値参照用メソッドの一覧を取得します。
	 * 
	 * @param clazz 対象のクラス
	 * @return 値参照用メソッドの一覧
	 */
	private static Collection<Method> _searchGetMethods( Class<?> clazz ) {
		ArrayList<Method> methods = new ArrayList<Method>();
		
		// getMethods lists public methods only, inherited ones included.
		for( Method method : clazz.getMethods() ) {
			String name = method.getName();
			Class<?> returnType = method.getReturnType();
			
			if( returnType == null ) continue;
			
			// Boolean and boolean properties are only recognised with an "is" prefix and all
			// others only with "get". The length checks reject bare names such as "is" and "get",
			// which would leave an empty suffix.
			if( returnType.equals( Boolean.class ) || returnType.equals( Boolean.TYPE ) ) {
				if( !name.startsWith( "is" ) || name.length() <= 2 ) continue;
				name = name.substring( 2 );
			} else {
				if( !name.startsWith( "get" ) || name.length() <= 3 ) continue;
				name = name.substring( 3 );
			}
			// Capitalises the suffix to build the setter name, so getfoo is paired with setFoo.
			if( Character.isLowerCase( name.charAt( 0 ) ) ) {
				name = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
			}
			
			try {
				// The setter must take exactly the getter's return type. This filter drops
				// getClass, because Object has no setClass(Class).
				clazz.getMethod( "set" + name, returnType );
			} catch( NoSuchMethodException ex ) {
				continue;
			}
			
			methods.add( method );
		}
		
		return methods;
	}
	
	/**
	 * 指定された配列オブジェクトから対応するJAXBオブジェクトを生成します。
	 * 
	 * @param objects 変換対象の配列オブジェクト
	 * @throws XMLException オブジェクトの展開に失敗した場合
	 */
	private XMLArray _createXmlObjectFromArray( Collection<?> objects ) throws XMLException {
		XMLArray array = new XMLArray();
		
		// An empty collection still gets a data element with no values, which reads back as an
		// empty list rather than null.
		XMLData data = new XMLData();
		for( Object object : objects ) {
			data.addDataValue( _createXmlObjectFromValue( object ) );
		}
		array.setData( data );
		
		return array;
	}
	
	/**
	 * 指定されたJAXBオブジェクトからMessageオブジェクトを生成します。
	 * 
	 * @param xmlobject 変換対象のJAXBオブジェクト
	 * @param classLoader クラスを読み込むためのクラスローダ
	 * @throws XMLException JAXBオブジェクトの変換に失敗した場合
	 */
	private Message _createMessageFromXmlObject( XMLValue xmlobject, ClassLoader classLoader ) throws XMLException {
		// The whole value is rebuilt before the type check, so a top-level value of any other kind
		// fails only after reconstruction.
		Object obj = _createValueFromXmlObject( xmlobject, classLoader );
		if( obj instanceof Message ) {
			return (Message)obj;
		} else {
			throw new XMLException( "this object is not a message object" );
		}
	}
	
	/**
	 * 指定されたJAXBオブジェクトから対応するオブジェクトを生成します。
	 * 
	 * @param value 変換対象のJAXBオブジェクト
	 * @param classLoader クラスを読み込むためのクラスローダ
	 * @throws XMLException JAXBオブジェクトの生成に失敗した場合
	 */
	private Object _createValueFromXmlObject( XMLValue value, ClassLoader classLoader ) throws XMLException {
		// Fields are tested in a fixed order and the first one present wins; a node with none of
		// them set raises XMLException.
		if( value.getInt() != null ) {
			return value.getIntValue();
		} else if( value.getLong() != null ) {
			return value.getLongValue();
		} else if( value.getShort() != null ) {
			return value.getShortValue();
		} else if( value.getChar() != null ) {
			return value.getCharValue();
		} else if( value.getByte() != null ) {
			return value.getByteValue();
		} else if( value.getFloat() != null ) {
			return value.getFloatValue();
		} else if( value.getDouble() != null ) {
			return value.getDoubleValue();
		} else if( value.getBoolean() != null ) {
			return value.getBooleanValue();
		} else if( value.getString() != null ) {
			return value.getStringValue();
		} else if( value.getBase64() != null ) {
			return value.getBase64Value();
		} else if( value.getArray() != null ) {
			// Arrays always come back as ArrayList<Object>, whatever Collection type was written.
			return _createArrayFromXmlObject( value.getArray(), classLoader );
		} else if( value.getStruct() != null ) {
			return _createStructFromXmlObject( value.getStruct(), classLoader );
		} else {
			throw new XMLException( "unsupported value" );
		}
	}
	
	/**
	 * 指定されたJAXBオブジェクトから対応するStructオブジェクトを生成します。
	 * 
	 * @param struct 変換対象のJAXBオブジェクト
	 * @param classLoader クラスを読み込むためのクラスローダ
	 * @throws XMLException JAXBオブジェクトの生成に失敗した場合
	 */
	private Object _createStructFromXmlObject( XMLStruct struct, ClassLoader classLoader ) throws XMLException {
		try {
			// The stored type name is resolved with the given loader. InstantiationException
			// covers abstract classes and interfaces, and IllegalAccessException covers an
			// inaccessible constructor.
			Class<?> clazz = classLoader.loadClass( struct.getType() );
			
			Object object = clazz.newInstance();
			for( XMLMember member : struct.getMembers() ) {
				Object param = _createValueFromXmlObject( member.getMemberValue(), classLoader );
				String name = member.getMemberName().getNameValue();
				
				// Null comes only from an array with no data element. The empty-name guard
				// protects the charAt(0) in _searchSetMethod.
				if( ( param == null ) || ( name.length() < 1 ) ) continue;
				// The argument's runtime class only decides between the "is" and "get" prefixes; a
				// member with no matching getter and setter makes the whole read fail.
				Method method = _searchSetMethod( object.getClass(), name, param.getClass() );
				if( method == null ) continue;
				
				try {
					method.invoke( object, param );
				} catch( InvocationTargetException ex ) {
					_LOGGER.error( ex.getMessage(), ex );
					throw new XMLException( ex );
				} catch( IllegalAccessException ex ) {
					_LOGGER.error( ex.getMessage(), ex );
					throw new XMLException( ex );
				}
			}
			
			return object;
		} catch( ClassNotFoundException ex ) {
			_LOGGER.error( ex.getMessage(), ex );
			throw new XMLException( ex );
		} catch( IllegalAccessException ex ) {
			_LOGGER.error( ex.getMessage(), ex );
			throw new XMLException( ex );
		} catch( InstantiationException ex ) {
			_LOGGER.error( ex.getMessage(), ex );
			throw new XMLException( ex );
		} 
	}
	
	/**
	 * 指定されたクラスから、値取得用メソッドに対応する値設定用メソッドを検索します。
	 * 
	 * @param clazz 対象のクラス
	 * @param name メンバ名
	 * @param paramType メンバの型
	 * @return 対応する値設定用メソッド
	 * @throws XMLException 対応するメソッドが見つからない場合
	 */
	private static Method _searchSetMethod( Class<?> clazz, String name, Class<?> paramType ) throws XMLException {
		// Converts a member name into a bean-style suffix: the first character is upper-cased,
		// each '_', ' ' or '-' is dropped, and the character after it is upper-cased. For example,
		// "max_hop-count" becomes M,a,x, then '_' sets phase 1, giving 'H', then o,p, then '-'
		// sets phase 1, giving 'C', then "ount", which yields "MaxHopCount".
		StringBuilder builder = new StringBuilder();
		int phase = 0;
		
		if( Character.isLowerCase( name.charAt( 0 ) ) ) {
			builder.append( Character.toUpperCase( name.charAt( 0 ) ) );
		} else {
			builder.append( name.charAt( 0 ) );
		}
		
		for( int i = 1; i < name.length(); i++ ) {
			// Phase 1 means a separator was just seen. Consecutive separators keep phase at 1, so
			// "a__b" becomes "AB", and a trailing separator is simply dropped.
			if( phase == 1 ) {
				// 大文字にするフェーズ
				if( ( name.charAt( i ) == '_' ) ||
					( name.charAt( i ) == ' ' ) ||
					( name.charAt( i ) == '-' ) ) {
					// 区切り文字の場合は何もしない
					phase = 1;
				} else {
					// 区切り文字以外の場合は大文字化する
					if( Character.isLowerCase( name.charAt( i ) ) ) {
						builder.append( Character.toUpperCase( name.charAt( i ) ) );
						phase = 0;
					} else {
						builder.append( name.charAt( i ) );
						phase = 0;
					}
				}
			} else {
				// 通常のフェーズ
				if( ( name.charAt( i ) == '_' ) ||
					( name.charAt( i ) == ' ' ) ||
					( name.charAt( i ) == '-' ) ) {
					// 区切り文字の場合は何もしない
					phase = 1;
				} else {
					// 区切り文字以外の場合はそのまま出力する
					builder.append( name.charAt( i ) );
				}
			}
		}
		
		name = builder.toString();
		
		String getterName = "get" + name;
		String setterName = "set" + name;
		// A Boolean read back from XML always uses the "is" getter, which matches how
		// _searchGetMethods selected boolean properties on write.
		if( paramType.equals( Boolean.class ) ) {
			getterName = "is" + name;
		}
		
		try {
			Method getterMethod = clazz.getMethod( getterName );
			// The setter is found by the getter's return type, not by the argument's class. So
			// setX(int) is found for an Integer argument, and invoke unboxes it.
			Method setterMethod = clazz.getMethod( setterName, getterMethod.getReturnType() );
			
			return setterMethod;
		} catch( NoSuchMethodException ex ) {
			throw new XMLException( ex );
		}
	}
	
	/**
	 * 指定されたJAXBオブジェクトから配列オブジェクトを生成します。
	 * 
	 * @param array 変換対象のJAXBオブジェクト
	 * @param classLoader クラスを読み込むためのクラスローダ
	 * @throws XMLException JAXBオブジェクトの生成に失敗した場合
	 */
	private Object _createArrayFromXmlObject( XMLArray array, ClassLoader classLoader ) throws XMLException {
		// A missing data element yields null, and struct reading then skips that member.
		if( array.getData() == null ) return null;
		
		ArrayList<Object> object = new ArrayList<Object>();
		for( XMLValue value : array.getData().getDataValues() ) {
			Object element = _createValueFromXmlObject( value, classLoader );
			// A single null element, which only a nested array without data can produce, turns the
			// whole array into null.
			if( element == null ) return null;
			object.add( element );
		}
		
		return object;
	}
	
	/**
	 * メッセージ情報からMessageオブジェクトを生成します。
	 * 
	 * @return Messageオブジェクト
	 * @throws XMLException xmlオブジェクトの変換に失敗した場合
	 */
	public Message getMessage() throws XMLException {
		// Uses the loader that loaded MessageData; struct classes it cannot see need the overload
		// that takes a loader.
		return getMessage( getClass().getClassLoader() );
	}
	
	/**
	 * メッセージ情報からMessageオブジェクトを生成します。
	 * 
	 * @param classLoader クラスを読み込むためのクラスローダ
	 * @return Messageオブジェクト
	 * @throws XMLException JAXBオブジェクトの生成に失敗した場合
	 */
	public Message getMessage( ClassLoader classLoader ) throws XMLException {
		return _createMessageFromXmlObject( _value, classLoader );
	}
	
	/**
	 * メッセージ情報(JAXBオブジェクト)を取得します。
	 * 
	 * @return メッセージ情報
	 */
	public XMLValue getValue() {
		// Returns the live node, not a copy, so edits show up in later store and getMessage calls.
		return _value;
	}
}
