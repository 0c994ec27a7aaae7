/*
 * Builds each MessageType through MessageFactory on a session of an in-VM broker and checks the
 * JMS interface of the result and the size of its body. One connection and session are opened for
 * the whole class and closed after it. The long variants are checked by size only: text and object
 * bodies are expected to be 100000 copies of the current millisecond timestamp, the bytes body a
 * million bytes, and the map and stream bodies 600000 and 700000 fields. A null session must be
 * rejected, while a null type yields no message.
 */
package org.jboss.fuse.qa.server.tools.fabric.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ten types give their JMS message types, with the short or the long body.
 */
public class MessageFactoryTest {
    private static Connection connection;
    private static Session session;

    @BeforeClass
    public static void openSession() throws Exception {
        // The vm URL starts an ActiveMQ broker named "factory" inside this JVM, without
        // persistence or JMX; the connection is never started, since messages are only created
        // here, never sent.
        connection = new ActiveMQConnectionFactory("vm://factory?broker.persistent=false&broker.useJmx=false")
                .createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void closeSession() throws Exception {
        connection.close();
    }

    private static Message create(MessageType type) throws Exception {
        return new MessageFactory(type).createMessage(session);
    }

    @Test
    public void textAndObjectMessages() throws Exception {
        assertTrue(((TextMessage) create(MessageType.TEXT_MESSAGE)).getText().startsWith("Hello world! "));
        // The long body's length is 100000 times the digit count of a timestamp, so a 13-digit
        // timestamp gives 1300000 characters.
        int timestamp = String.valueOf(System.currentTimeMillis()).length();
        assertEquals(100000 * timestamp, ((TextMessage) create(MessageType.TEXT_MESSAGE_LONG)).getText().length());
        assertTrue(((String) ((ObjectMessage) create(MessageType.OBJECT_MESSAGE)).getObject()).startsWith("Hello"));
        assertEquals(100000 * timestamp,
                ((String) ((ObjectMessage) create(MessageType.OBJECT_MESSAGE_LONG)).getObject()).length());
    }

    @Test
    public void bytesMessages() throws Exception {
        BytesMessage shortMessage = (BytesMessage) create(MessageType.BYTES_MESSAGE);
        // The short bytes body is 100 bytes long, and its last byte holds 99.
        assertEquals(100, shortMessage.getBodyLength());
        byte[] body = new byte[100];
        shortMessage.readBytes(body);
        assertEquals(99, body[99]);
        assertEquals(1000000, ((BytesMessage) create(MessageType.BYTES_MESSAGE_LONG)).getBodyLength());
    }

    @Test
    public void mapMessages() throws Exception {
        MapMessage shortMessage = (MapMessage) create(MessageType.MAP_MESSAGE);
        // The short map has six named entries, one of them the int 99 under "int".
        assertEquals(6, Collections.list(shortMessage.getMapNames()).size());
        assertEquals(99, shortMessage.getInt("int"));
        assertEquals(600000, Collections.list(((MapMessage) create(MessageType.MAP_MESSAGE_LONG)).getMapNames()).size());
    }

    @Test
    public void streamMessages() throws Exception {
        StreamMessage shortMessage = (StreamMessage) create(MessageType.STREAM_MESSAGE);
        // reset switches the new message to read mode at its first field; JMS does not allow
        // reading a stream message that is still being written.
        shortMessage.reset();
        assertTrue(shortMessage.readBoolean());
        StreamMessage longMessage = (StreamMessage) create(MessageType.STREAM_MESSAGE_LONG);
        longMessage.reset();
        int fields = 0;
        try {
            // JMS signals the end of a stream message with MessageEOFException, so the loop counts
            // fields until that is thrown.
            while (true) {
                longMessage.readObject();
                fields++;
            }
        } catch (MessageEOFException e) {
            assertEquals(700000, fields);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullSessionIsRejected() throws Exception {
        // A null session gives IllegalArgumentException, not a NullPointerException later on.
        new MessageFactory(MessageType.TEXT_MESSAGE).createMessage(null);
    }

    @Test
    public void nullTypeGivesNoMessage() throws Exception {
        // A null type is not an error; the factory simply returns null.
        assertNull(create(null));
    }
}
