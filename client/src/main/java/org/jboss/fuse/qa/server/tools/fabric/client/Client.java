package org.jboss.fuse.qa.server.tools.fabric.client;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

import org.jboss.fuse.qa.server.tools.fabric.client.workers.AbstractWorker;
import org.jboss.fuse.qa.server.tools.fabric.client.workers.ConsumerWorker;
import org.jboss.fuse.qa.server.tools.fabric.client.workers.DurableSubscriberWorker;
import org.jboss.fuse.qa.server.tools.fabric.client.workers.ProducerWorker;
import org.jboss.fuse.qa.server.tools.fabric.client.workers.PublisherWorker;
import org.jboss.fuse.qa.server.tools.fabric.client.workers.SubscriberWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for use on JMS server Fabric admin
 */
public class Client {
    private static final Logger LOG = LoggerFactory.getLogger(Client.class);
    /**
     * Read once when the class loads. setDestination replaces DESTINATION afterwards, and
     * FABRIC_GROUP builds the discovery URL used by main.
     */
    private static String FABRIC_GROUP = System.getProperty("fabric.group");
    private static String CLIENT_URL = System.getProperty("fabric.url");
    private static String DESTINATION = System.getProperty("fabric.destination");

    public static boolean IS_RUNNING = false;
    public static boolean PRODUCER_IS_RUNNING = false;
    public static boolean CONSUMER_IS_RUNNING = false;

    public static AtomicInteger totalSent = new AtomicInteger(0);
    public static AtomicInteger plannedToSent = new AtomicInteger(0);
    public static AtomicInteger totalReceived = new AtomicInteger(0);
    /**
     * Used only by transactional workers. It is read when each worker is created, so a change
     * affects later workers only.
     */
    private static AtomicInteger transactionSize = new AtomicInteger(100);
    /**
     * When true, producer k and consumer k in startProducingConsuming share DESTINATION with
     * suffix k. For example "q" gives "q0", "q1".
     */
    public static boolean destinationPerClient = false;

    /**
     * Largest send-to-receive gap in milliseconds over the consumer workers of the last consuming
     * run. Each run resets it to 0 first.
     */
    public static AtomicLong longestTimeout = new AtomicLong(0);
    /**
     * Only used to build worker ids such as "Producer-<karaf.home>:1".
     */
    private static String containerName = System.getProperty("karaf.home");

    public static boolean useTopics = false;

    /**
     * Type of messages that will be sent by producers. Consumers will receive this type of messages.
     */
    private static MessageType messageType = MessageType.TEXT_MESSAGE;

    /**
     * Producing with default worker {@link ProducerWorker}.
     *
     * @param messages total number of messages to send.
     * @param threads  total number of threads (producers)
     * @param url      the url of the container to sent messages.
     * @throws InterruptedException in case producers or consumers were interrupted.
     */
    public static void startProducing(int messages, int threads, String url, WorkerType workerType) throws InterruptedException {
        // Zero disables reconnecting.
        startProducing(messages, threads, url, workerType, 0);
    }

    /**
     * Producing with default worker {@link ProducerWorker}.
     *
     * @param messages total number of messages to send.
     * @param threads  total number of threads (producers)
     * @param url      the url of the container to sent messages.
     * @param reconnect time between worker will disconnect and connect again, 0 no reconnecting.
     * @throws InterruptedException in case producers or consumers were interrupted.
     */
    public static void startProducing(int messages, int threads, String url, WorkerType workerType, int reconnect) throws InterruptedException {
        // Counters are reset and flags are set before any thread starts, so every worker runs
        // against fresh counts and IS_RUNNING true.
        totalSent.set(0);
        plannedToSent.set(messages);
        PRODUCER_IS_RUNNING = true;
        IS_RUNNING = true;
        Thread[] producers = new Thread[threads];

        LOG.info("-----------------------------------------------------------------------");
        LOG.info("MULTITHREAD PRODUCER IS STARTING :");
        LOG.info("creating " + threads + " producers" + " with " + messages + " messages total. ");
        LOG.info("-----------------------------------------------------------------------");

        for (int i = 0; i < threads; i++) {
            // Even split with the remainder on the first thread: 10 messages over 3 threads gives
            // 4, 3, 3. With fewer messages than threads the extra threads get 0. With zero threads
            // the loop never runs, so no division happens.
            int messagesPerThread = (messages / threads);
            if (i == 0) {
                messagesPerThread = messagesPerThread + (messages % threads);
            }
            // Worker ids count from 1.
            String workerId = "Producer-" + containerName + ":" + (i + 1);
            Runnable w = getProducerWorker(workerType, workerId, url, messagesPerThread, DESTINATION, reconnect);
            producers[i] = new Thread(w);
            producers[i].start();
        }
        int liveProducers = 0;
        for (int i = 0; i < threads; i++) {
            if (producers[i] != null) {
                liveProducers++;
            } else {
                LOG.error("couldn't create Producer" + i + " Thread");
            }
        }
        //waiting for producers
        for (Thread t : producers) {
            // Blocks until every producer has sent its share. The flags below turn false only
            // after that.
            t.join();
        }

        PRODUCER_IS_RUNNING = false;
        IS_RUNNING = false;
    }

