/*
 * Models a struct as a type attribute plus member children. getType treats an empty attribute as
 * absent, so validate rejects both a missing type and an empty one.
 */
package jp.ixvidor.p2p.xml.message;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLStruct extends XMLObject {
	/**
	 * Attribute key under which the struct's type name is stored and read.
	 */
	public static final String ATTR_KEY_TYPE = "type";

	@Override
	public void validate() throws XMLException {
		if(getType() == null) {
			throw new XMLException("struct needs an attribute: type");
		}
	}

	public String getType() {
		String type = getAttribute(ATTR_KEY_TYPE);
		return ((type != null) && (type.length() > 0)) ?
				type : null;
	}

	public void setType(String type) {
		setAttribute(ATTR_KEY_TYPE, type);
	}

	/**
	 * Returns a fresh list of only the XMLMember children, in order, and skips any other child.
	 */
	public ArrayList<XMLMember> getMembers() {
		ArrayList<XMLMember> members = new ArrayList<XMLMember>();
		for(XMLObject child : getChildren()) {
			if(child instanceof XMLMember) {
				members.add((XMLMember) child);
			}
		}
		return members;
	}

	public void addMember(XMLMember member) {
		addChild(member);
	}

	public void clearMembers() {
		clearChildren();
	}
}
