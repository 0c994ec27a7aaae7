package org.jboss.fuse.qa.server.tools.fabric.client;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.karaf.shell.console.Main;
import org.jboss.fuse.qa.server.tools.fabric.client.workers.AbstractWorker;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Embedded broker on a free localhost port, the fabric group "g1" pointing at it, short consumer
 * waits, and the standard output that the shell commands print their results to.
 */
public abstract class BrokerTestSupport {
    protected static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    protected static BrokerService broker;
    protected static String url;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // The workers read the broker's info as soon as they connect, so it is sent before
        // anything else rather than by a later dispatch.
        broker.addConnector("tcp://localhost:0").setDisableAsyncDispatch(true);
        broker.start();
        broker.waitUntilStarted();
        url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        System.setProperty("fabric.group.g1", url);
        AbstractWorker.setReceiveTimeout(500);
        System.setOut(new PrintStream(OUT, true));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    @Before
    public void clearOutput() {
        OUT.reset();
    }

    /**
     * Runs one command line as shell.sh does. The command returns at once and its load runs on.
     * The console leaves its own stream in System.out, so ours is put back for the next run.
     */
    protected static void shell(String line) throws Exception {
        PrintStream out = System.out;
        new Main().run(new String[]{line});
        System.setOut(out);
    }

    /**
     * Waits until the given number of "Load finished" lines have been printed since the test began.
     */
    protected static List<String> loadsFinished(int count) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            List<String> lines = new ArrayList<>();
            for (String line : OUT.toString().split("\n")) {
                if (line.startsWith("Load finished")) {
                    lines.add(line.trim());
                }
            }
            if (lines.size() >= count) {
                return lines;
            }
            Thread.sleep(100);
        }
        fail("Loads did not finish:\n" + OUT);
        return null;
    }

    protected static void awaitConsumers(ActiveMQDestination destination, int count) throws Exception {
        for (int i = 0; i < 300 && (broker.getDestination(destination).getConsumers().size() < count); i++) {
            Thread.sleep(100);
        }
    }

    protected static long dequeued(ActiveMQDestination destination) throws Exception {
        return broker.getDestination(destination).getDestinationStatistics().getDequeues().getCount();
    }
}
