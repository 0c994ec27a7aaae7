/*
 * Defines five fixed resource constants; their ordinals follow declaration order.
 */
package org.jboss.fuse.rhaccess;

public enum Resource {

    LOG,
    THREADDUMP,
    ETC,
    HEAPDUMP,
    SUPPORT_ZIP
}
