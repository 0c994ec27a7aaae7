/*
 * Receives messages from the ActiveMQ topic named destinationName on its own worker thread, and
 * stops once ten receive attempts in a row return nothing. run opens the connection, session and
 * subscriber, then chooses subscribe or subscribeTransacted depending on whether transactionSize
 * is positive. Each received message goes to utils.processReceivedMessage and is counted in
 * numberOfReceived and in the shared Client.totalReceived counter. In transacted mode, messages
 * are committed in groups of transactionSize, and any partial group is committed once receiving
 * goes quiet.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.workers;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import jline.internal.Log;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Thread, which receives messages from defined topic
 */
public class SubscriberWorker extends AbstractWorker {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriberWorker.class);

    //variables for connection denotation
    private ActiveMQConnectionFactory connectionFactory;

    private TopicConnection connection;

    private TopicSession session;

    private Topic destination;

    private TopicSubscriber subscriber;

    /**
     * Messages received by this worker only. In transacted mode it grows only at commits, so it
     * never includes messages from an open transaction.
     */
    private int numberOfReceived = 0;

    private String connectionURL;

    /**
     * Constructor, which fill all class variables with values
     */
    public SubscriberWorker(String id, String url, String destination) {
        super(id, url, destination);
    }

    /**
     * Methods, which defines, how messages will be recieved
     */
    @Override
    public void run() {

        // Create a ConnectionFactory
        connectionFactory = new ActiveMQConnectionFactory("admin", "admin", url);

        // transaction operations on session
        boolean transacted = transactionSize > 0;

        // A JMSException from setup or receiving is logged and not rethrown; the finally block
        // still closes the resources.
        try {
            // Create a Connection
            connection = connectionFactory.createTopicConnection();
            connection.start();

            // With a transacted session, acknowledgement happens through session.commit() and the
            // AUTO_ACKNOWLEDGE flag is ignored.
            session = connection.createTopicSession(transacted, Session.AUTO_ACKNOWLEDGE);
            destination = new ActiveMQTopic(destinationName);

            // createSubscriber gives a non-durable subscription, so messages published to the
            // topic before this line are not received.
            subscriber = session.createSubscriber(destination);
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                    + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Subscriber-THREAD:[ " + workerId + " : " + connectionURL + " ] has been started ");

            if (transacted) {
                subscribeTransacted();
            } else {
                subscribe();
            }

            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                    + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Subscriber-THREAD:[ " + workerId + " : " + connectionURL + " ] received "
                    + numberOfReceived + "messages" + "TOTAL RECEIVED " + Client.totalReceived.get() + " messages");
        } catch (JMSException e) {
            LOG.error("Subscriber-THREAD:[ " + workerId + "] problem with establishing connection", e);
            e.printStackTrace();
        } finally {
            try {
                // Closing goes subscriber, session, connection. Unlike PublisherWorker, a close
                // failure here is only logged and does not end the JVM.
                if (subscriber != null) {
                    subscriber.close();
                }
                if (session != null) {
                    session.close();
                }
                if (connection != null) {
                    connection.close();
                }

                LOG.info("Subscriber-THREAD:[ " + workerId + "] was closed");
                // Client.totalReceived is shared by all workers, so this total can include
                // messages received by other subscribers.
                LOG.info(" TOTAL RECEIVED " + Client.totalReceived.get() + " messages from queue [" + destinationName + "]");
            } catch (JMSException e) {
                LOG.error("Problem with terminating communication.", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Method, which receive message from exact topic
     *
     * @throws JMSException
     */
    private void subscribe() throws JMSException {

        Message message = null;

        // Each outer pass makes up to ten receive calls, each waiting RECEIVE_TIMEOUT. The
        // do-while loop ends only when all ten return null, meaning about ten timeouts pass with
        // no message.
        do {
            for (int i = 0; i < 10; i++) {
                message = subscriber.receive(RECEIVE_TIMEOUT);
                if (message != null) {
                    break;
                } else {
                    connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                            + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                    // i + 2 is the number of the next attempt when attempts are counted from 1.
                    LOG.debug("Subscriber-THREAD:[ {} : {} ] message is null, trying again: {} attempt",
                            workerId, connectionURL, i + 2);
                }
            }

            if (message != null) {
                utils.processReceivedMessage(message);
                numberOfReceived++;
                Client.totalReceived.incrementAndGet();
            }

            // This check runs on every pass, including the final empty one. A count that is a
            // multiple of 500, zero included, is therefore logged when it is reached and again at
            // exit if it has not changed.
            if (numberOfReceived % 500 == 0) {
                connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                        + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                LOG.debug("[ " + workerId + " : " + connectionURL + " ]: received " + (numberOfReceived)
                        + " messages");
            }

        } while (message != null);
    }

    /**
     * Method, which receive message from exact topic by using transaction
     *
     * @throws JMSException
     */
    @SuppressWarnings("Duplicates")
    private void subscribeTransacted() throws JMSException {

        Message message = null;
        // Messages received since the last commit; it ranges from zero up to transactionSize.
        int receivedInTransaction = 0;

        do {
            for (int i = 0; i < 10; i++) {
                try {
                    // If a receive fails, the open transaction is rolled back, so its uncommitted
                    // messages are never added to either counter. The exception is then passed up
                    // to run.
                    message = subscriber.receive(RECEIVE_TIMEOUT);
                } catch (JMSException e) {
                    Log.warn("Exception receiving message. Transaction rollback by client.", e);
                    session.rollback();

                    receivedInTransaction = 0;
                    throw e;
                }

                if (message != null) {
                    break;
                } else {
                    connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                            + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                    LOG.debug("Subscriber-THREAD:[ {} : {} ] message is null, trying again: {} attempt",
                            workerId, connectionURL, i + 2);
                }
            }

            if (message != null) {
                utils.processReceivedMessage(message);
                receivedInTransaction++;

                // Commit on transaction size
                if (receivedInTransaction == transactionSize) {
                    session.commit();
                    numberOfReceived += receivedInTransaction;
                    Client.totalReceived.addAndGet(receivedInTransaction);
                    receivedInTransaction = 0;
                }
            } else {
                // Commit uncommitted messages because we did not receive any new messages
                session.commit();
                Client.totalReceived.addAndGet(receivedInTransaction);
                numberOfReceived += receivedInTransaction;
                receivedInTransaction = 0;
            }

            // Because numberOfReceived changes only at commits, passes in the middle of a
            // transaction keep the same total. A total such as 500 is logged again on every such
            // pass until the next commit.
            if (numberOfReceived % 500 == 0) {
                connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                        + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                LOG.debug("[ " + workerId + " : " + connectionURL + " ]: received " + (numberOfReceived)
                        + " messages");
            }

        } while (message != null);
    }
}
