/*
 * Publishes as a JAX-WS web service the message counters and running flags kept in static fields
 * of Client, so a remote caller can poll a run's progress. Each method reads the shared value at
 * call time and never writes or caches it.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.ws;

import javax.jws.WebService;

import org.jboss.fuse.qa.server.tools.fabric.client.Client;

/**
 * endpointInterface makes MessageClientInterface the published contract, so only its methods
 * become service operations.
 */
@WebService(endpointInterface = "org.jboss.fuse.qa.server.tools.fabric.client.ws.MessageClientInterface")
public class MessageClient implements MessageClientInterface {
   @Override
   public int getTotalReceivedMessages() {
      return Client.totalReceived.get();
   }

   @Override
   public int getTotalSentMessages() {
      return Client.totalSent.get();
   }

   @Override
   public int getPlannedSentMessages() {
      return Client.plannedToSent.get();
   }

   @Override
   public long getLongestReceiveTimeout() {
      return Client.longestTimeout.get();
   }

   @Override
   public boolean isFinished() {
      return !Client.IS_RUNNING;
   }

   @Override
   public boolean isConsumerFinished() {
      return !Client.CONSUMER_IS_RUNNING;
   }

   @Override
   public boolean isProducerFinished() {
      return !Client.PRODUCER_IS_RUNNING;
   }

   @Override
   public String getInfo() {
      String output = "";
      output += "Client is";
      // Each flag adds " not" only when false, giving for example "Client is running. Consumer is
      // not running. Producer is running. | Total received messages: 5| Total sent messages 3/10".
      output += Client.IS_RUNNING ? "" : " not";
      output += " running.";
      output += " Consumer is";
      output += Client.CONSUMER_IS_RUNNING ? "" : " not";
      output += " running. Producer is";
      output += Client.PRODUCER_IS_RUNNING ? "" : " not";
      output += " running.";
      output += " | Total received messages: " + Client.totalReceived.get() + "| " +
            "Total sent messages " + Client.totalSent.get() + "/" + Client.plannedToSent.get();

      return output;
   }
}
