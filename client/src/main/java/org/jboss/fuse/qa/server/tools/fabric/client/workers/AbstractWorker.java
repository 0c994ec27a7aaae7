/*
 * Holds the connection settings and tuning values shared by the consumer and durable subscriber
 * workers, which read them in run(). A positive transactionSize makes a subclass use a transacted
 * session. RECEIVE_TIMEOUT is static, so it is common to every worker.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.workers;

import org.jboss.fuse.qa.server.tools.fabric.client.ClientUtils;
import org.jboss.fuse.qa.server.tools.fabric.client.MessageFactory;
import org.jboss.fuse.qa.server.tools.fabric.client.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorker implements Runnable {
    // Logger
    static final Logger LOG = LoggerFactory.getLogger(AbstractWorker.class);

    protected String url;
    protected String workerId;
    protected String destinationName = "Fabric.testQueue";
    /**
     * Zero, the default, means non-transacted; a positive value is the number of messages per
     * commit.
     */
    protected int transactionSize = 0;
    // should worker disconnect and connect again after receiving defined number of messages > 0
    protected int reconnect = 0;
    protected int sleepPeriod = 0;
    protected MessageFactory messageFactory = new MessageFactory(MessageType.TEXT_MESSAGE);
    protected ClientUtils utils = new ClientUtils();

    public AbstractWorker(String id, String url, String destination) {
        this.url = url;
        this.workerId = id;
        this.destinationName = destination;
    }

    public int getTransactionSize() {
        return transactionSize;
    }

    public void setTransactionSize(int transactionSize) {
        this.transactionSize = transactionSize;
    }

    /**
     * Does nothing when sleepPeriod is zero or negative. An interrupt is logged and swallowed, and
     * since Thread.sleep clears the interrupt flag when it throws, the caller cannot see it.
     */
    protected void sleep() {
        if (sleepPeriod > 0) {
            try {
                Thread.sleep(sleepPeriod);
            } catch (InterruptedException e) {
                LOG.error("Problem with thread sleep");
            }
        }
    }

    public void setSleepPeriod(int sleepPeriod) {
        this.sleepPeriod = sleepPeriod;
    }

    public int getSleepPeriod() {
        return sleepPeriod;
    }

    public MessageFactory getMessageFactory() {
        return messageFactory;
    }

    public ClientUtils getUtils() {
        return utils;
    }

    public int getReconnect() {
        return reconnect;
    }

    public void setReconnect(int reconnect) {
        this.reconnect = reconnect;
    }

    /**
     * Milliseconds each receive call waits. Being static, a change through setReceiveTimeout
     * applies to all workers, including ones already receiving, from their next receive call.
     */
    protected static int RECEIVE_TIMEOUT = 30000;

    public static void setReceiveTimeout(int timeout) {
        RECEIVE_TIMEOUT = timeout;
    }
}
