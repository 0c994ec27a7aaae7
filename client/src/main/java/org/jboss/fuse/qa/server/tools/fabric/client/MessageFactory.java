package org.jboss.fuse.qa.server.tools.fabric.client;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves for creating JMS messages based on given type ({@link MessageType}).
 */
public class MessageFactory {
    static final Logger LOG = LoggerFactory.getLogger(MessageFactory.class);

    /**
     * Stream message {@code message} is considered long only if it has at
     * least {@value #LONG_STREAM_MESSAGE_FIELDS_REPETITION_NUMBER} fields.
     */
    private static final int LONG_STREAM_MESSAGE_FIELDS_REPETITION_NUMBER = 100000;

    /**
     * Map message {@code message} is considered long only if it has at
     * least {@value #LONG_MAP_MESSAGE_FIELD_REPETITION_NUMBER} fields.
     */
    private static final int LONG_MAP_MESSAGE_FIELD_REPETITION_NUMBER = 100000;

    /**
     * The number of bytes which the bytes messages will have if considered short.
     */
    private static final int SHORT_BYTE_MESSAGE_LENGTH = 100;

    /**
     * The number of bytes which the bytes messages will have if considered long.
     */
    private static final int LONG_BYTE_MESSAGE_LENGTH = 1000000;

    /**
     * Indicates whether message is short or long.
     */
    protected boolean shortMessage = true;

    /**
     * The type of sent message.
     */
    protected MessageType messageType = MessageType.TEXT_MESSAGE;

    /**
     * Creates a new message factory for generating messages of given type.
     *
     * @param messageType type of messages to generate.
     */
    public MessageFactory(MessageType messageType) {
        // A null type is only logged, not rejected. It then counts as short, and createMessage
        // returns null.
        if (messageType == null) {
            IllegalArgumentException e = new IllegalArgumentException("message type is null");
            LOG.warn(e.getMessage(), e);
        }
        setMessageType(messageType);
    }

    /**
     * Creates new message based on specified {@code messageType} and {@code shortMessage} parameters.
     *
     * @param session the session used to create the message.
     * @return new generated message.
     * @throws JMSException in case the message cannot be created or filled.
     */
    public Message createMessage(Session session) throws JMSException {
        // Checked first so a null session fails here with a clear message.
        if (session == null) {
            throw new IllegalArgumentException("Session is null.");
        }
        Message message = null;
        LOG.trace("Generating message, Message type is set to {}", messageType);

        // TEXT_MESSAGE
        if (messageType == MessageType.TEXT_MESSAGE || messageType == MessageType.TEXT_MESSAGE_LONG) {
            TextMessage textMessage = session.createTextMessage();
            textMessage.setText(createDefaultText());
            message = textMessage;
        }

        // BYTES_MESSAGE
        if (messageType == MessageType.BYTES_MESSAGE || messageType == MessageType.BYTES_MESSAGE_LONG) {
            BytesMessage bytesMessage = session.createBytesMessage();
            bytesMessage.clearBody();
            // The body is 100 or 1,000,000 bytes, depending on shortMessage.
            bytesMessage.writeBytes(createDefaultByteMessageBody());
            bytesMessage.reset(); // changes from write only mode to read only
            message = bytesMessage;
        }

        // MAP_MESSAGE
        if (messageType == MessageType.MAP_MESSAGE || messageType == MessageType.MAP_MESSAGE_LONG) {
            MapMessage mapMessage = session.createMapMessage();
            addContentToMapMessage(mapMessage);
            message = mapMessage;
        }

        // OBJECT_MESSAGE
        if (messageType == MessageType.OBJECT_MESSAGE || messageType == MessageType.OBJECT_MESSAGE_LONG) {
            ObjectMessage objectMessage = session.createObjectMessage();
            addContentToObjectMessage(objectMessage);
            message = objectMessage;
        }

        // STREAM_MESSAGE
        if (messageType == MessageType.STREAM_MESSAGE || messageType == MessageType.STREAM_MESSAGE_LONG) {
            StreamMessage streamMessage = session.createStreamMessage();
            addContentToStreamMessage(streamMessage);
            message = streamMessage;
        }

        // Reached only for a null type. The caller gets null rather than an exception.
        if (message == null) {
            LOG.warn("Message type={}", messageType);
            Exception e = new IllegalStateException("Message type not recognized. Cannot generate message");
            LOG.warn(e.getMessage(), e);
        }

        return message;
    }

