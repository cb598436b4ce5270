/*
 * Stores a signed byte as decimal text, and validate and getByteValue share one parse. validate
 * turns a failure into an XMLException, while the getter returns 0, for example for '200', which
 * exceeds 127.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLByte extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getByteValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private byte _getByteValue() throws NumberFormatException {
		return Byte.parseByte(getValue());
	}

	public byte getByteValue() {
		try {
			return _getByteValue();
		} catch(Exception e) {
			return 0;
		}
	}

	public void setByteValue(byte value) {
		setValue(Byte.toString(value));
	}
}
