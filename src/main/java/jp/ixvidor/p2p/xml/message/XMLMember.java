/*
 * Pairs a name with a value. Each getter scans all children and returns the first one of its type,
 * whatever its position, and validate needs both to be present.
 */
package jp.ixvidor.p2p.xml.message;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLMember extends XMLObject {
	@Override
	public void validate() throws XMLException {
		if(getMemberName() == null) {
			throw new XMLException("member needs an element: name");
		} else if(getMemberValue() == null) {
			throw new XMLException("member needs an element: value");
		}
	}

	public XMLName getMemberName() {
		for(XMLObject child : getChildren()) {
			if(child instanceof XMLName) {
				return (XMLName) child;
			}
		}
		return null;
	}

	/**
	 * Reads the existing value before clearing so that it survives. The children are rebuilt as
	 * name then value, and any other child is dropped.
	 */
	public void setMemberName(XMLName name) {
		XMLValue value = getMemberValue();
		clearChildren();
		addChild(name);
		addChild(value);
	}

	public void setMemberName(String name) {
		XMLName xml_name = new XMLName();
		xml_name.setNameValue(name);
		setMemberName(xml_name);
	}

	public XMLValue getMemberValue() {
		for(XMLObject child : getChildren()) {
			if(child instanceof XMLValue) {
				return (XMLValue) child;
			}
		}
		return null;
	}

	/**
	 * Mirrors setMemberName and keeps the current name first.
	 */
	public void setMemberValue(XMLValue value) {
		XMLName name = getMemberName();
		clearChildren();
		addChild(name);
		addChild(value);
	}
}
