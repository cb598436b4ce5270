/*
 * Stores a long as decimal text. validate turns any parse failure into an XMLException, while
 * getLongValue returns 0, so '99999999999' is valid here although an XMLInt would reject it.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLLong extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getLongValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private long _getLongValue() throws NumberFormatException {
		return Long.parseLong(getValue());
	}

	public long getLongValue() {
		try {
			return _getLongValue();
		} catch(Exception e) {
			return 0;
		}
	}

	public void setLongValue(long value) {
		setValue(Long.toString(value));
	}
}
