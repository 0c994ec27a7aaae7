/*
 * Karaf shell command mqclient:pac runs producers and consumers together against one address and
 * reports both totals. Arguments fill the fields by position. doExecute prints the main settings,
 * starts a background thread, and returns null, so the shell does not wait for the load to finish.
 * In that thread, the destination and the per-thread-destination flag are set on Client first.
 * Then one startProducingConsuming call gets the thread counts, message count, address, DEFAULT
 * worker type and reconnect count. The sent and received totals are read from Client when that
 * call ends.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "pac", description = "Start producing and consuming messages")
public class ProduceAndConsumeCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "producerThreads", description = "Number of producer threads",
         required = true, multiValued = false)
   int pThreads = 0;

   @Argument(index = 1, name = "consumerThreads", description = "Number of consumer threads",
         required = true, multiValued = false)
   int cThreads = 0;

   @Argument(index = 2, name = "address", description = "Address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   /**
    * The default of 10000 applies only when fewer than four arguments are given, because the
    * arguments are positional.
    */
   @Argument(index = 3, name = "messages", description = "Number of messages",
         required = false, multiValued = false)
   int messages = 10000;

   @Argument(index = 4, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   @Argument(index = 5, name = "reconnect", description = "Client will reconnect after given number messages (0 = no reconnect)",
         required = false, multiValued = false)
   int reconnectCount = 0;

   @Argument(index = 6, name = "destination-per-thread", description = "Client will use separate destination for every thread if true ",
         required = false, multiValued = false)
   boolean destPerThread = false;

   @Override
   protected Object doExecute() throws Exception {
      // The startup printout leaves out the reconnect count and the per-thread flag, even though
      // both are passed on below.
      System.out.println("Starting broker load with:\n"
            + "producer threads: " + pThreads + "\n"
            + "consumer threads: " + cThreads + "\n"
            + "Used address: " + address + "\n"
            + "messages: " + messages + "\n"
            + "destination: " + destination);

      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            Client.setDestination(destination);
            // Both settings go through static Client setters before the start call, because
            // startProducingConsuming takes neither of them as a parameter.
            Client.setDestinationPerClient(destPerThread);
            try {
               Client.startProducingConsuming(pThreads, cThreads, messages, address, WorkerType.DEFAULT, reconnectCount);
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Both counters are read after the run ends or fails, so they show whatever Client had
            // counted up to that point.
            log.info("*** Produce/consume finished, " + Client.totalSent.get() + " messages "
                  + "produced, " + Client.totalReceived.get() + " messages received.");
            System.out.println("Load finished, " + Client.totalSent.get() + " messages produced, "
                  + "" + Client.totalReceived.get() + " messages received.");
         }
      });
      command.start();
      return null;
   }
}
