package org.jboss.fuse.qa.server.tools.fabric.stubs;

import java.io.IOException;
import java.net.URI;

import org.apache.activemq.transport.discovery.DiscoveryAgent;
import org.apache.activemq.transport.discovery.DiscoveryAgentFactory;
import org.apache.activemq.transport.discovery.simple.SimpleDiscoveryAgent;

/**
 * Stand-in for the fabric group registry, which is not available here. It serves the discovery
 * URIs "fabric:GROUP" and "fabric://GROUP" with the broker URLs listed, comma-separated, in the
 * system property "fabric.group.GROUP", and hands them to ActiveMQ's SimpleDiscoveryAgent.
 */
public class FabricDiscoveryAgentFactory extends DiscoveryAgentFactory {

    @Override
    protected DiscoveryAgent doCreateDiscoveryAgent(URI uri) throws IOException {
        String group = uri.getSchemeSpecificPart().replaceFirst("^//", "");
        String property = "fabric.group." + group;
        String brokers = System.getProperty(property);
        if (brokers == null) {
            throw new IOException("Fabric group [" + group + "] is unknown: set the system property " + property);
        }
        SimpleDiscoveryAgent agent = new SimpleDiscoveryAgent();
        agent.setServices(brokers);
        return agent;
    }
}
