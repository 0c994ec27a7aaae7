package org.jboss.fuse.qa.server.tools.fabric.client;

/**
 * TRANSACTIONAL_TOPIC has no case of its own in Client's worker factories and gets the default
 * worker.
 */
public enum WorkerType {
    DEFAULT, TOPIC, TRANSACTIONAL, TRANSACTIONAL_TOPIC, DURABLE_TOPIC
}
