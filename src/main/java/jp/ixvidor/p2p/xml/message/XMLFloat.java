/*
 * Stores a float as text written by Float.toString. validate reports unparsable or null text as an
 * XMLException, while getFloatValue quietly returns 0.0f for the same input.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLFloat extends XMLObject {
	@Override
	public void validate() throws XMLException {
		try {
			_getFloatValue();
		} catch(Exception e) {
			throw new XMLException(e.getMessage());
		}
	}

	private float _getFloatValue() throws NumberFormatException {
		return Float.parseFloat(getValue());
	}

	public float getFloatValue() {
		try {
			return _getFloatValue();
		} catch(Exception e) {
			return 0.0f;
		}
	}

	public void setFloatValue(float value) {
		setValue(Float.toString(value));
	}
}
