/*
 * Karaf shell command mqclient:durable-subscribe starts subscriber threads with the DURABLE_TOPIC
 * worker type and reports the received total. The shell call returns null right after starting a
 * background thread. That thread sets the destination on Client, runs startConsuming, and logs the
 * total once that call ends.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "durable-subscribe", description = "Start receiving messeges in durable topic")
public class DurableTopicSubscribeCommand extends OsgiCommandSupport {

   /**
    * The only required argument; address and destination keep their field defaults when they are
    * left out.
    */
   @Argument(index = 0, name = "subscriberThreads", description = "Number of subscriber threads",
         required = true, multiValued = false)
   int sThreads = 0;

   @Argument(index = 1, name = "address", description = "address",
         required = false, multiValued = false)
   String address = "tcp://localhost:61616";

   @Argument(index = 2, name = "destination", description = "Destination",
         required = false, multiValued = false)
   String destination = "fabric.testQueue";

   @Override
   protected Object doExecute() throws Exception {
      System.out.println("Starting consuming:\n"
            + "consumer threads: " + sThreads + "\n"
            + "address: " + address + "\n"
            + "destination: " + destination);
      Thread command = new Thread(new Runnable() {
         @Override
         public void run() {
            // The setter is static, so the destination is a class-wide setting. It is applied
            // before startConsuming, which takes no destination itself.
            Client.setDestination(destination);
            try {
               // This uses the three-argument form, so no reconnect count is passed here. This
               // differs from the consume command.
               Client.startConsuming(sThreads, address, WorkerType.DURABLE_TOPIC);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // The total is reported even when startConsuming is interrupted, because the catch
            // only prints the stack trace and execution continues.
            log.info("*** Durable subscribe finished, " + Client.totalReceived.get() + " messages received.");
            System.out.println("Load finished, " + Client.totalReceived.get() + " messages received.");
         }
      });
      command.start();
      return null;
   }
}
