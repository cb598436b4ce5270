/*
 * Stores a short as decimal text. validate rejects text outside -32768 to 32767, such as '40000',
 * and getShortValue returns 0 for it.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLShort extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getShortValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private short _getShortValue() throws NumberFormatException {
		return Short.parseShort(getValue());
	}

	public short getShortValue() {
		try {
			return _getShortValue();
		} catch(Exception e) {
			return 0;
		}
	}

	public void setShortValue(short value) {
		setValue(Short.toString(value));
	}
}
