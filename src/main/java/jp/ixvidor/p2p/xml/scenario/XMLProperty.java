/*
 * Represents a property element: the name attribute is required, and the value is the element
 * text. Names are normalised to null when empty, and values to "" when absent.
 */
package jp.ixvidor.p2p.xml.scenario;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

/**
 * プロパティを表す XML オブジェクトのクラス。
 */
public class XMLProperty extends XMLObject
{
	public static final String ATTR_KEY_NAME = "name";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws XMLException
	{
		if (getPropertyName() == null) throw new XMLException("property needs an attribute: name");
	}

	/**
	 * プロパティ名を取得する。
	 * 
	 * @return プロパティ名（null は未設定）。
	 */
	public String getPropertyName()
	{
		String name = getAttribute(ATTR_KEY_NAME);
		// An empty name becomes null, which makes validate throw.
		return ((name != null) && (name.length() > 0)) ? name : null;
	}

	/**
	 * プロパティ名を設定する。
	 * 
	 * @param name
	 *            プロパティ名。
	 */
	public void setPropertyName(String name)
	{
		setAttribute(ATTR_KEY_NAME, name);
	}

	/**
	 * プロパティ値を取得する。
	 * 
	 * @return プロパティ値。
	 */
	public String getPropertyValue()
	{
		// A null value becomes "", so this getter never returns null and absent text looks the
		// same as empty text.
		return (getValue() != null) ? getValue() : "";
	}

	/**
	 * プロパティ値を設定する。
	 * 
	 * @param value
	 *            プロパティ値。
	 */
	public void setPropertyValue(String value)
	{
		setValue(value);
	}

}
