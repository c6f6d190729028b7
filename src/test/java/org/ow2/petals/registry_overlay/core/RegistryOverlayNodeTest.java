package org.ow2.petals.registry_overlay.core;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;
import org.ow2.petals.registry_overlay.core.exception.ConfigurationException;

/**
 * Tests the start of a registry overlay node from its configuration files, and the refusal of a local member
 * that the configuration does not hold.
 */
public class RegistryOverlayNodeTest {

    /**
     * Starts a node through its main on the shipped example files, and connects a client to its port.
     */
    @Test
    public void mainStartsNodeThatClientsReach() throws Exception {
        RegistryOverlayNode.main(
                new String[] { "src/main/resources/cluster.xml", "src/main/resources/member.properties" });
        try {
            final ClientConfig clientConfig = new ClientConfig();
            clientConfig.getNetworkConfig().addAddress("localhost:7900");
            final HazelcastInstance client = HazelcastClient.newHazelcastClient(clientConfig);
            Assert.assertEquals(1, client.getCluster().getMembers().size());
            client.shutdown();
        } finally {
            Hazelcast.shutdownAll();
        }
    }

    /**
     * A missing local identifier, or one that names no configured member, is refused with a message saying
     * which.
     */
    @Test
    public void missingOrUnknownLocalIdentifierIsRefused() {
        final Properties memberProperties = new Properties();
        try {
            new RegistryOverlayNode(ClusterBuilder.createVeryBasicClusterConfig("localhost"), memberProperties);
            Assert.fail("A missing local identifier must be refused");
        } catch (final ConfigurationException e) {
            Assert.assertTrue(e.getMessage().contains(RegistryOverlayNode.LOCAL_IDENTIFIER_PROPERTY));
        }
        memberProperties.setProperty(RegistryOverlayNode.LOCAL_IDENTIFIER_PROPERTY, "unknownId");
        try {
            new RegistryOverlayNode(ClusterBuilder.createVeryBasicClusterConfig("localhost"), memberProperties);
            Assert.fail("An unknown local identifier must be refused");
        } catch (final ConfigurationException e) {
            Assert.assertTrue(e.getMessage().contains("unknownId"));
        }
    }
}
