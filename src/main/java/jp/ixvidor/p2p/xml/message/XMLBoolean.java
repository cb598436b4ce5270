/*
 * Stores a boolean as the text '0' or '1'. validate rejects anything else, but getBooleanValue is
 * lenient and returns true only for exactly '1', so 'true' or null read as false.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLBoolean extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if((getValue() == null)
				|| (!(getValue().equals("0")) && !(getValue().equals("1")))) {
			throw new XMLException("boolean value must be '0' or '1'");
		}
	}

	public boolean getBooleanValue() {
		return (getValue() != null) && getValue().equals("1");
	}

	public void setBooleanValue(boolean value) {
		if(value) {
			setValue("1");
		} else {
			setValue("0");
		}
	}
}
