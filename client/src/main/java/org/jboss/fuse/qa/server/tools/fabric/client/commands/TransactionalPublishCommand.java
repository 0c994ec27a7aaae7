/*
 * Defines the mqclient:tpublish shell command, which prints its settings, configures the shared
 * Client state, and starts transactional topic producers on a background thread. The shared state
 * covers message type, destination and transaction size. The command returns as soon as that
 * thread starts, so the shell prompt comes back while messages are still being sent. The final
 * count is printed later by the thread.
 */
package org.jboss.fuse.qa.server.tools.fabric.client.commands;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.jboss.fuse.qa.server.tools.fabric.client.Client;
import org.jboss.fuse.qa.server.tools.fabric.client.MessageType;
import org.jboss.fuse.qa.server.tools.fabric.client.WorkerType;

/**
 * Karaf shell command used for Transactional publish
 */
@Command(scope = "mqclient", name = "tpublish", description = "Start publishing messages into topic")
public class TransactionalPublishCommand extends OsgiCommandSupport {

    /**
     * Arguments are positional by index; for example "tpublish 4 1000 50" gives 4 threads, 1000
     * messages and 50 messages per transaction, and leaves address, destination and type at their
     * defaults.
     */
    @Argument(index = 0, name = "publisherThreads", description = "Number of publisher threads", required = true, multiValued = false)
    int pThreads = 0;
    @Argument(index = 1, name = "messages", description = "Number of messages", required = false, multiValued = false)
    int messages = 10000;
    @Argument(index = 2, name = "transactionSize", description = "Number of messages in transaction", required = false, multiValued = false)
    int transactionSize = 100;
    @Argument(index = 3, name = "address", description = "address", required = false, multiValued = false)
    String address = "tcp://localhost:61616";
    @Argument(index = 4, name = "destination", description = "Destination", required = false, multiValued = false)
    String destination = "fabric.testQueue";
    /**
     * The string is turned into a MessageType by Client.parseMessageType only when the background
     * thread runs, not when the command line is parsed.
     */
    @Argument(index = 5, name = "messageType", description = "message type which will be generated",
            required = false, multiValued = false, valueToShowInHelp = " Possible values: " +
            "TEXT_MESSAGE, TEXT_MESSAGE_LONG, BYTES_MESSAGE, BYTES_MESSAGE_LONG," +
            " MAP_MESSAGE, MAP_MESSAGE_LONG, OBJECT_MESSAGE, OBJECT_MESSAGE_LONG, STREAM_MESSAGE, STREAM_MESSAGE_LONG")
    String messageType = "TEXT_MESSAGE";

    @Override
    protected Object doExecute() throws Exception {
        System.out.println("Starting broker load:\n" +
                "producer threads: " + pThreads + "\n" + "transaction size: " +
                transactionSize + "\n" + "address: " + address + "\n" + "messages: " +
                messages + "\n" + "destination: " + destination);

        // Running the load on its own thread keeps doExecute from blocking the shell until every
        // message is sent.
        Thread command = new Thread(new Runnable() {
            @Override
            public void run() {
                MessageType mType = Client.parseMessageType(messageType);

                // startProducing is not given the message type, destination or transaction size as
                // parameters, so these are set on Client first, before it is called.
                Client.setMessageType(mType);
                Client.setDestination(destination);
                Client.setTransactionSize(transactionSize);

                try {
                    Client.startProducing(messages, pThreads, address, WorkerType.TRANSACTIONAL_TOPIC);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the totals below are still reported.
                    e.printStackTrace();
                }
                // The count is read after startProducing returns and goes both to the inherited
                // command logger and to the console.
                log.info("*** Transactional publish finished, " + Client.totalSent.get() + " messages produced.");
                System.out.println("Load finished, " + Client.totalSent.get() + " messages produced.");

            }
        });
        command.start();

        return null;
    }
}
