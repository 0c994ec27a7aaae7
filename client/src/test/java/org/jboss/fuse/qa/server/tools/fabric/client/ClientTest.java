/*
 * Runs Client's static entry points (main with its option flags, startProducing,
 * getProducerWorker) against the embedded broker of BrokerTestSupport, then checks Client's static
 * counters and the broker's own queue statistics. The counters are read right after each call
 * returns, so these tests expect main and startProducing to return only once their load is done
 * and the counters to hold that call's counts. The web service test publishes MessageClient on a
 * free port and reads the same load back through a JAX-WS proxy. The last three tests cover
 * message type parsing and ClientUtils without a broker.
 */
package org.jboss.fuse.qa.server.tools.fabric.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.jboss.fuse.qa.server.tools.fabric.client.ws.MessageClient;
import org.jboss.fuse.qa.server.tools.fabric.client.ws.MessageClientInterface;
import org.junit.Test;

/**
 * Client.main through the fabric group stand-in, the web service, and the rules of Client.
 */
public class ClientTest extends BrokerTestSupport {

    @Test
    public void mainProducesThenConsumesThroughFabricGroup() throws Exception {
        // The destination is static in Client; each test names its own queue so that messages left
        // in the shared broker by other tests are not counted.
        Client.setDestination("mainQueue");
        // The 30 is the message count checked on the next line; the consuming run after it relies
        // on the short receive wait set in BrokerTestSupport to end once the queue is empty.
        Client.main(new String[]{"-P", "30", "2"});
        assertEquals(30, Client.totalSent.get());
        Client.main(new String[]{"-C", "2"});
        assertEquals(30, Client.totalReceived.get());
        // The broker's dequeue count shows the 30 messages really left the queue, not only that
        // the client counted them.
        assertEquals(30, dequeued(new ActiveMQQueue("mainQueue")));
    }

    @Test
    public void mainProducesAndConsumesThroughFabricGroup() throws Exception {
        Client.setDestination("mainPcQueue");
        // One call both produces and consumes, so both counters must reach the 40 given as the
        // last argument.
        Client.main(new String[]{"-PC", "2", "1", "40"});
        assertEquals(40, Client.totalSent.get());
        assertEquals(40, Client.totalReceived.get());
    }

    @Test
    public void mainSimpleProducerSendsToPlainUrl() throws Exception {
        // Nothing consumes this queue, so the broker's current message count still holds all 15
        // sent messages.
        Client.main(new String[]{"--simpleP", url, "15", "simpleQueue"});
        assertEquals(15, broker.getDestination(new ActiveMQQueue("simpleQueue")).getDestinationStatistics()
                .getMessages().getCount());
    }

    @Test
    public void webServiceReportsTheLoad() throws Exception {
        Client.setDestination("wsQueue");
        // The load finishes before the endpoint exists, so the service must report a finished run:
        // not running, with 20 of 20 planned messages sent.
        Client.startProducing(20, 2, url, WorkerType.DEFAULT);
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so that
        // Endpoint.publish can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://localhost:" + port + "/MessageClient";
        Endpoint endpoint = Endpoint.publish(address, new MessageClient());
        try {
            // The service name in the QName follows the JAX-WS default naming: the package
            // reversed as namespace, and the class name plus "Service".
            MessageClientInterface ws = Service.create(new URL(address + "?wsdl"),
                    new QName("http://ws.client.fabric.tools.server.qa.fuse.jboss.org/", "MessageClientService"))
                    .getPort(MessageClientInterface.class);
            assertTrue(ws.getInfo(), ws.getInfo().startsWith("Client is not running."));
            assertTrue(ws.getInfo(), ws.getInfo().endsWith("Total sent messages 20/20"));
            assertEquals(20, ws.getTotalSentMessages());
            assertEquals(20, ws.getPlannedSentMessages());
            assertTrue(ws.isFinished());
        } finally {
            endpoint.stop();
        }
    }

    @Test
    public void publisherWithNoBrokerEndsWithoutException() throws Exception {
        // The port is released before use, so no broker listens there and the publisher's
        // connection attempt must fail inside the worker.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Run on this thread, so an exception out of the worker fails the test.
        Client.getProducerWorker(WorkerType.TOPIC, "p", "tcp://localhost:" + port, 1, "noBrokerTopic", 0).run();
    }

    @Test
    public void producersSplitMessagesWithRemainderOnFirst() throws Exception {
        Client.setDestination("splitQueue");
        // 10 messages over 3 producers give 10 / 3 = 3 each, and the remainder of 1 goes to the
        // first, so 4, 3 and 3.
        Client.startProducing(10, 3, url, WorkerType.DEFAULT);
        assertEquals(10, Client.totalSent.get());
        // Each producer has its own connection, which its message ids carry.
        Map<String, Integer> perProducer = new HashMap<>();
        // A browser reads the queue without consuming it, so counting here leaves the messages in
        // place.
        Connection connection = new ActiveMQConnectionFactory(url).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueBrowser browser = session.createBrowser(new ActiveMQQueue("splitQueue"));
            for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements(); ) {
                String producer = ((ActiveMQMessage) e.nextElement()).getMessageId().getProducerId().getConnectionId();
                perProducer.merge(producer, 1, Integer::sum);
            }
        } finally {
            connection.close();
        }
        List<Integer> counts = new ArrayList<>(perProducer.values());
        // HashMap values come in no set order, so they are sorted before comparing with 3, 3, 4.
        Collections.sort(counts);
        assertEquals(Arrays.asList(3, 3, 4), counts);
    }

    @Test
    public void parseMessageTypeFallsBackToText() {
        // The lower-case name still maps to BYTES_MESSAGE, while null and unknown names fall back
        // to TEXT_MESSAGE instead of failing.
        assertEquals(MessageType.BYTES_MESSAGE, Client.parseMessageType("bytes_message"));
        assertEquals(MessageType.TEXT_MESSAGE, Client.parseMessageType(null));
        assertEquals(MessageType.TEXT_MESSAGE, Client.parseMessageType("no_such_message"));
    }

    @Test
    public void nullMessageTypeKeepsTheOldOne() {
        Client.setMessageType(MessageType.MAP_MESSAGE);
        Client.setMessageType(null);
        assertEquals(MessageType.MAP_MESSAGE, Client.getMessageType());
        // The message type is static in Client, so it is put back to text to keep later tests in
        // this JVM unaffected.
        Client.setMessageType(MessageType.TEXT_MESSAGE);
    }

    @Test
    public void utilsKeepTheLongestGap() throws Exception {
        // Two messages, about 5000 ms and 100 ms old, are processed; the longest gap must stay
        // near 5000, with up to a second of slack for the time the test itself takes.
        ClientUtils utils = new ClientUtils();
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setJMSTimestamp(System.currentTimeMillis() - 5000);
        utils.processReceivedMessage(message);
        message.setJMSTimestamp(System.currentTimeMillis() - 100);
        utils.processReceivedMessage(message);
        assertTrue(utils.getLongestTimeout() >= 5000 && utils.getLongestTimeout() < 6000);
    }
}
