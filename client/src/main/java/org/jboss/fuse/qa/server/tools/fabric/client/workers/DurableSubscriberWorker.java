/*
 * Reads from an ActiveMQ topic through a durable subscription. Its client ID and subscription name
 * are both the worker id with a random number from 0 to 4999 appended. subscribe() waits up to ten
 * receive timeouts per message, passes each message to ClientUtils, and counts it in the shared
 * Client.totalReceived. Every 500 messages it tears down the connection and session, pauses, and
 * reopens the same durable subscription. run() chooses the receive loop from transactionSize and
 * closes everything in finally.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.workers;

import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DurableSubscriberWorker extends AbstractWorker {

    /**
     * Pause in milliseconds between closing and reopening the connection during a session restart.
     */
    private static final int SESSION_DOWN_TIME = 1000; // ms
    /**
     * Received-message count at whose multiples the session restarts; with 500, restarts follow
     * messages 500, 1000 and so on.
     */
    private static final int RESTART_SESSION_LIMIT = 500; // number
    // Logger
    private static final Logger LOG = LoggerFactory.getLogger(DurableSubscriberWorker.class);

    private ActiveMQConnectionFactory connectionFactory;
    private TopicConnection connection;
    private TopicSession session;
    private Topic destination;
    private TopicSubscriber subscriber;

    private int numberOfReceived = 0;
    private String connectionURL;

    public DurableSubscriberWorker(String id, String url, String destination) {
        super(id, url, destination);
    }

    public void run() {
        LOG.info("Launching run of dsw.");
        connectionFactory = new ActiveMQConnectionFactory("admin", "admin", url);
        boolean transacted = transactionSize > 0;

        try {
            Random r = new Random();
            int random = r.nextInt(5000);
            // The suffix is added once, before connecting, so the reopen in subscribe() uses the
            // same id. The broker keys a durable subscription by client ID and subscription name,
            // so it resumes the same subscription.
            workerId = workerId + random;
            connection = connectionFactory.createTopicConnection();
            // A client ID must be set on the connection before a durable subscriber can be created
            // on it.
            connection.setClientID(workerId);
            connection.start();

            session = connection.createTopicSession(transacted, Session.AUTO_ACKNOWLEDGE);
            destination = new ActiveMQTopic(destinationName);
            subscriber = session.createDurableSubscriber(destination, workerId);
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || " + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Subscriber-THREAD:[ " + workerId + " : " + connectionURL + " ] has been started ");
            if (transacted) {
                subscribeTransacted();
            } else {
                subscribe();
            }
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || " + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Subscriber-THREAD:[ " + workerId + " : " + connectionURL + " ] " + "received " + numberOfReceived + "messages" + "TOTAL RECEIVED " + Client.totalReceived.get() + " messages");
        } catch (JMSException e2) {
            LOG.error("Subscriber-THREAD:[ " + workerId + "] problem with establishing connection", e2);
            e2.printStackTrace();
        } finally {
            try {
                // Closing runs in finally on every path and skips objects that were never created.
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
                LOG.info(" TOTAL RECEIVED " + Client.totalReceived.get() + " messages from queue [" + destinationName + "]");
            } catch (JMSException e) {
                LOG.error("Problem with terminating communication.", e);
                e.printStackTrace();
            }
        }
    }

    private void subscribe() throws JMSException {
        Message message;
        do {
            message = null;
            for (int i = 0; i < 10; i++) {
                message = subscriber.receive(RECEIVE_TIMEOUT);
                if (message == null) {
                    connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                            + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                    LOG.debug("Subscriber-THREAD:[ {} : {} ] message is null, trying again: {} attempt", workerId,
                            connectionURL, i + 2);
                } else {
                    break;
                }
            }
            // The check uses the count before this round's message is added. After the 500th
            // message, the next round restarts the session. The same happens on the final empty
            // round if the count still sits on a nonzero multiple of 500.
            if (numberOfReceived % RESTART_SESSION_LIMIT == 0 && numberOfReceived != 0) {
                connection.stop();
                session.close();
                connection.close();
                try {
                    Thread.sleep(SESSION_DOWN_TIME);
                } catch (InterruptedException e) {
                    LOG.info(e.getMessage(), e);
                }
                // The new connection reuses workerId, and the same Topic and subscription name are
                // passed again. Messages published while it was down are therefore kept for the
                // subscription.
                connection = connectionFactory.createTopicConnection();
                connection.setClientID(workerId);
                connection.start();

                // The reopened session is always non-transacted, as only the non-transacted loop
                // reaches this code.
                session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                subscriber = session.createDurableSubscriber(destination, workerId);
            }
            if (message != null) {
                utils.processReceivedMessage(message);
                numberOfReceived++;
                Client.totalReceived.incrementAndGet();
            }
            // Like ConsumerWorker's log(), this also fires at zero, and on empty rounds when the
            // count sits on a multiple of 500.
            if (numberOfReceived % 500 == 0) {
                connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                        + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                LOG.debug("[ " + workerId + " : " + connectionURL + " ]: received " + numberOfReceived + " messages");

            }
        } while (message != null);
    }

    private void subscribeTransacted() throws JMSException {
        throw new UnsupportedOperationException("Transacted durable subscriber is not implemented yet.");
    }

}
