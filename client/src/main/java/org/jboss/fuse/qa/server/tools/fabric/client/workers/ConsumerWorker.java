/*
 * Consumes messages from an ActiveMQ queue until the queue stays empty, then closes its
 * connection. run() picks a plain or a transacted receive loop from transactionSize. Both loops
 * wait up to ten receive timeouts before giving up, pass each message to ClientUtils, and add to
 * the shared Client.totalReceived counter. The plain loop can drop and rebuild the connection
 * every reconnect messages, and the transacted loop commits in batches of transactionSize.
 * connect() must run before either loop, because both use the consumer and session fields it sets.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.workers;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerWorker extends AbstractWorker {

    // Logger
    private static final Logger LOG = LoggerFactory.getLogger(ConsumerWorker.class);

    private ConnectionFactory connectionFactory;
    private Connection connection;
    private Session session;

    private Destination destination;

    private MessageConsumer consumer;

    /**
     * Text shown in log lines, built as the broker URL, " || ", then the connection id; it is
     * rebuilt before logging because a reconnect replaces the connection.
     */
    private String connectionURL; // for logging
    /**
     * Counts messages this worker received; in transacted mode it grows only at commits.
     */
    private int numberOfReceived = 0;

    public ConsumerWorker(String id, String url, String destination) {
        super(id, url, destination);
    }

    public void run() {
        boolean transacted = transactionSize > 0;
        connectionFactory = new ActiveMQConnectionFactory("admin", "admin", url);
        try {
            connect(transacted);
            if (transacted) {
                receiveAllTransacted();
            } else {
                receiveAll();
            }
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || " + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Consumer-THREAD:[ " + workerId + " : " + connectionURL + " ] " + "received " + numberOfReceived + "messages" + "TOTAL RECEIVED " + Client.totalReceived.get() + " messages");
        } catch (JMSException e2) {
            LOG.error("Consumer-THREAD:[ " + workerId + "] problem with establishing connection", e2);
            e2.printStackTrace();
        } finally {
            try {
                // The finally block closes the consumer, session and connection even when
                // connecting or receiving failed, skipping any that were never created.
                disconnect();
                LOG.info("Consumer-THREAD:[ " + workerId + "] was closed");
                LOG.info(" TOTAL RECEIVED " + Client.totalReceived.get() + " messages from queue [" + destinationName + "]");
            } catch (JMSException e) {
                LOG.error("Problem with terminating communication.", e);
                e.printStackTrace();
            }
        }
    }

    private void receiveAll() throws JMSException {

        Message message;
        do {
            message = null;
            // Up to ten waits of RECEIVE_TIMEOUT each, so with the default 30000 ms about five
            // minutes with no message ends the loop. The debug line reports i + 2, the number of
            // the attempt about to be made.
            for (int i = 0; i < 10; i++) {
                message = consumer.receive(RECEIVE_TIMEOUT);
                if (message == null) {
                    LOG.debug("Consumer-THREAD:[ {} : {} ] message is null, trying again: {}  attempt", workerId,
                            connectionURL, i + 2);
                } else {
                    break;
                }
            }
            if (message != null) {
                utils.processReceivedMessage(message);
                numberOfReceived++;
                Client.totalReceived.incrementAndGet();

                // With reconnect 100, the connection is closed and reopened after messages 100,
                // 200 and so on. It reopens non-transacted, matching this loop.
                if (reconnect > 0 && numberOfReceived % reconnect == 0) {
                    LOG.debug("Received {} messages. Reconnecting.", numberOfReceived);
                    disconnect();
                    connect(false);
                }
            }
            // log() is called every round, so it also writes at zero, and again on an empty round
            // when the count is still a multiple of 500.
            log(numberOfReceived);
        } while (message != null);
    }

    private void receiveAllTransacted() throws JMSException {

        Message message;
        int messagesInTransaction = 0;
        do {
            message = null;
            for (int i = 0; i < 10; i++) {
                try {
                    message = consumer.receive(RECEIVE_TIMEOUT);
                } catch (JMSException e1) {
                    // A failed receive rolls back the open batch, so its uncommitted messages
                    // never reach totalReceived; the rethrown exception then ends run().
                    LOG.debug("Exception receiving message. Transaction rollback by client.", e1);
                    session.rollback();
                    messagesInTransaction = 0;
                    throw e1;
                }
                if (message == null) {
                    connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                            + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                    LOG.debug("Consumer-THREAD:[ {} : {} ] message is null, trying again: {}  attempt", workerId,
                            connectionURL, i + 2);
                } else {
                    break;
                }
            }
            if (message != null) {
                utils.processReceivedMessage(message);
                messagesInTransaction++;

                // Totals change only on commit. With transactionSize 100 and 250 messages, commits
                // happen at 100 and 200; after the ten empty waits, the else branch commits the
                // last 50, giving 250.
                if (messagesInTransaction == transactionSize) {
                    session.commit();
                    Client.totalReceived.addAndGet(transactionSize);
                    numberOfReceived += messagesInTransaction;
                    messagesInTransaction = 0;
                }
            } else {
                session.commit();
                Client.totalReceived.addAndGet(messagesInTransaction);
                numberOfReceived += messagesInTransaction;
            }
            log(numberOfReceived);
        } while (message != null);
    }

    private void connect(boolean transacted) throws JMSException {
        connection = connectionFactory.createConnection();

        connection.start();

        // When transacted is true, JMS ignores the acknowledge mode and commits acknowledge the
        // messages instead.
        session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);

        // The destination is always a queue named destinationName.
        destination = new ActiveMQQueue(destinationName);

        consumer = session.createConsumer(destination);

        connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || " + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
        LOG.info("Consumer-THREAD:[ " + workerId + " : " + connectionURL + " ] has been started ");

    }

    private void disconnect() throws JMSException {
        if (consumer != null) {
            consumer.close();
        }
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.close();
        }
    }

    private void log(int messageNumber) {
        if (messageNumber % 500 == 0) {
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                    + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.debug("[ " + workerId + " : " + connectionURL + " ]: received " + numberOfReceived + " messages");

        }
    }

}
