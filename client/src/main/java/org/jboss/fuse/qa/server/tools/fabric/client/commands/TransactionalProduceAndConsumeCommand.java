/*
 * Karaf shell command mqclient:tpac runs producers and consumers in transacted sessions against a
 * fabric broker group rather than a fixed address. doExecute prints the settings and returns null
 * after starting a background thread. That thread sets the destination and transaction size on
 * Client, then makes one startProducingConsuming call with the TRANSACTIONAL worker type. Both
 * totals are printed when that call ends or fails.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "tpac", description = "Start producing and consuming in transacted session messages")
public class TransactionalProduceAndConsumeCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "producerThreads", description = "Number of producer threads",
         required = true, multiValued = false)
   int pThreads = 0;

   @Argument(index = 1, name = "consumerThreads", description = "Number of consumer threads",
         required = true, multiValued = false)
   int cThreads = 0;

   /**
    * The value is a group name, not a URL. It is wrapped into a discovery URI before use. Left
    * out, it is the fabric.group property, the group that client.sh uses.
    */
   @Argument(index = 2, name = "adress", description = "groupName",
         required = false, multiValued = false)
   String group = System.getProperty("fabric.group");

   /**
    * Argument positions differ from pac: the group comes third and the message count fourth, as in
    * "tpac 2 2 default 5000 100".
    */
   @Argument(index = 3, name = "messages", description = "Number of messages",
         required = false, multiValued = false)
   int messages = 10000;

   /**
    * Defaults to 100, and it is set on Client rather than passed to the start call.
    */
   @Argument(index = 4, name = "transactionSize", description = "Number of messages in one transaction",
         required = false, multiValued = false)
   int transactionSize = 100;

   @Argument(index = 5, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   @Override
   protected Object doExecute() throws Exception {
      // The group is printed as given, before it is wrapped into a URI.
      System.out.println("Starting broker load with:\n"
            + "producer threads: " + pThreads + "\n"
            + "consumer threads: " + cThreads + "\n" + "broker group: "
            + group + "\n" + "messages: " + messages + "\n" + "destination: " + destination);

      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            // Both settings are applied through static Client methods before the start call, which
            // takes neither of them.
            Client.setDestination(destination);
            Client.setTransactionSize(transactionSize);
            try {
               Client.startProducingConsuming(pThreads, cThreads, messages,
                     "discovery:(fabric://" + group + ")", WorkerType.TRANSACTIONAL);
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Sent and received totals are both read after the call ends, so each reflects what
            // Client had counted by then.
            log.info("*** Transactional produce/consume finished, " + Client.totalSent.get() + " messages "
                  + "produced, " + Client.totalReceived.get() + " messages received.");
            System.out.println("Load finished, " + Client.totalSent.get() + " messages produced, "
                  + "" + Client.totalReceived.get() + " messages received.");
         }
      });
      command.start();
      return null;
   }
}