    /**
     * Starts consumers and subscribers regarding to the given {@link WorkerType}.
     *
     * @param threads    total number of threads (consumers).
     * @param url        the url of the container to receive messages.
     * @param workerType the Type of consumers/subscribers (it can be for example default consumer or durable subscriber).
     * @return return total number of received messages.
     * @throws InterruptedException in case consumer/subscriber was interrupted.
     */
    public static int startConsuming(int threads, String url, WorkerType workerType) throws InterruptedException {
        return startConsuming(threads, url, workerType, 0);
    }

    /**
     * Starts consumers and subscribers regarding to the given {@link WorkerType}.
     *
     * @param threads    total number of threads (consumers).
     * @param url        the url of the container to receive messages.
     * @param workerType the Type of consumers/subscribers (it can be for example default consumer or durable subscriber).
     * @param reconnect  time between worker will disconnect and connect again, 0 no reconnecting.
     * @return return total number of received messages.
     * @throws InterruptedException in case consumer/subscriber was interrupted.
     */
    public static int startConsuming(int threads, String url, WorkerType workerType, int reconnect) throws InterruptedException {
        // Counters are reset before any consumer starts, so receipts from an earlier run are not
        // counted.
        CONSUMER_IS_RUNNING = true;
        IS_RUNNING = true;
        totalReceived.set(0);
        longestTimeout.set(0);
        Thread[] consumers = new Thread[threads];
        AbstractWorker[] workers = new AbstractWorker[threads];

        LOG.info("-----------------------------------------------------------------------");
        LOG.info("MULTITHREAD CONSUMER IS STARTING :");
        LOG.info("creating " + threads + " consumers ");
        LOG.info("-----------------------------------------------------------------------");

        for (int i = 0; i < threads; i++) {
            String workerId = "Consumer-" + containerName + ":" + (i + 1);
            // The worker is kept as well as its thread, so its longest timeout can be read after
            // it ends.
            workers[i] = getConsumerWorker(workerType, workerId, url, DESTINATION, reconnect);
            consumers[i] = new Thread(workers[i]);
            consumers[i].start();
        }
        for (Thread t : consumers) {
            // Waits without limit, so every consumer must stop on its own.
            t.join();
        }

        //maximum receive timeout between message and consumer for each worker
        long longestReceiveTimeout = getLongestReceiveTimeout(workers);

        // Read only after all joins. Join makes each worker's final value visible to this thread.
        longestTimeout.set(longestReceiveTimeout);
        CONSUMER_IS_RUNNING = false;
        IS_RUNNING = false;
        return totalReceived.get();
    }

    /**
     * In the same time as producers produces messages the consumers consumes messages.
     *
     * @param pthreads total number of threads (producer)
     * @param cThreads total number of threads (consumers)
     * @param messages number of messages to send
     * @param url      the url of the container to sent messages
     * @throws InterruptedException   in case producers or consumers were interrupted
     * @throws UnknownHostException   in case the host is unknown
     * @throws JMSException           in case of some JMS error. The client probably cannot be started or it has some network problems.
     */
    public static void startProducingConsuming(int pthreads, int cThreads, int messages, String url, WorkerType workerType) throws InterruptedException, UnknownHostException, JMSException {
        startProducingConsuming(pthreads, cThreads, messages, url, workerType, 0);

    }

