/*
 * Stores an int as decimal text. validate rejects text outside the int range, such as
 * '3000000000', and getIntValue returns 0 for that text instead of throwing.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLInt extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getIntValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private int _getIntValue() throws NumberFormatException {
		return Integer.parseInt(getValue());
	}

	public int getIntValue() {
		try {
			return _getIntValue();
		} catch(Exception e) {
			return 0;
		}
	}

	public void setIntValue(int value) {
		setValue(Integer.toString(value));
	}
}
