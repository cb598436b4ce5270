/*
 * Container for the values held by an array, and validate accepts any content. getDataValues
 * builds a fresh list holding only the XMLValue children, in order, and skips any other child
 * type.
 */
package jp.ixvidor.p2p.xml.message;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLData extends XMLObject {
	@Override
	public void validate() throws XMLException {
	}

	public ArrayList<XMLValue> getDataValues() {
		ArrayList<XMLValue> values = new ArrayList<XMLValue>();
		for(XMLObject child : getChildren()) {
			if(child instanceof XMLValue) {
				values.add((XMLValue) child);
			}
		}
		return values;
	}

	public void addDataValue(XMLValue value) {
		addChild(value);
	}

	public void clearDataValues() {
		clearChildren();
	}
}