    /**
     * In the same time as producers produces messages the consumers consumes messages.
     *
     * @param pthreads  total number of threads (producer).
     * @param cThreads  total number of threads (consumers).
     * @param messages  number of messages to send.
     * @param url       the url of the container to sent messages.
     * @param reconnect time between consumer worker will disconnect and connect again, 0 no reconnecting.
     * @throws InterruptedException in case producers or consumers were interrupted.
     * @throws UnknownHostException in case the host is unknown.
     * @throws JMSException         in case of some JMS error. The client probably cannot be started or it has some network problems.
     */
    public static void startProducingConsuming(int pthreads, int cThreads, int messages, String url, WorkerType workerType, int reconnect) throws InterruptedException, UnknownHostException, JMSException {
        totalReceived.set(0);
        totalSent.set(0);
        // Holds the total across all producers, not a per-thread share.
        plannedToSent.set(messages);
        longestTimeout.set(0);
        CONSUMER_IS_RUNNING = true;
        PRODUCER_IS_RUNNING = true;
        IS_RUNNING = true;

        // Producers take slots 0 to pthreads-1 and consumers the rest. consumerWorkers is indexed
        // from 0, hence i - pthreads below.
        Thread[] consumersAndProducers = new Thread[pthreads + cThreads];
        AbstractWorker[] consumerWorkers = new AbstractWorker[cThreads];

        LOG.info("-----------------------------------------------------------------------");
        LOG.info("MULTITHREAD PRODUCERS and  CONSUMERs IS STARTING :");
        LOG.info("creating " + pthreads + " producers and " + cThreads + " consmumers");
        LOG.info("-----------------------------------------------------------------------");

        for (int i = 0; i < pthreads; i++) {
            // Same split as startProducing: the remainder goes to the first producer.
            int messagesPerThread = messages / pthreads;

            if (i == 0) {
                messagesPerThread = messagesPerThread + (messages % pthreads);
            }
            String workerId = "Producer-" + containerName + ":" + (i + 1);

            Runnable pw;
            if (destinationPerClient) {
                // Producers never reconnect here; the reconnect value reaches only the consumers.
                pw = getProducerWorker(workerType, workerId, url, messagesPerThread, DESTINATION + i, 0);
            } else {
                pw = getProducerWorker(workerType, workerId, url, messagesPerThread, DESTINATION, 0);
            }

            consumersAndProducers[i] = new Thread(pw);
            consumersAndProducers[i].start();
        }

        for (int i = pthreads; i < pthreads + cThreads; i++) {
            // i starts at pthreads, so consumer ids continue after the producer ids. With 2
            // producers the consumers are ":3" and ":4".
            String workerId = "Consumer-" + containerName + ":" + (i + 1);
            if (destinationPerClient) {
                // The suffix is the consumer's own index, so consumer k reads from the destination
                // producer k sends to.
                consumerWorkers[i - pthreads] = getConsumerWorker(workerType, workerId, url, DESTINATION + (i - pthreads), reconnect);
            } else {
                consumerWorkers[i - pthreads] = getConsumerWorker(workerType, workerId, url, DESTINATION, reconnect);
            }

            consumersAndProducers[i] = new Thread(consumerWorkers[i - pthreads]);
            consumersAndProducers[i].start();
        }
        // These counts only feed the summary log below.
        int liveProducers = 0;
        int liveConsumers = 0;

        for (int i = 0; i < pthreads; i++) {
            if (consumersAndProducers[i] != null) {
                liveProducers++;
            } else {
                LOG.error("couldn't create Producer" + i + " Thread");
            }
        }

        for (int i = pthreads; i < (pthreads + cThreads); i++) {
            if (consumersAndProducers[i] != null) {
                liveConsumers++;
            } else {
                LOG.error("couldn't create Consumer" + i + " Thread");
            }
        }

        //waiting for  sending and consmuming
        for (Thread t : consumersAndProducers) {
            if (t != null) {
                t.join();
            }
        }

        //maximum receive timeout between consumer and messages for each worker
        long longestReceiveTimeout = getLongestReceiveTimeout(consumerWorkers);
        // Maximum over consumer workers only, read after every thread has been joined.
        longestTimeout.set(longestReceiveTimeout);

        LOG.info("======================================================================");
        LOG.info("TOTAL THREADS:  Producers" + liveProducers + " Consumers: " + liveConsumers);
        LOG.info("TOTAL RECEIVED MESSAGES: " + totalReceived.get());
        LOG.info("======================================================================");
        CONSUMER_IS_RUNNING = false;
        PRODUCER_IS_RUNNING = false;
        IS_RUNNING = false;
    }