    /**
     * Adds content to the {@link StreamMessage}.
     *
     * @param streamMessage the message which will have added some content.
     * @throws JMSException in case error occurred while writing to the stream.
     */
    private void addContentToStreamMessage(StreamMessage streamMessage) throws JMSException {
        if (streamMessage == null) {
            throw new IllegalArgumentException("Stream message is null. Cannot add content!");
        }
        if (shortMessage) {
            streamMessage.writeBoolean(true);
            streamMessage.writeByte((byte) 20);
            streamMessage.writeChar('c');
            streamMessage.writeDouble(3.14);
            streamMessage.writeFloat(3.15f);
            streamMessage.writeInt(999);
            streamMessage.writeString("string in stream message");
        } else {
            // The long form writes the seven fields 100000 times, 700000 fields in all.
            for (int i = 0; i < LONG_STREAM_MESSAGE_FIELDS_REPETITION_NUMBER; i++) {
                streamMessage.writeBoolean(true);
                streamMessage.writeByte((byte) 20);
                streamMessage.writeChar('c');
                streamMessage.writeDouble(3.14);
                streamMessage.writeFloat(3.15f);
                streamMessage.writeInt(999);
                streamMessage.writeString("string in stream message");
            }
        }
    }

    /**
     * Adds content to the object message.
     * The message has "Hello world!" content if the message is short.
     *
     * @param objectMessage the message which will have some content.
     * @throws JMSException in case the object cannot be set.
     */
    private void addContentToObjectMessage(ObjectMessage objectMessage) throws JMSException {
        if (objectMessage == null) {
            throw new IllegalArgumentException("Object message is null. Cannot add content!");
        }
        // Uses the same text as text messages, so OBJECT_MESSAGE_LONG carries the long string.
        objectMessage.setObject(createDefaultText());
    }

    /**
     * Adds content to the map message.
     * The content of the map message depends on the type of message
     * (for long messages, the fields are repeated with indexed names).
     *
     * @param mapMessage the message which will have the content.
     * @throws JMSException in case a value cannot be set.
     */
    private void addContentToMapMessage(MapMessage mapMessage) throws JMSException {
        if (mapMessage == null) {
            throw new IllegalArgumentException("Map message is null. Cannot add content!");
        }
        if (shortMessage) {
            mapMessage.setBoolean("bool", true);
            mapMessage.setByte("byte", (byte) 20);
            mapMessage.setChar("char", 'a');
            mapMessage.setDouble("double", 3.14);
            mapMessage.setFloat("float", 3.15f);
            mapMessage.setInt("int", 99);
        } else {
            // The index suffix keeps names distinct, "bool0" to "bool99999", giving 600000
            // entries. Reusing one name would overwrite it and leave six entries.
            for (int i = 0; i < LONG_MAP_MESSAGE_FIELD_REPETITION_NUMBER; i++) {
                mapMessage.setBoolean("bool" + i, true);
                mapMessage.setByte("byte" + i, (byte) 20);
                mapMessage.setChar("char" + i, 'a');
                mapMessage.setDouble("double" + i, 3.14);
                mapMessage.setFloat("float" + i, 3.15f);
                mapMessage.setInt("int" + i, 99);
            }
        }

    }

    /**
     * Creates default content for byte message body.
     * The size of the content will be {@value #SHORT_BYTE_MESSAGE_LENGTH} bytes if shortMessage
     * is {@code true}. If {@code shortMessage} is {@code false}, the content will have the size of
     * {@value #LONG_BYTE_MESSAGE_LENGTH} bytes.
     * Each byte has its index (as number) value.
     *
     * @return the byte message content in the form of byte array.
     */
    private byte[] createDefaultByteMessageBody() {
        byte[] body = null;
        if (shortMessage) {
            body = new byte[SHORT_BYTE_MESSAGE_LENGTH];
            for (int i = 0; i < body.length; i++) {
                // The cast wraps: index 127 gives 127, 128 gives -128 and 256 gives 0, so the
                // pattern repeats every 256 bytes.
                body[i] = (byte) i;
            }
        } else {
            body = new byte[LONG_BYTE_MESSAGE_LENGTH];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) i;
            }
        }
        return body;
    }

    /**
     * Creates default text for text message based on {@code shortMessage}.
     * A long text differs from a short one in its length.
     *
     * @return default text corresponding with message type.
     */
    private String createDefaultText() {
        String text;
        if (shortMessage) {
            // The timestamp makes texts created in different milliseconds differ.
            text = "Hello world! " + System.currentTimeMillis();
        } else {
            long time = System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();
            // Reuses the stream repetition count: 100000 copies of one timestamp taken once. With
            // 13 digits each that gives 1,300,000 characters.
            for (int i = 0; i < LONG_STREAM_MESSAGE_FIELDS_REPETITION_NUMBER; i++) {
                builder.append(time);
            }
            text = builder.toString();
        }
        return text;
    }

    /**
     * @return the type of generated messages by this factory.
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Sets value of filed {@code messageType} based on given type.
     *
     * @param messageType the type which will be used.
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        // shortMessage is derived only here. Any type that is not a _LONG variant, including null,
        // counts as short.
        if (messageType == MessageType.TEXT_MESSAGE_LONG
                || messageType == MessageType.BYTES_MESSAGE_LONG
                || messageType == MessageType.MAP_MESSAGE_LONG
                || messageType == MessageType.OBJECT_MESSAGE_LONG
                || messageType == MessageType.STREAM_MESSAGE_LONG
                ) {
            shortMessage = false;
        } else {
            shortMessage = true;
        }
    }

}
