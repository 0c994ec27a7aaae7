/*
 * Karaf shell command mqclient:consume starts a load of consumers against a broker address and
 * reports how many messages arrived. doExecute prints the chosen settings, hands the work to a new
 * thread, and returns null at once, so the shell prompt comes back while consuming continues. The
 * thread first sets the destination on Client, then starts the consumers with the DEFAULT worker
 * type, and finally prints the received total that it reads from Client.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "consume", description = "Start producing and consuming messages")
public class ConsumeCommand extends OsgiCommandSupport {

   @Argument(index = 0, name = "consumerThreads", description = "Number of consumer threads",
         required = true, multiValued = false)
   int cThreads = 0;

   @Argument(index = 1, name = "address", description = "address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   @Argument(index = 2, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   @Argument(index = 3, name = "reconnect", description = "Consumer will reconnect after given number messages (0 = no reconnect)",
         required = false, multiValued = false)
   int reconnectCount = 0;

   @Override
   protected Object doExecute() throws Exception {
      System.out.println("Starting consuming:\n"
            + "consumer threads: " + cThreads + "\n"
            + "address: " + address + "\n"
            + "destination: " + destination);
      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            // The destination goes to Client through a static setter because startConsuming takes
            // no destination argument, so it has to be set before the start call.
            Client.setDestination(destination);
            try {
               Client.startConsuming(cThreads, address, WorkerType.DEFAULT, reconnectCount);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // The total is read only after startConsuming returns or throws InterruptedException,
            // so it is logged for an interrupted run as well.
            log.info("*** Consume finished, " + Client.totalReceived.get() + " messages received.");
            System.out.println("Load finished, " + Client.totalReceived.get() + " messages received.");
         }
      });
      command.start();
      return null;
   }
}
