/*
 * Karaf shell command mqclient:produce-transactional sends messages from producer threads with the
 * TRANSACTIONAL worker type and reports the sent total. doExecute prints the settings, including
 * the transaction size, and returns null after starting a background thread. In that thread the
 * message type name is converted, and then it, the destination and the transaction size are set on
 * Client. Only after that does startProducing run with the message count, thread count and
 * address.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.MessageType;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "produce-transactional", description = "Start producing messages")
public class TransactionalProduceCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "producerThreads", description = "Number of producer threads",
         required = true, multiValued = false)
   int pThreads = 0;

   @Argument(index = 1, name = "messages", description = "Number of messages",
         required = false, multiValued = false)
   int messages = 10000;

   @Argument(index = 2, name = "transactionSize", description = "Number of messages in one transaction",
         required = false, multiValued = false)
   int transactionSize = 100;

   @Argument(index = 3, name = "address", description = "address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   @Argument(index = 4, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   /**
    * This is kept as a raw name and converted by Client.parseMessageType in the background thread.
    * The help text lists the accepted names.
    */
   @Argument(index = 5, name = "messageType", description = "message type which will be generated",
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
      // Unlike the other produce commands, this printout shows the transaction size.
      System.out.println("Starting broker load with:\n"
            + "producer threads: " + pThreads + "\n"
            + "transaction size: " + transactionSize + "\n"
            + "address: " + address + "\n"
            + "messages: " + messages + "\n"
            + "destination: " + destination);

      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            // The conversion runs outside the try block. An exception from it ends the background
            // thread and is not reported to the shell, which has already returned.
            MessageType mType = Client.parseMessageType(messageType);
            Client.setMessageType(mType);
            Client.setDestination(destination);
            // All three settings must be in place before startProducing because none of them is
            // one of its parameters.
            Client.setTransactionSize(transactionSize);
            try {
               // The message count comes before the thread count, the reverse of the argument
               // order. No reconnect count is passed with the TRANSACTIONAL type.
               Client.startProducing(messages, pThreads, address, WorkerType.TRANSACTIONAL);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // The total is read after startProducing returns or is interrupted, so it is reported
            // in both cases.
            log.info("*** Transactional produce finished, " + Client.totalSent.get() + " messages produced.");
            System.out.println("Load finished, " + Client.totalSent.get() + " messages produced.");
         }
      });
      command.start();
      return null;
   }
}
