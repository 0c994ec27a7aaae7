package org.jboss.fuse.qa.server.tools.fabric.client;

/**
 * Enum of possible message types.
 * Each message type has also its longer counterpart variant, which represents message with very large content.
 */
public enum MessageType {
    /**
     * The JMS text message type.
     */
    TEXT_MESSAGE,
    /**
     * Equivalent to {@link #TEXT_MESSAGE} but carries very large content.
     */
    TEXT_MESSAGE_LONG,
    /**
     * The JMS byte message type.
     */
    BYTES_MESSAGE,
    /**
     * Equivalent to {@link #BYTES_MESSAGE} but carries very large content.
     */
    BYTES_MESSAGE_LONG,
    /**
     * The JMS map message type.
     */
    MAP_MESSAGE,
    /**
     * Equivalent to {@link #MAP_MESSAGE} but carries very large content.
     */
    MAP_MESSAGE_LONG,
    /**
     * The JMS object message type.
     */
    OBJECT_MESSAGE,
    /**
     * Equivalent to {@link #OBJECT_MESSAGE} but carries very large content.
     */
    OBJECT_MESSAGE_LONG,
    /**
     * The JMS stream message type.
     */
    STREAM_MESSAGE,
    /**
     * Equivalent to {@link #STREAM_MESSAGE} but carries very large content.
     */
    STREAM_MESSAGE_LONG
}
