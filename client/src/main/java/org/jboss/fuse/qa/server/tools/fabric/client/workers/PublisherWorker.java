/*
 * Publishes messagesNumber messages to the ActiveMQ topic named destinationName from its own
 * worker thread, signing in to the broker at url as admin/admin. run creates the connection,
 * session, topic and publisher in that order, then picks one path: publish sends messages one at a
 * time, and publishTransacted sends them in committed batches when transactionSize is positive.
 * Both paths count sends in sentMessages and in the shared Client.totalSent counter. The finally
 * block always closes whatever was created, whether or not sending succeeded.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.workers;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublisherWorker extends AbstractWorker {

    static final Logger LOG = LoggerFactory.getLogger(PublisherWorker.class);

    /**
     * Variable defining , how many message will be sent to the defined topic by the instance of PublisherWorker
     */
    protected int messagesNumber;

    /**
     * Number of messages sent and, in transacted mode, committed; publishTransacted relies on it
     * starting at zero to work out how many messages remain.
     */
    private int sentMessages = 0;

    private ActiveMQConnectionFactory connectionFactory;

    private TopicConnection connection;

    private TopicSession session;

    private Topic destination;

    private TopicPublisher publisher;

    private String connectionURL;

    /**
     * Constructor, which fill all class variables with values
     */
    public PublisherWorker(String id, String url, int messagesNumber, String destination) {
        super(id, url, destination);
        this.messagesNumber = messagesNumber;
    }

    /**
     * Method, which defines, how messages will be sent and sends them
     */
    @Override
    public void run() {

        //Create a ConnectionFactory
        connectionFactory = new ActiveMQConnectionFactory("admin", "admin", url);

        //transaction operations on session
        boolean transacted = transactionSize > 0;

        // Any JMSException from setup or sending is logged here and not rethrown, so the thread
        // ends normally and the finally block still runs.
        try {
            // Create a Connection
            connection = connectionFactory.createTopicConnection();
            connection.start();

            // The session is transacted only when transactionSize > 0. In that mode JMS ignores
            // AUTO_ACKNOWLEDGE, and published messages reach the topic only when session.commit()
            // runs.
            session = connection.createTopicSession(transacted, Session.AUTO_ACKNOWLEDGE);
            destination = new ActiveMQTopic(destinationName);

            publisher = session.createPublisher(destination);
            // The broker URL and connection id are joined with " || " only to label log lines.
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                    + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Publisher-THREAD[ {}:{} ] has been started with options: [messagesNumber={}, transactionSize={}",
                    workerId, connectionURL, messagesNumber, transactionSize);

            if (transacted) {
                publishTransacted();
            } else {
                publish();
            }

            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                    + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Publisher-THREAD[: " + workerId + " : " + connectionURL + " ] sent " + messagesNumber + "messages");

        } catch (JMSException e) {
            LOG.error("Publisher-THREAD[: " + workerId + "] problem with establishing connection", e);
            e.printStackTrace();
        } finally {
            try {
                // Resources are closed child first: publisher, then session, then connection. Each
                // null check covers a failure that happened before that object was created.
                if (publisher != null) {
                    publisher.close();
                }
                if (session != null) {
                    session.close();
                }
                if (connection != null) {
                    connection.close();
                }
                if (connection != null && ((ActiveMQConnection) connection).getBrokerInfo() != null) {
                    String connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                            + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                    LOG.info("Publisher-THREAD[: " + workerId + " : " + connectionURL + " ] was closed");
                }
            } catch (JMSException e) {
                LOG.error("Problem with terminating communication.", e);
                e.printStackTrace();
                // A failure while closing ends the whole JVM with status 1, not just this worker
                // thread.
                System.exit(1);
            }
        }
    }

    /**
     * Method, which sends message to exact topic
     */
    private void publish() throws JMSException {

        // Because i starts at zero, the debug line fires on the first message and then on every
        // 500th one. It reports i, which is one less than the number published so far; at i=500
        // there have been 501 sends.
        for (int i = 0; i < messagesNumber; i++) {

            Message message = messageFactory.createMessage(session);
            publisher.publish(message);
            Client.totalSent.incrementAndGet();
            sentMessages++;
            sleep();

            if (i % 500 == 0) {
                connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                        + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                LOG.debug("[" + workerId + ": " + connectionURL + " ]: sent " + (i) + " messages");
            }
        }
    }

    /**
     * Method, which sends message to exact topic by using transaction
     */
    private void publishTransacted() throws JMSException {

        while (sentMessages < messagesNumber) {

            int currentTransaction;
            // The last batch takes only what remains. For example, with messagesNumber 1200 and
            // transactionSize 500, the batches are 500, 500 and 200.
            if (messagesNumber - sentMessages < transactionSize) {
                currentTransaction = messagesNumber - sentMessages;
            } else {
                currentTransaction = transactionSize;
            }

            for (int j = 0; j < currentTransaction; j++) {
                Message message = messageFactory.createMessage(session);
                publisher.publish(message);
                sleep();
            }

            // The counters are raised only after commit succeeds, so a batch whose send or commit
            // throws is never added to totalSent.
            session.commit();
            Client.totalSent.addAndGet(currentTransaction);
            sentMessages += currentTransaction;

            // Progress is logged only when the running total lands exactly on a multiple of 500.
            // With transactionSize 300, the totals are 300, 600, 900, 1200 and 1500, so only 1500
            // is logged.
            if (sentMessages % 500 == 0) {
                connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                        + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                LOG.debug("[" + workerId + ": " + connectionURL + " ]: sent " + (sentMessages) + " messages");
            }
        }
    }
}
