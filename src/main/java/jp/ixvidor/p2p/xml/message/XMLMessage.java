/*
 * Top-level message that wraps one value. Only the first child counts, so validate fails if it is
 * missing or of another type, and setMessageValue discards every earlier child.
 */
package jp.ixvidor.p2p.xml.message;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLMessage extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if(getMessageValue() == null) {
			throw new XMLException("message needs a value element");
		}
	}

	public XMLValue getMessageValue() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLValue)) ?
				(XMLValue) children.get(0) : null;
	}

	public void setMessageValue(XMLValue value) {
		clearChildren();
		addChild(value);
	}
}
