/*
 * Defines the mqclient:tsubscribe shell command, which sets the destination and transaction size
 * on the shared Client state and starts transactional consumers on a background thread, then
 * returns at once. The thread reports the total from Client.totalReceived when consuming ends.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

/**
 * Karaf shell command used for Transactional subscribe
 */
@Command(scope = "mqclient", name = "tsubscribe", description = "Start receiving messeges in topic")
public class TransactionalSubscribeCommand extends OsgiCommandSupport {


    /**
     * Positional like the publish command: "tsubscribe 2 10" gives 2 subscriber threads committing
     * every 10 messages against the default address and destination.
     */
    @Argument(index = 0, name = "subscriberThreads", description = "Number of subscriber threads", required = true, multiValued = false)
    int sThreads = 0;
    @Argument(index = 1, name = "transactionSize", description = "Number of messages in transaction", required = false, multiValued = false)
    int transactionSize = 100;
    @Argument(index = 2, name = "address", description = "address", required = false, multiValued = false)
    String address = "tcp://localhost:61616";
    @Argument(index = 3, name = "destination", description = "Destination", required = false, multiValued = false)
    String destination = "fabric.testQueue";

    @Override
    protected Object doExecute() throws Exception {
        System.out.println("Started consuming:\n" + "consumer threads: " + sThreads + "\n" +
                "address: " + address + "\n" + "destination: " + destination);

        Thread command = new Thread(new Runnable() {
            @Override
            public void run() {
                // startConsuming is given no destination or transaction size, so both are set on
                // Client before it is called.
                Client.setDestination(destination);
                Client.setTransactionSize(transactionSize);

                try {
                    Client.startConsuming(sThreads, address, WorkerType.TRANSACTIONAL_TOPIC);
                } catch (InterruptedException e) {
                    // After an interrupt the trace is printed and the total received so far is
                    // still logged.
                    e.printStackTrace();
                }

                log.info("*** Transactional subscribe finished, " + Client.totalReceived.get() + " messages received.");
                System.out.println("Load finished, " + Client.totalReceived.get() + " messages received.");
            }
        });
        // doExecute returns null right after starting the thread, so the shell does not wait for
        // consuming to end.
        command.start();

        return null;
    }
}
