package org.jboss.fuse.qa.server.tools.fabric.client;

import javax.xml.ws.Endpoint;

import org.apache.karaf.shell.console.Main;
import org.jboss.fuse.qa.server.tools.fabric.client.ws.MessageClient;

/**
 * Starts the mqclient shell commands in Karaf's console and publishes the {@link MessageClient}
 * web service beside them, so the service reports the loads the commands start.
 */
public class ClientShell {

    public static void main(String[] args) throws Exception {
        String address = System.getProperty("ws.address", "http://localhost:9000/MessageClient");
        Endpoint endpoint = Endpoint.publish(address, new MessageClient());
        try {
            // No arguments give the interactive console, arguments run that one command line.
            new Main().run(args);
        } catch (InterruptedException e) {
            // Karaf's console interrupts this thread when it closes, so this is a normal exit.
        } finally {
            endpoint.stop();
        }
    }
}