    /**
     * Main of the {@link Client}.
     *
     * Command can be as follows: "-P
     * [MESSAGES] [THREADS]  for producing messages.
     *
     * @param args arguments specified by the user. The parameters are explained at {@link #printUsage()} method.
     * @throws InterruptedException in case producers or consumers were interrupted.
     * @throws JMSException         in case of some JMS error. The client probably cannot be started or it has some network problems.
     * @throws UnknownHostException if some host is unknown.
     */
    public static void main(String[] args) throws InterruptedException, JMSException, UnknownHostException {
        // Any first argument other than the four modes does nothing, and main returns normally.
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        // Every mode except --simpleP connects through fabric discovery to the group from the
        // fabric.group property.
        if (args[0].equals("-P")) {
            if (args.length < 3) {
                printUsage();
                System.exit(1);
            }
            int messagesCount = Integer.parseInt(args[1]);
            int threads = Integer.parseInt(args[2]);
            startProducing(messagesCount, threads, "discovery:(fabric:" + FABRIC_GROUP + ")", WorkerType.DEFAULT);

        } else if (args[0].equals("-C")) {
            if (args.length < 2) {
                printUsage();
                System.exit(1);
            }

            int threads = Integer.parseInt(args[1]);
            startConsuming(threads, "discovery:(fabric:" + FABRIC_GROUP + ")", WorkerType.DEFAULT);

        } else if (args[0].equals("-PC")) {
            if (args.length < 4) {
                printUsage();
                System.exit(1);
            }
            // Arguments are read as producer threads, then consumer threads, then message count.
            int pthreads = Integer.parseInt(args[1]);
            int cthreads = Integer.parseInt(args[2]);
            int messages = Integer.parseInt(args[3]);

            startProducingConsuming(pthreads, cthreads, messages, "discovery:(fabric:" + FABRIC_GROUP + ")", WorkerType.DEFAULT);
        } else if (args[0].equals("--simpleP")) {
            if (args.length < 4) {
                printUsage();
                System.exit(1);
            }
            // args[1] is the broker URL, args[2] the message count and args[3] the destination.
            // The worker id is fixed to "ss".
            int messages = Integer.parseInt(args[2]);

            AbstractWorker pr = new ProducerWorker("ss", args[1], messages, args[3]);
            Thread t = new Thread(pr);
            t.start();
            t.join();
        }

    }

    /**
     * Creates producer worker according to given {@link WorkerType}.
     *
     * @param type        the type of the worker. It defines which worker should be returned e.g. {@link WorkerType#TRANSACTIONAL}
     *                    means transactional worker.
     * @param id          the id of the created worker.
     * @param url         url to the host to which the worker should connect. e.g."tcp://127.0.0.0:61616".
     * @param messages    number of messages to send.
     * @param destination name of the destination which will be used.
     * @param reconnect   time between worker will disconnect and connect again, 0 no reconnecting.
     * @return Runnable the producer worker.
     */
    public static AbstractWorker getProducerWorker(WorkerType type, String id, String url, int messages, String destination, int reconnect) {
        AbstractWorker worker;
        // Reconnect is applied only in the default case, so TRANSACTIONAL, TOPIC and
        // TRANSACTIONAL_TOPIC producers ignore it. DURABLE_TOPIC falls to the default case.
        switch (type) {
            case TRANSACTIONAL:
                AbstractWorker tpw = new ProducerWorker(id, url, messages, destination);
                tpw.setTransactionSize(getTransactionSize());
                // Every producer variant gets a sleep period of 20. The global message type is
                // read here, at creation time.
                tpw.setSleepPeriod(20);
                tpw.getMessageFactory().setMessageType(messageType);

                worker = tpw;
                break;

            case TOPIC:
                PublisherWorker publisherWorker = new PublisherWorker(id, url, messages, destination);
                publisherWorker.setSleepPeriod(20);
                publisherWorker.getMessageFactory().setMessageType(messageType);
                worker = publisherWorker;
                break;
            case TRANSACTIONAL_TOPIC:
                PublisherWorker tPublisherWorker = new PublisherWorker(id, url, messages, destination);
                tPublisherWorker.setTransactionSize(getTransactionSize());
                tPublisherWorker.setSleepPeriod(20);
                tPublisherWorker.getMessageFactory().setMessageType(messageType);
                worker = tPublisherWorker;
                break;
            default:
                AbstractWorker pw = new ProducerWorker(id, url, messages, destination);
                pw.setSleepPeriod(20);
                pw.setReconnect(reconnect);
                pw.getMessageFactory().setMessageType(messageType);

                worker = pw;
                break;
        }
        return worker;
    }

