/*
 * Encodes a Message to bytes with Java object serialization and decodes it back, resolving classes
 * in the stream through a caller-supplied class loader. decode reads a single object and accepts
 * it only if it is a Message. IO and class-resolution failures in both directions surface as
 * P2PException.
 */
package jp.ixvidor.p2p.net.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import jp.ixvidor.p2p.Message;
import jp.ixvidor.p2p.P2PException;
import jp.ixvidor.p2p.net.MessageConverter;

/**
 * 直列化によりメッセージを処理するクラスです。
 * 
 */
public class SerializeMessageConverter extends MessageConverter {
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encode(Message message) throws P2PException {
        try {
            ByteArrayOutputStream byte_output   = new ByteArrayOutputStream();
            ObjectOutputStream    object_output = new ObjectOutputStream(byte_output);
            object_output.writeObject(message);

            // Closing the object stream flushes its buffered data into the byte stream; without
            // it, toByteArray could return an incomplete stream.
            object_output.close();
            byte_output.close();

            return byte_output.toByteArray();
        } catch(IOException ex) {
            throw new P2PException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message decode(byte[] data, ClassLoader classLoader) throws P2PException {
        try {
            ByteArrayInputStream byte_input  = new ByteArrayInputStream(data);
            ObjectInputStream    object_input = new PrivateObjectInputStream(byte_input, classLoader);
            // Only the first object is read, and any bytes after it are ignored.
            Object object = object_input.readObject();

            byte_input.close();
            object_input.close();

            // Anything else, including null, is rejected, with its class name or null in the
            // exception message.
            if(object instanceof Message) {
                return (Message)object;
            }

            throw new P2PException("received object is not a message object: "
                    + ((object == null) ? null : object.getClass().getName()));
        } catch(IOException ex) {
            throw new P2PException(ex);
        } catch(ClassNotFoundException ex) {
            throw new P2PException(ex);
        }
    }

    private static class PrivateObjectInputStream extends ObjectInputStream {
        private ClassLoader _classLoader = null;

        public PrivateObjectInputStream(InputStream inputStream, ClassLoader classLoader) throws IOException {
            super(inputStream);
            _classLoader = classLoader;
        }

        /**
         * Passing false to forName means classes are not initialized while the stream is resolved.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // loadClassは[Bなどの配列クラスを読み込めないため、Class.forNameで解決する
            return Class.forName(desc.getName(), false, _classLoader);
        }
    }
}
