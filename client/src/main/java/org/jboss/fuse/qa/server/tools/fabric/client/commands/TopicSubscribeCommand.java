/*
 * Karaf shell command mqclient:subscribe starts topic subscriber threads and reports the received
 * total. doExecute returns null after starting a background thread. That thread sets the
 * destination on Client, runs startConsuming with the TOPIC worker type, and logs the count when
 * the call ends.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

@Command(scope = "mqclient", name = "subscribe", description = "Start receiving messeges in topic")
public class TopicSubscribeCommand extends OsgiCommandSupport {

   /**
    * This is the only required argument. Address and destination fall back to their defaults when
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
            // The destination is set through a static Client method before consuming starts, so it
            // is a class-wide value shared with any other command that sets it.
            Client.setDestination(destination);
            try {
               // The three-argument form is used, so no reconnect count applies here.
               Client.startConsuming(sThreads, address, WorkerType.TOPIC);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            // This line runs whether startConsuming returned normally or was interrupted.
            log.info("*** Subscribe finished, " + Client.totalReceived.get() + " messages received.");
            System.out.println("Load finished, " + Client.totalReceived.get() + " messages received.");
         }
      });
      command.start();
      return null;
   }
}
