/*
 * Karaf shell command mqclient:consume-transactional starts consumer threads with the
 * TRANSACTIONAL worker type and reports the received total. The transaction size argument is not a
 * parameter of the start call. It is set on Client together with the destination before
 * startConsuming runs. doExecute starts that work on a background thread and returns null at once.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "consume-transactional", description = "Start consuming messages in transactions")
public class TransactionalConsumeCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "consumerThreads", description = "Number of consumer threads",
         required = true, multiValued = false)
   int cThreads = 0;

   /**
    * Defaults to 100. To change it, only the thread count has to come before it, as in
    * "consume-transactional 4 50".
    */
   @Argument(index = 1, name = "transactionSize", description = "Number of messages in one transaction",
         required = false, multiValued = false)
   int transactionSize = 100;

   @Argument(index = 2, name = "address", description = "address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   @Argument(index = 3, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   @Override
   protected Object doExecute() throws Exception {
      // The printout leaves out the transaction size, even though it is applied below.
      System.out.println("Starting consuming:\n"
            + "consumer threads: " + cThreads + "\n"
            + "address: " + address + "\n"
            + "destination: " + destination);
      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            Client.setDestination(destination);
            // This must be called before startConsuming because the start call has no transaction
            // size parameter.
            Client.setTransactionSize(transactionSize);
            try {
               // No reconnect count is passed, so the three-argument form is used with the
               // TRANSACTIONAL type.
               Client.startConsuming(cThreads, address, WorkerType.TRANSACTIONAL);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // The total is read after the call returns or is interrupted.
            log.info("*** Transactional consume finished, " + Client.totalReceived.get() + " messages received.");
            System.out.println("Load finished, " + Client.totalReceived.get() + " messages received.");
         }
      });
      command.start();
      return null;
   }
}
