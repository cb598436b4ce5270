/*
 * Holds text. validate rejects only null and accepts an empty string, while getStringValue turns
 * null into an empty string.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLString extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if(getValue() == null) {
			throw new XMLException("string needs a value");
		}
	}

	public String getStringValue() {
		return (getValue() != null) ?
				getValue() : "";
	}

	public void setStringValue(String value) {
		setValue(value);
	}
}
