package org.jboss.fuse.rhaccess.listener;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Implementation of {@link javax.servlet.http.HttpSessionListener} that takes no action on session events.
 */
public class SupportSessionListener implements HttpSessionListener {

    /**
     * Creation does nothing, so no session attributes come from here.
     */
    @Override
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
    }

    /**
     * Destruction releases nothing, since creation stored nothing.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
    }

}
