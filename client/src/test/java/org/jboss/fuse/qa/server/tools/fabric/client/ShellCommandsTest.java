/*
 * Runs each mqclient command as a one-line console run through shell, which returns while the load
 * keeps running, then waits in loadsFinished for the "Load finished" summaries printed to the
 * captured output. The output is reset before each test, so loadsFinished(n) waits for the n-th
 * summary of this test alone, and get(i) picks summaries in the order printed. Positional
 * arguments carry the thread count, message count, broker URL or fabric group, and destination,
 * with batch sizes for the transactional commands.
 */
package org.jboss.fuse.qa.server.tools.fabric.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;

/**
 * The mqclient:* commands through Karaf's console and the registration resource.
 */
public class ShellCommandsTest extends BrokerTestSupport {

    /**
     * Subscribers are started and awaited on the broker before the publisher runs, so that the
     * published messages find them registered; awaitConsumers gives up after 300 waits of 100 ms
     * without failing the test.
     */
    private static List<String> subscribeThenPublish(String subscribe, String topic, int subscribers, String publish)
            throws Exception {
        shell(subscribe);
        awaitConsumers(new ActiveMQTopic(topic), subscribers);
        shell(publish);
        return loadsFinished(2);
    }

    @Test
    public void produceThenConsume() throws Exception {
        // Two producer threads send 30 messages to the queue in total.
        shell("mqclient:produce 2 30 " + url + " shellQueue");
        assertEquals("Load finished, 30 messages produced.", loadsFinished(1).get(0));
        // The pause makes each message at least a second old when consumed, which the
        // longestTimeout assertion below relies on.
        Thread.sleep(1000);
        shell("mqclient:consume 2 " + url + " shellQueue");
        assertEquals("Load finished, 30 messages received.", loadsFinished(2).get(1));
        // Every message waited at least a second in the queue.
        assertTrue(Client.longestTimeout.get() >= 1000);
    }

    @Test
    public void reconnectingProducerAndConsumerDeliverEveryMessage() throws Exception {
        shell("mqclient:produce 1 20 " + url + " reconnectQueue TEXT_MESSAGE 5");
        assertEquals("Load finished, 20 messages produced.", loadsFinished(1).get(0));
        shell("mqclient:consume 1 " + url + " reconnectQueue 4");
        assertEquals("Load finished, 20 messages received.", loadsFinished(2).get(1));
    }

    @Test
    public void transactionalProduceThenConsumeCommitsLastPartialBatch() throws Exception {
        // 25 messages in batches of 10 are committed as 10, 10 and 5; if the last partial batch
        // were not committed, only 20 messages would arrive.
        shell("mqclient:produce-transactional 1 25 10 " + url + " txQueue");
        assertEquals("Load finished, 25 messages produced.", loadsFinished(1).get(0));
        shell("mqclient:consume-transactional 1 10 " + url + " txQueue");
        assertEquals("Load finished, 25 messages received.", loadsFinished(2).get(1));
        // A dequeue count of 25 shows the consumer's last batch of 5 was committed too.
        assertEquals(25, dequeued(new ActiveMQQueue("txQueue")));
    }

    @Test
    public void everySubscriberGetsEveryPublishedMessage() throws Exception {
        // Each of the 2 subscribers gets all 20 messages, so the subscribe summary counts 2 × 20 =
        // 40.
        assertEquals(Arrays.asList("Load finished, 20 messages produced.", "Load finished, 40 messages received."),
                subscribeThenPublish("mqclient:subscribe 2 " + url + " shellTopic", "shellTopic", 2,
                        "mqclient:publish 1 20 " + url + " shellTopic"));
    }

    @Test
    public void transactionalSubscriberGetsTransactionalPublishedMessages() throws Exception {
        assertEquals(Arrays.asList("Load finished, 30 messages produced.", "Load finished, 30 messages received."),
                subscribeThenPublish("mqclient:tsubscribe 1 10 " + url + " txTopic", "txTopic", 1,
                        "mqclient:tpublish 1 30 10 " + url + " txTopic"));
        // Published to the topic, not to a queue of that name.
        assertEquals(0, broker.getDestination(new ActiveMQQueue("txTopic")).getDestinationStatistics()
                .getEnqueues().getCount());
    }

    @Test
    public void durableSubscriberLosesNothingAcrossSessionRestart() throws Exception {
        // Four publisher threads send 620 messages, and the single durable subscriber must report
        // all 620.
        assertEquals(Arrays.asList("Load finished, 620 messages produced.", "Load finished, 620 messages received."),
                subscribeThenPublish("mqclient:durable-subscribe 1 " + url + " durableTopic", "durableTopic", 1,
                        "mqclient:publish 4 620 " + url + " durableTopic"));
    }

    @Test
    public void produceAndConsumeWithDestinationPerThread() throws Exception {
        // The "true" argument gives each thread its own queue, named by suffixing the thread
        // index; 9 messages over 2 threads split as 5 and 4, with the remainder on the first
        // queue.
        shell("mqclient:pac 2 2 " + url + " 9 pacQueue 0 true");
        assertEquals("Load finished, 9 messages produced, 9 messages received.", loadsFinished(1).get(0));
        assertEquals(5, dequeued(new ActiveMQQueue("pacQueue0")));
        assertEquals(4, dequeued(new ActiveMQQueue("pacQueue1")));
        // The per-thread destination flag is static in Client, so it is cleared for later tests.
        Client.setDestinationPerClient(false);
    }

    @Test
    public void transactionalProduceAndConsumeThroughFabricGroup() throws Exception {
        // "g1" is given instead of a URL and resolves through the fabric.group.g1 property set in
        // BrokerTestSupport.
        shell("mqclient:tpac 1 1 g1 25 10 tpacQueue");
        assertEquals("Load finished, 25 messages produced, 25 messages received.", loadsFinished(1).get(0));
    }
}
