/*
 * Karaf shell command mqclient:publish sends messages to a topic from publisher threads and
 * reports the sent total. doExecute prints the settings and returns null after starting a
 * background thread. That thread converts the message type name, sets it and the destination on
 * Client, then calls startProducing with the TOPIC worker type. No reconnect argument exists here,
 * so the four-argument startProducing form is used.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.MessageType;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "publish", description = "Start publishing messages into topic")
public class TopicPublishCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "publisherThreads", description = "Number of publisher threads",
         required = true, multiValued = false)
   int pThreads = 0;

   @Argument(index = 1, name = "messages", description = "Number of messages",
         required = false, multiValued = false)
   int messages = 10000;

   @Argument(index = 2, name = "address", description = "address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   /**
    * The default name is the same one the queue commands use. Only the TOPIC worker type passed
    * below differs.
    */
   @Argument(index = 3, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   /**
    * The name is kept as a string here and converted by Client.parseMessageType in the background
    * thread.
    */
   @Argument(index = 4, name = "messageType", description = "message type which will be generated",
         required = false, multiValued = false,
         valueToShowInHelp = " Possible values: " +
               "TEXT_MESSAGE, " +
               "TEXT_MESSAGE_LONG, " +
               "BYTES_MESSAGE, " +
               "BYTES_MESSAGE_LONG, " +
               "MAP_MESSAGE, " +
               "MAP_MESSAGE_LONG, " +
               "OBJECT_MESSAGE, " +
               "OBJECT_MESSAGE_LONG, " +
               "STREAM_MESSAGE, " +
               "STREAM_MESSAGE_LONG"
   )
   String messageType = "TEXT_MESSAGE";

   @Override
   protected Object doExecute() throws Exception {
      // The printout says "producer threads" for the publisher count.
      System.out.println("Starting broker load with:\n"
            + "producer threads: " + pThreads + "\n"
            + "address: " + address + "\n"
            + "messages: " + messages + "\n"
            + "destination: " + destination);

      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            // If this conversion throws, it does so outside the try block, on the background
            // thread, after the shell command has already returned.
            MessageType mType = Client.parseMessageType(messageType);
            // Both settings are applied before the start call because they are not parameters of
            // startProducing.
            Client.setMessageType(mType);
            Client.setDestination(destination);
            try {
               // Messages are passed first and thread count second, the reverse of the order in
               // which they are entered on the command line.
               Client.startProducing(messages, pThreads, address, WorkerType.TOPIC);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // The total is reported even after an InterruptedException, because the catch only
            // prints the trace.
            log.info("*** Publish finished, " + Client.totalSent.get() + " messages produced.");
            System.out.println("Load finished, " + Client.totalSent.get() + " messages produced.");
         }
      });
      command.start();
      return null;
   }
}
