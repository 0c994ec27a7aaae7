package org.jboss.fuse.qa.server.tools.fabric.client.workers;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Thread, which sends defined number of messages to defined queue
 */
public class ProducerWorker extends AbstractWorker {

    static final Logger LOG = LoggerFactory.getLogger(ProducerWorker.class);

    /**
     * Variable defining , how many message will be sent to the defined queue by the instance of ProducerWorker
     */
    protected int messagesNumber;

    int sentMessages = 0;

    private ConnectionFactory connectionFactory;

    private String connectionURL;

    private Connection connection;

    private Session session;

    private Destination destination;

    private MessageProducer producer;

    /**
     * Constructor, which fill all class variables with values
     *
     * @param id              - id of the thread
     * @param url             - url of the broker based on the broker type
     * @param messagesNumber  - variable defining , how many message will be sent to the defined queue by
     *                        the instance of ProducerWorker
     * @param destination     - the name of a destination to which the message will be sent for processing
     */
    public ProducerWorker(String id, String url, int messagesNumber,
                          String destination) {
        super(id, url, destination);
        this.messagesNumber = messagesNumber;
    }

    /**
     * Method, which defines, how messages will be sent and sends them
     */
    @Override
    public void run() {

        // Create a ConnectionFactory
        connectionFactory = new ActiveMQConnectionFactory("admin", "admin", url);

        // transaction operations on session
        boolean transacted = transactionSize > 0;

        try {

            connect(transacted);

            if (transacted) {
                sendMessagesTransacted();
            } else {
                sendMessages();
            }
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.info("Producer-THREAD[: " + workerId + " : " + connectionURL + " ] sent " + messagesNumber + "messages");

        } catch (JMSException e) {
            LOG.error("Producer-THREAD[: " + workerId + "] problem with establishing connection", e);
            e.printStackTrace();
        } finally {
            try {
                disconnect();
                if (connection != null && ((ActiveMQConnection) connection).getBrokerInfo() != null) {
                    String connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                        + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
                    LOG.info("Producer-THREAD[: " + workerId + " : " + connectionURL + " ] was closed");
                }
            } catch (JMSException e) {
                LOG.error("Problem with terminating communication.", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Method, which sends message to exact queue
     */
    @SuppressWarnings("ConstantConditions")
    private void sendMessages() throws JMSException {

        for (int i = 0; i < messagesNumber; i++) {

            Message message = null;
            try {
                message = messageFactory.createMessage(session);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw e;
            }

            producer.send(message);
            Client.totalSent.incrementAndGet();
            sentMessages++;

            if (reconnect > 0 && sentMessages % reconnect == 0) {
                LOG.debug("Sent {} messages. Reconnecting.", sentMessages);
                disconnect();
                connect(false);
            }

            sleep();
            log(i);
        }
    }

    /**
     * Method, which sends message to exact queue by using transaction
     */
    private void sendMessagesTransacted() throws JMSException {

        while (sentMessages < messagesNumber) {

            int currentTransaction;
            if (messagesNumber - sentMessages < transactionSize) {
                currentTransaction = messagesNumber - sentMessages;
            } else {
                currentTransaction = transactionSize;
            }

            for (int j = 0; j < currentTransaction; j++) {
                Message message = messageFactory.createMessage(session);
                producer.send(message);
                sleep();
            }

            session.commit();
            Client.totalSent.addAndGet(currentTransaction);
            sentMessages += currentTransaction;

            log(sentMessages);
        }
    }

    private void disconnect() throws JMSException {
        if (producer != null) {
            producer.close();
        }
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.close();
        }
    }

    private void connect(boolean transacted) throws JMSException {
        connection = connectionFactory.createConnection();
        connection.start();
        session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
        destination = new ActiveMQQueue(destinationName);
        connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
            + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
        producer = session.createProducer(destination);

        LOG.info("Producer-THREAD[ {}:{} ] has been started with: [messagesNumber={}, transactionSize={}]",
            workerId, connectionURL, messagesNumber, transactionSize);
    }

    private void log(int messageNumber) {
        if (messageNumber % 500 == 0) {
            connectionURL = ((ActiveMQConnection) connection).getBrokerInfo().getBrokerURL() + " || "
                + ((ActiveMQConnection) connection).getBrokerInfo().getConnectionId();
            LOG.debug("[" + workerId + ": " + connectionURL + " ]: sent " + (messageNumber) + " messages");
        }
    }
}
