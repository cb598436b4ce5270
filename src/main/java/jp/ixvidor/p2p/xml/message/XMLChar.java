/*
 * Stores a char as the decimal text of its value cast to short, so chars above 32767 are written
 * negative. Char 65535 is written '-1', and '-1' reads back as 65535; invalid text reads as 0.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLChar extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getCharValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private char _getCharValue() throws NumberFormatException {
		return (char) Short.parseShort(getValue());
	}

	public char getCharValue() {
		try {
			return _getCharValue();
		} catch(Exception e) {
			return 0;
		}
	}

	public void setCharValue(char value) {
		setValue(Short.toString((short)value));
	}
}
