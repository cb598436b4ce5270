/*
 * Writes messages to XML with MessageData.store and reads them back with MessageData's stream
 * constructor and getMessage, comparing header fields and every member. TypesMessage and Point
 * give one member of each primitive type plus a string, a byte array, a list and a nested object.
 * A third test feeds hand-written XML with malformed values and expects the constructor to throw
 * XMLException.
 */
package jp.ixvidor.p2p.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import jp.ixvidor.p2p.AgentManagerTest.Note;
import jp.ixvidor.p2p.Message;
import jp.ixvidor.util.xml.XMLException;

import org.junit.Test;

/**
 * Messages through MessageData's XML and back.
 */
public class MessageDataTest {
    @Test
    public void storesAndReadsBackEveryType() throws Exception {
        TypesMessage message = new TypesMessage();
        message.setToName("to");
        message.setToAddress("127.0.0.1:1");
        message.setRefId("ref");
        message.setIntValue(-7);
        // 1L << 40 is 1099511627776, beyond the int range, so the long has to keep its full width.
        message.setLongValue(1L << 40);
        // 300 is beyond the byte range, so the short cannot pass through a byte.
        message.setShortValue((short) 300);
        // A non-ASCII character, to check that characters outside ASCII come back intact.
        message.setCharValue('\u3042');
        message.setByteValue((byte) -2);
        message.setFloatValue(1.5f);
        message.setDoubleValue(-2.25);
        message.setFlag(true);
        // Holds <, & and double quotes, all of which XML has to escape.
        message.setText("a < b & \"c\"");
        // Includes 0, -1 and 127, the byte values at zero and at each sign edge.
        message.setData(new byte[] { 0, 1, -1, 127 });
        // Mixes an Integer and a String in one list; the check below expects both element types
        // back.
        message.setItems(Arrays.<Object> asList(1, "two"));
        Point point = new Point();
        point.setX(3);
        // Only x is set, to see a nested object's member come back.
        message.setPoint(point);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new MessageData(message).store(output);
        // The class of the result is taken from the stored XML, so the cast to TypesMessage must
        // hold.
        TypesMessage read = (TypesMessage) new MessageData(new ByteArrayInputStream(output.toByteArray())).getMessage();

        // fromName is never set and must read back as null; the id must be the one the message was
        // given.
        assertEquals(Arrays.asList(message.getId(), "ref", "to", "127.0.0.1:1", null), Arrays.asList(read.getId(),
                read.getRefId(), read.getToName(), read.getToAddress(), read.getFromName()));
        // Each primitive is boxed on both sides, so a value that comes back as another numeric
        // type (an Integer instead of a Short, say) fails equals.
        assertEquals(Arrays.<Object> asList(-7, 1L << 40, (short) 300, '\u3042', (byte) -2, 1.5f, -2.25, true,
                "a < b & \"c\"", Arrays.asList(1, "two"), 3), Arrays.<Object> asList(read.getIntValue(), read
                .getLongValue(), read.getShortValue(), read.getCharValue(), read.getByteValue(), read.getFloatValue(),
                read.getDoubleValue(), read.isFlag(), read.getText(), read.getItems(), read.getPoint().getX()));
        // Arrays are compared element by element, since array equals only checks identity.
        assertArrayEquals(message.getData(), read.getData());
    }

    @Test
    public void readsBackANestedMessageClass() throws Exception {
        // Note is a nested class of AgentManagerTest, so its binary class name must survive the
        // trip.
        Note note = new Note();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new MessageData(note).store(output);
        Message read = new MessageData(new ByteArrayInputStream(output.toByteArray())).getMessage();

        assertEquals(Note.class, read.getClass());
        assertEquals(note.getId(), read.getId());
    }

    @Test
    public void badValuesFail() throws Exception {
        // Each value is invalid for its own tag: 2 for a boolean, x for an int and * for base64.
        String[] values = { "<boolean>2</boolean>", "<int>x</int>", "<base64>*</base64>" };

        for (String value : values) {
            // The bad value is placed in TypesMessage's text member; the constructor must throw
            // while reading it.
            String xml = "<message><value><struct type='jp.ixvidor.p2p.xml.TypesMessage'><member><name>text</name><value>"
                    + value + "</value></member></struct></value></message>";

            try {
                new MessageData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                fail("read: " + value);
            } catch (XMLException ex) {
                // expected
            }
        }
    }
}

/** A nested struct. */
class Point {
    private int _x;

    public Point() {
    }

    public int getX() {
        return _x;
    }

    public void setX(int x) {
        _x = x;
    }
}

/** A message with a member of every type. */
class TypesMessage extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * One field per type, all filled and compared by storesAndReadsBackEveryType.
     */
    private int _intValue;
    private long _longValue;
    private short _shortValue;
    private char _charValue;
    private byte _byteValue;
    private float _floatValue;
    private double _doubleValue;
    private boolean _flag;
    private String _text;
    private byte[] _data;
    private List<Object> _items;
    private Point _point;

    public TypesMessage() {
    }

    public int getIntValue() { return _intValue; }
    public void setIntValue(int value) { _intValue = value; }
    public long getLongValue() { return _longValue; }
    public void setLongValue(long value) { _longValue = value; }
    public short getShortValue() { return _shortValue; }
    public void setShortValue(short value) { _shortValue = value; }
    public char getCharValue() { return _charValue; }
    public void setCharValue(char value) { _charValue = value; }
    public byte getByteValue() { return _byteValue; }
    public void setByteValue(byte value) { _byteValue = value; }
    public float getFloatValue() { return _floatValue; }
    public void setFloatValue(float value) { _floatValue = value; }
    public double getDoubleValue() { return _doubleValue; }
    public void setDoubleValue(double value) { _doubleValue = value; }
    public boolean isFlag() { return _flag; }
    public void setFlag(boolean flag) { _flag = flag; }
    public String getText() { return _text; }
    public void setText(String text) { _text = text; }
    public byte[] getData() { return _data; }
    public void setData(byte[] data) { _data = data; }
    public List<Object> getItems() { return _items; }
    public void setItems(List<Object> items) { _items = items; }
    public Point getPoint() { return _point; }
    public void setPoint(Point point) { _point = point; }
}
