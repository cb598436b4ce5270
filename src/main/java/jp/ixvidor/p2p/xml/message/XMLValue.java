/*
 * A value element holding one typed child, which may be a scalar, a string, base64 binary, a
 * struct or an array. Each typed getter inspects only the first child and returns it when its
 * class matches, else null. Each typed setter clears all children before adding one, which keeps
 * the one-child shape. The primitive getters and setters build on these, wrapping a Java value in
 * a new child element or unwrapping it with a default when none is present.
 */
package jp.ixvidor.p2p.xml.message;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

public class XMLValue extends XMLObject {
	@Override
	public void validate() throws XMLException {
		// Accepts the value when the first child is any of the twelve supported element types. The
		// empty branches only stop the chain, and because each type extends XMLObject directly, at
		// most one test can match the single first child.
		if(getLong() != null) {
		} else if(getInt() != null) {
		} else if(getShort() != null) {
		} else if(getChar() != null) {
		} else if(getByte() != null) {
		} else if(getFloat() != null) {
		} else if(getDouble() != null) {
		} else if(getBoolean() != null) {
		} else if(getString() != null) {
		} else if(getBase64() != null) {
		} else if(getStruct() != null) {
		} else if(getArray() != null) {
		} else {
			throw new XMLException("value needs a element");
		}
	}

	/**
	 * Only position 0 is checked. A value whose children were built as [XMLString, XMLLong]
	 * returns null here, because later children are never searched.
	 */
	public XMLLong getLong() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLLong)) ?
				(XMLLong) children.get(0) : null;
	}

	/**
	 * Replaces every child, so calling setInt afterwards discards this long. Each setter below
	 * follows the same clear-then-add order.
	 */
	public void setLong(XMLLong xmlLong) {
		clearChildren();
		addChild(xmlLong);
	}

	public XMLInt getInt() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLInt)) ?
				(XMLInt) children.get(0) : null;
	}

	public void setInt(XMLInt xmlInt) {
		clearChildren();
		addChild(xmlInt);
	}

	public XMLShort getShort() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLShort)) ?
				(XMLShort) children.get(0) : null;
	}

	public void setShort(XMLShort xmlShort) {
		clearChildren();
		addChild(xmlShort);
	}

	public XMLChar getChar() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLChar)) ?
				(XMLChar) children.get(0) : null;
	}

	public void setChar(XMLChar xmlChar) {
		clearChildren();
		addChild(xmlChar);
	}

	public XMLByte getByte() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLByte)) ?
				(XMLByte) children.get(0) : null;
	}

	public void setByte(XMLByte xmlByte) {
		clearChildren();
		addChild(xmlByte);
	}

	public XMLFloat getFloat() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLFloat)) ?
				(XMLFloat) children.get(0) : null;
	}

	public void setFloat(XMLFloat xmlFloat) {
		clearChildren();
		addChild(xmlFloat);
	}

	public XMLDouble getDouble() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLDouble)) ?
				(XMLDouble) children.get(0) : null;
	}

	public void setDouble(XMLDouble xmlDouble) {
		clearChildren();
		addChild(xmlDouble);
	}

	public XMLBoolean getBoolean() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLBoolean)) ?
				(XMLBoolean) children.get(0) : null;
	}

	public void setBoolean(XMLBoolean xmlBoolean) {
		clearChildren();
		addChild(xmlBoolean);
	}

	public XMLString getString() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLString)) ?
				(XMLString) children.get(0) : null;
	}

	public void setString(XMLString xmlString) {
		clearChildren();
		addChild(xmlString);
	}

	public XMLBase64 getBase64() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLBase64)) ?
				(XMLBase64) children.get(0) : null;
	}

	public void setBase64(XMLBase64 xmlBase64) {
		clearChildren();
		addChild(xmlBase64);
	}

	public XMLStruct getStruct() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLStruct)) ?
				(XMLStruct) children.get(0) : null;
	}

	public void setStruct(XMLStruct xmlStruct) {
		clearChildren();
		addChild(xmlStruct);
	}

	public XMLArray getArray() {
		ArrayList<XMLObject> children = getChildren();
		return ((!children.isEmpty()) && (children.get(0) instanceof XMLArray)) ?
				(XMLArray) children.get(0) : null;
	}

	public void setArray(XMLArray xmlArray) {
		clearChildren();
		addChild(xmlArray);
	}

	/**
	 * Returns 0 both when no long child is present and when its text fails to parse. For example,
	 * a value holding an XMLInt with '5' gives 0 here, since no conversion is made across types.
	 */
	public long getLongValue() {
		return (getLong() != null) ?
				getLong().getLongValue() : 0;
	}

	/**
	 * Builds a new XMLLong child from the number and installs it through setLong, replacing
	 * whatever the value held before.
	 */
	public void setLongValue(long value) {
		XMLLong child = new XMLLong();
		child.setLongValue(value);
		setLong(child);
	}

	public int getIntValue() {
		return (getInt() != null) ?
				getInt().getIntValue() : 0;
	}

	public void setIntValue(int value) {
		XMLInt child = new XMLInt();
		child.setIntValue(value);
		setInt(child);
	}

	public short getShortValue() {
		return (getShort() != null) ?
				getShort().getShortValue() : 0;
	}

	public void setShortValue(short value) {
		XMLShort child = new XMLShort();
		child.setShortValue(value);
		setShort(child);
	}

	/**
	 * Delegates to XMLChar, whose short-based text means a stored '-1' reads back as char 65535.
	 */
	public char getCharValue() {
		return (getChar() != null) ?
				getChar().getCharValue() : 0;
	}

	public void setCharValue(char value) {
		XMLChar child = new XMLChar();
		child.setCharValue(value);
		setChar(child);
	}

	public byte getByteValue() {
		return (getByte() != null) ?
				getByte().getByteValue() : 0;
	}

	public void setByteValue(byte value) {
		XMLByte child = new XMLByte();
		child.setByteValue(value);
		setByte(child);
	}

	public float getFloatValue() {
		return (getFloat() != null) ?
				getFloat().getFloatValue() : 0.0f;
	}

	public void setFloatValue(float value) {
		XMLFloat child = new XMLFloat();
		child.setFloatValue(value);
		setFloat(child);
	}

	public double getDoubleValue() {
		return (getDouble() != null) ?
				getDouble().getDoubleValue() : 0.0;
	}

	public void setDoubleValue(double value) {
		XMLDouble child = new XMLDouble();
		child.setDoubleValue(value);
		setDouble(child);
	}

	/**
	 * A missing boolean child and a stored '0' both yield false.
	 */
	public boolean getBooleanValue() {
		return (getBoolean() != null) ?
				getBoolean().getBooleanValue() : false;
	}

	public void setBooleanValue(boolean value) {
		XMLBoolean child = new XMLBoolean();
		child.setBooleanValue(value);
		setBoolean(child);
	}

	/**
	 * Unlike the other getters, this returns null when no string child exists. A string child with
	 * null text yields an empty string through XMLString.
	 */
	public String getStringValue() {
		return (getString() != null) ?
				getString().getStringValue() : null;
	}

	public void setStringValue(String value) {
		XMLString child = new XMLString();
		child.setStringValue(value);
		setString(child);
	}

	/**
	 * Null means either that there is no base64 child or that its text failed to decode, and
	 * callers cannot tell these apart here.
	 */
	public byte[] getBase64Value() {
		return (getBase64() != null) ?
				getBase64().getBase64Value() : null;
	}

	public void setBase64Value(byte[] value) {
		XMLBase64 child = new XMLBase64();
		child.setBase64Value(value);
		setBase64(child);
	}
}
