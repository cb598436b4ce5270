/*
 * Models an array element whose only meaningful child is a data element. Validation fails unless
 * the first child is that data element, and setData replaces every existing child.
 */
package jp.ixvidor.p2p.xml.message;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLArray extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if(getData() == null) {
			throw new XMLException("array needs a data element");
		}
	}

	public XMLData getData() {
		ArrayList<XMLObject> children = getChildren();
		return (!(children.isEmpty()) && (children.get(0) instanceof XMLData)) ?
				(XMLData) children.get(0) : null;
	}

	public void setData(XMLData data) {
		clearChildren();
		addChild(data);
	}
}
