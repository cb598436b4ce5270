/*
 * Holds binary content as base64 text in the element value, encoding on set and decoding on each
 * get. A decode failure of any kind yields null, which validate reports as an error.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.base64.Base64Decoder;
import jp.ixvidor.util.base64.Base64Encoder;
import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLBase64 extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if(getBase64Value() == null) {
			throw new XMLException("failed at base64 decoding");
		}
	}

	public byte[] getBase64Value() {
		try {
			return Base64Decoder.decode(getValue());
		} catch (Exception e) {
			return null;
		}
	}

	public void setBase64Value(byte[] value) {
		setValue(Base64Encoder.encode(value));
	}
}
