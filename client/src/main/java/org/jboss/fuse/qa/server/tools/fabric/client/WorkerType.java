package org.jboss.fuse.qa.server.tools.fabric.client;

/**
 * TRANSACTIONAL_TOPIC gets a transacted publisher or subscriber from Client's worker factories.
 */
public enum WorkerType {
    DEFAULT, TOPIC, TRANSACTIONAL, TRANSACTIONAL_TOPIC, DURABLE_TOPIC
}
