package org.jboss.fuse.qa.server.tools.fabric.client;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtils {
    static final Logger log = LoggerFactory.getLogger(ClientUtils.class);
    private long longestTimeout = 0;

    /**
     * Processes message and determines the time difference between message receive timestamp and JMS message timestamp.
     * The longest difference seen so far is remembered.
     *
     * @param message the message which is processed.
     * @throws JMSException in case the JMS message timestamp cannot be obtained.
     */
    public void processReceivedMessage(final Message message) throws JMSException {
        // The JMS timestamp is set on the sending side, so the gap includes any clock difference
        // between hosts. For example, sent at 1000 and received at 1250 gives 250 ms.
        long timestamp = message.getJMSTimestamp();
        long currentTime = System.currentTimeMillis();
        long timeout = currentTime - timestamp;

        if (timeout > 10000) {
            log.debug("Timeout between send and receive of message was larger than 10s. (Message timeout = {}ms)", timeout);
        }

        // The maximum starts at 0, so negative gaps are never recorded.
        if (timeout > longestTimeout) {
            longestTimeout = timeout;
        }

    }

    public long getLongestTimeout() {
        return longestTimeout;
    }

}
