/*
 * Holds a member name as text. getNameValue treats an empty string like null, so validate rejects
 * both.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLName extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if(getNameValue() == null) {
			throw new XMLException("name needs a value");
		}
	}

	public String getNameValue() {
		return ((getValue() != null) && (getValue().length() > 0)) ?
				getValue() : null;
	}

	public void setNameValue(String value) {
		setValue(value);
	}
}
