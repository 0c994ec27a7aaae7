/*
 * Declares the web service contract for polling message counts and finished states, which
 * MessageClient answers from Client's shared fields.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.ws;

import javax.jws.WebService;

@WebService
public interface MessageClientInterface {
   int getTotalReceivedMessages();

   int getTotalSentMessages();

   int getPlannedSentMessages();

   long getLongestReceiveTimeout();

   boolean isFinished();

   boolean isProducerFinished();

   boolean isConsumerFinished();

   String getInfo();
}
