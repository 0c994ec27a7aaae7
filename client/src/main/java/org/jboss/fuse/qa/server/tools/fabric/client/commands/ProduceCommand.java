/*
 * Karaf shell command mqclient:produce sends a given number of messages from producer threads and
 * reports the sent total. The message type argument is a name that is turned into a MessageType
 * inside the background thread. The thread applies it to Client with the destination before
 * startProducing runs with the DEFAULT worker type and reconnect count. doExecute returns null
 * right after starting that thread, so the prompt comes back while messages are still being sent.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.MessageType;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "produce", description = "Start producing messages")
public class ProduceCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "producerThreads", description = "Number of producer threads",
         required = true, multiValued = false)
   int pThreads = 0;

   /**
    * The messages argument comes before address here, which is a different position from the pac
    * command, where address comes first.
    */
   @Argument(index = 1, name = "messages", description = "Number of messages",
         required = false, multiValued = false)
   int messages = 10000;

   @Argument(index = 2, name = "address", description = "address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   @Argument(index = 3, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   /**
    * The help text lists the accepted names. The raw string is stored as given and converted only
    * later by Client.parseMessageType.
    */
   @Argument(index = 4, name = "messageType", description = "message type which will be generated", required = false,
         multiValued = false,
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

   @Argument(index = 5, name = "reconnect", description = "Producer will reconnect after given number messages (0 = no reconnect)",
         required = false, multiValued = false)
   int reconnectCount = 0;

   @Override
   protected Object doExecute() throws Exception {
      System.out.println("Starting broker load with:\n"
            + "producer threads: " + pThreads + "\n"
            + "address: " + address + "\n"
            + "messages: " + messages + "\n"
            + "destination: " + destination);

      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            // Parsing happens inside the new thread and outside the try block. If it throws, the
            // exception ends that thread after doExecute has already returned, and it does not
            // reach the shell.
            MessageType mType = Client.parseMessageType(messageType);
            // The message type and destination are applied before the start call because
            // startProducing receives neither of them.
            Client.setMessageType(mType);
            Client.setDestination(destination);
            try {
               // The message count comes before the thread count in this call. This is the reverse
               // of the command's argument order, so a swap here would silently change the load.
               Client.startProducing(messages, pThreads, address, WorkerType.DEFAULT, reconnectCount);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // The sent total is read after startProducing returns or is interrupted.
            log.info("*** Produce finished, " + Client.totalSent.get() + " messages produced.");
            System.out.println("Load finished, " + Client.totalSent.get() + " messages produced.");
         }
      });
      command.start();
      return null;
   }
}
