/*
 * Stores a double as text written by Double.toString. validate rethrows any parse failure,
 * including a null value, as an XMLException, while getDoubleValue returns 0 instead, so callers
 * cannot tell 0 from invalid text.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLDouble extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getDoubleValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private double _getDoubleValue() throws NumberFormatException {
		return Double.parseDouble(getValue());
	}

	public double getDoubleValue() {
		try {
			return _getDoubleValue();
		} catch(Exception e) {
			return 0;
		}
	}

	public void setDoubleValue(double value) {
		setValue(Double.toString(value));
	}
}
