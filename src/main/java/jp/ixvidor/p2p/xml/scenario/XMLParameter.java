/*
 * Represents a parameter element whose name comes from the name attribute and whose value comes
 * from the element text. The name getter turns an empty name into null for validate, and the value
 * getter turns missing text into an empty string.
 */
package jp.ixvidor.p2p.xml.scenario;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

/**
 * パラメータを表す XML オブジェクトのクラス。
 */
public class XMLParameter extends XMLObject
{
	public static final String ATTR_KEY_NAME = "name";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws XMLException
	{
		if (getParameterName() == null) throw new XMLException("parameter needs an attribute: name");
	}


	/**
	 * パラメータ名を取得する。
	 * 
	 * @return パラメータ名（null は未設定）。
	 */
	public String getParameterName()
	{
		String name = getAttribute(ATTR_KEY_NAME);
		// An empty name is returned as null, so validate rejects it just like a missing one.
		return ((name != null) && (name.length() > 0)) ? name : null;
	}

	/**
	 * パラメータ名を設定する。
	 * 
	 * @param name
	 *            パラメータ名。
	 */
	public void setParameterName(String name)
	{
		setAttribute(ATTR_KEY_NAME, name);
	}

	/**
	 * パラメータ値を取得する。
	 * 
	 * @return パラメータ値。
	 */
	public String getParameterValue()
	{
		// Never returns null; missing text comes back as "", so callers cannot tell missing text
		// from empty text.
		return (getValue() != null) ? getValue() : "";
	}

	/**
	 * パラメータ値を設定する。
	 * 
	 * @param value
	 *            パラメータ値。
	 */
	public void setParameterValue(String value)
	{
		setValue(value);
	}

}