    /**
     * Creates consumer worker according to given {@link WorkerType}.
     *
     * @param type        the type of the worker. It defines which worker should be returned e.g. {@link WorkerType#TRANSACTIONAL}
     *                    means transactional worker.
     * @param id          id of the worker.
     * @param destination name of the destination which is used.
     * @param reconnect   time between worker will disconnect and connect again, 0 no reconnecting.
     * @return worker the consumer worker.
     */
    public static AbstractWorker getConsumerWorker(WorkerType type, String id, String url, String destination, int reconnect) {
        AbstractWorker worker;
        // Consumers get no message type. Only the default case gets reconnect.
        switch (type) {
            case TRANSACTIONAL:
                AbstractWorker tcw = new ConsumerWorker(id, url, destination);
                tcw.setTransactionSize(getTransactionSize());
                worker = tcw;
                break;
            case TOPIC:
                worker = new SubscriberWorker(id, url, destination);
                break;
            case TRANSACTIONAL_TOPIC:
                AbstractWorker tsw = new SubscriberWorker(id, url, destination);
                tsw.setTransactionSize(getTransactionSize());
                worker = tsw;
                break;
            case DURABLE_TOPIC:
                LOG.info("Creating durable subscriber worekr");
                worker = new DurableSubscriberWorker(id, url, destination);
                break;
            default:
                worker = new ConsumerWorker(id, url, destination);
                worker.setReconnect(reconnect);
                break;
        }
        return worker;
    }

    /**
     * Prints basic usage commands.
     */
    public static void printUsage() {
        System.out.println("\n \n \nclient.sh USAGE: ");
        System.out.println("client.sh -P [MESSAGES] [THREADS]  for producing messages");
        System.out.println("client.sh -C [THREADS]  for consuming messages");
        System.out.println("client.sh -PC [PRODUCER THREADS] [CONSMUMER THREADS] [MESSAGES]  for consuming messages");
        System.out.println("\n \n \n \n \n \ncreated by Jan Novak (jnovak@mail.example) \n \n \n");
    }

    /**
     * Returns {@link MessageType} based on given {@code messageType}.
     *
     * @param messageType string value corresponding to required message type.
     * @return value of {@link MessageType} based on messageType.
     */
    public static MessageType parseMessageType(String messageType) {
        MessageType result = null;
        if (messageType != null) {
            messageType = messageType.toUpperCase();
        }
        try {
            // A null name makes valueOf throw, so null and unknown names both fall back to
            // TEXT_MESSAGE. Upper-casing lets "bytes_message" match BYTES_MESSAGE.
            result = Enum.valueOf(MessageType.class, messageType);
        } catch (Exception e) {
            LOG.warn("Message type was specified incorrectly. Using default: TEXT_MESSAGE");
            result = MessageType.TEXT_MESSAGE;
        }
        return result;
    }

    /**
     * Sets the value of static variable destination.
     *
     * @param destination the new value.
     */
    public static void setDestination(String destination) {
        Client.DESTINATION = destination;
    }

    /**
     * @return Returns value of static variable {@code transactionSize}.
     */
    public static int getTransactionSize() {
        return transactionSize.get();
    }

    /**
     * Sets the value of {@link #transactionSize}.
     *
     * @param transactionSize the new transaction size
     */
    public static void setTransactionSize(int transactionSize) {
        Client.transactionSize.set(transactionSize);
    }

    /**
     * @return Returns value of static variable {@code messageType}.
     */
    public static MessageType getMessageType() {
        return messageType;
    }

    /**
     * Sets the value of {@link #messageType}. A {@code null} value is ignored.
     *
     * @param messageType the new message type
     */
    public static void setMessageType(MessageType messageType) {
        if (messageType == null) {
            LOG.warn("Message type is null. Using value={}", Client.messageType);
            return;
        }
        Client.messageType = messageType;
        LOG.info("Client sets global message type to={}", Client.messageType);
    }

    /**
     * Finds out maximum receive timeout between consumer and message.
     *
     * @param workers an array of the workers which consumes messages.
     * @return the maximum receive timeout between consumer and message.
     */
    private static long getLongestReceiveTimeout(AbstractWorker[] workers) {
        long max = 0;
        long current;
        for (AbstractWorker w : workers) {
            // An empty array gives 0, and the result never drops below 0.
            current = w.getUtils().getLongestTimeout();
            if (current > max) {
                max = current;
            }
        }
        return max;
    }

    /**
     * Sets {@code destinationPerClient} which indicates whether the producer will send all the messages
     * to unique destination and whether the consumer will consume messages from its unique destination.
     *
     * @param dpc determines whether the producer will send all the messages to unique destination and whether the consumer will consume messages from its unique destination.
     */
    public static void setDestinationPerClient(boolean dpc) {
        Client.destinationPerClient = dpc;
    }
}
