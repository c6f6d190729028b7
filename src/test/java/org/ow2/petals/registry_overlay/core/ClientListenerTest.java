package org.ow2.petals.registry_overlay.core;

import com.ebmwebsourcing.easycommons.lang.reflect.ReflectionHelper;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.registry_overlay.api.DataModelApi;
import org.ow2.petals.registry_overlay.configuration.generated.PetalsRegistryOverlay;
import org.ow2.petals.registry_overlay.core.exception.ConfigurationException;
import org.ow2.petals.topology.generated.Topology;

/**
 * Tests that the registry overlay node drops a client's registry data once that client
 * disconnects, and keeps data of a registry still used by another connected client. All tests
 * share one node, so each test must leave zero connected clients and empty maps behind, or the
 * client counts asserted by later tests are off.
 */
public class ClientListenerTest {

    private static RegistryOverlayNode NODE;
    private static HazelcastInstance HZL_INSTANCE;
    private static final String LOCALHOST = "localhost";

    @BeforeClass
    public static void setupLog() throws URISyntaxException {
        // getResource returns null when logging.properties is not on the test classpath, which
        // fails here on toURI. File(URI) also needs a plain "file:" URI, so the resource cannot
        // sit inside a jar.
        URL jdkLogCfgFileUrl = Thread.currentThread().getContextClassLoader().getResource("logging.properties");
        System.setProperty("java.util.logging.config.file", new File(jdkLogCfgFileUrl.toURI()).getAbsolutePath());
    }

    /**
     * Starts a single-member cluster on localhost that every test connects its clients to.
     */
    @BeforeClass
    public static void startHzlCluster() throws ConfigurationException {
        final PetalsRegistryOverlay petalsRegistryOverlay = ClusterBuilder.createVeryBasicClusterConfig(LOCALHOST);
        Properties memberProperties = new Properties();
        // The node is given a local member identifier through these properties.
        memberProperties.setProperty("petals.registry.overlay.member.local-identifier", "memberId");
        NODE = new RegistryOverlayNode(petalsRegistryOverlay, memberProperties);
        NODE.start();

        // The Hazelcast member instance is not exposed by the node, so it is read from its private field
        HZL_INSTANCE = (HazelcastInstance) ReflectionHelper.getPrivateFieldValue(RegistryOverlayNode.class, NODE,
                "instance");
    }

    @AfterClass
    public static void shutdownHzlCluster() {
        NODE.stop();
    }

    /**
     * Only checks that a client which never wrote registry data can disconnect without an error.
     * There is no assertion, so the test fails only on an exception.
     */
    @Test
    public void clientDisconnectedOnEmptyRegistry() throws InterruptedException {
        // We start a Hazelcast client, which is only a registry for the moment
        final HazelcastInstance hzlClient = HazelcastClient
                .newHazelcastClient(ClusterBuilder.createClientConfigForVeryBasicCluster(LOCALHOST));

        // We disconnect it properly
        hzlClient.shutdown();
        // We wait so the cluster is aware of the disconnection before the next test counts clients
        Thread.sleep(2000L);
    }

    /**
     * Two clients own two distinct registries. Disconnecting one must remove only its own
     * registry.
     */
    @Test
    public void clientDisconnectedOnRegistryContainingAnotherRegistry() throws InterruptedException {
        // We start a Hazelcast client, which is only a registry for the moment
        final HazelcastInstance hzlClient_1 = HazelcastClient
                .newHazelcastClient(ClusterBuilder.createClientConfigForVeryBasicCluster(LOCALHOST));
        // Exactly 1 holds only if earlier tests shut their clients down.
        Assert.assertEquals(1L, HZL_INSTANCE.getClientService().getConnectedClients().size());

        final String domain_1 = "domain_1";
        final String subdomain_1 = "sub-domain_1";
        final String interfaceName_1 = "interface-name-1";
        final String serviceName_1 = "service-name-1";
        final String endpointName_1 = "endpoint-name-1";
        final String registryName_1 = DataModelApi.getRegistryName(domain_1, subdomain_1);

        try {
            // We add data within the first registry
            String clientUUID_1 = hzlClient_1.getLocalEndpoint().getUuid();
            // The clients map links this client's UUID to its registry name. The assertions after
            // disconnection expect that registry's data to leave with the client.
            DataModelApi.getClientsMap(hzlClient_1).set(clientUUID_1, registryName_1);
            DataModelApi.getTopologiesMap(hzlClient_1).set(registryName_1, new Topology());
            DataModelApi.getEndpointsMap(hzlClient_1, registryName_1).set(endpointName_1, "endpoint-details");
            DataModelApi.getEndpointDescriptionsMap(hzlClient_1, registryName_1).set(endpointName_1,
                    "endpoint-description");
            DataModelApi.getInterfacesEndpointsMultiMap(hzlClient_1, registryName_1).put(interfaceName_1,
                    endpointName_1);
            DataModelApi.getServicesEndpointsMultiMap(hzlClient_1, registryName_1).put(serviceName_1, endpointName_1);

            // We start a second Hazelcast client, which is only a registry for the moment
            final HazelcastInstance hzlClient_2 = HazelcastClient
                    .newHazelcastClient(ClusterBuilder.createClientConfigForVeryBasicCluster(LOCALHOST));
            Assert.assertEquals(2L, HZL_INSTANCE.getClientService().getConnectedClients().size());

            final String domain_2 = "domain_2";
            final String subdomain_2 = "sub-domain_2";
            final String interfaceName_2 = "interface-name-2";
            final String serviceName_2 = "service-name-2";
            final String endpointName_2 = "endpoint-name-2";
            final String registryName_2 = DataModelApi.getRegistryName(domain_2, subdomain_2);

            try {
                // We add data within the second registry
                String clientUUID_2 = hzlClient_2.getLocalEndpoint().getUuid();
                DataModelApi.getClientsMap(hzlClient_2).set(clientUUID_2, registryName_2);
                DataModelApi.getTopologiesMap(hzlClient_2).set(registryName_2, new Topology());
                DataModelApi.getEndpointsMap(hzlClient_2, registryName_2).set(endpointName_2, "endpoint-details");
                DataModelApi.getEndpointDescriptionsMap(hzlClient_2, registryName_2).set(endpointName_2,
                        "endpoint-description");
                DataModelApi.getInterfacesEndpointsMultiMap(hzlClient_2, registryName_2).put(interfaceName_2,
                        endpointName_2);
                DataModelApi.getServicesEndpointsMultiMap(hzlClient_2, registryName_2).put(serviceName_2,
                        endpointName_2);
            } finally {
                // We disconnect the 2nd client properly
                hzlClient_2.shutdown();
            }
            // We wait so the cluster is aware of the disconnection
            Thread.sleep(2000L);
            // The count dropping to 1 confirms the second client's disconnection was seen before
            // its data is checked.
            Assert.assertEquals(1L, HZL_INSTANCE.getClientService().getConnectedClients().size());

            // The data of the 2nd client should be deleted
            Assert.assertEquals(0,
                    DataModelApi.getServicesEndpointsMultiMap(HZL_INSTANCE, registryName_2).size());
            Assert.assertEquals(0,
                    DataModelApi
                            .getInterfacesEndpointsMultiMap(HZL_INSTANCE, registryName_2)
                            .size());
            Assert.assertEquals(0, DataModelApi.getEndpointDescriptionsMap(HZL_INSTANCE, registryName_2).size());
            Assert.assertEquals(0, DataModelApi.getEndpointsMap(HZL_INSTANCE, registryName_2).size());

            // Remaining registry should contain data
            Assert.assertEquals(1, DataModelApi.getServicesEndpointsMultiMap(HZL_INSTANCE, registryName_1)
                    .size());
            Assert.assertEquals(1,
                    DataModelApi.getInterfacesEndpointsMultiMap(HZL_INSTANCE, registryName_1).size());
            Assert.assertEquals(1,
                    DataModelApi.getEndpointDescriptionsMap(HZL_INSTANCE, registryName_1).size());
            Assert.assertEquals(1, DataModelApi.getEndpointsMap(HZL_INSTANCE, registryName_1).size());
            // The clients and topologies maps are global, not per registry. One entry each remains
            // here, for the first client and registry_1.
            Assert.assertEquals(1, DataModelApi.getClientsMap(HZL_INSTANCE).size());
            Assert.assertEquals(1, DataModelApi.getTopologiesMap(HZL_INSTANCE).size());
        } finally {
            // We disconnect the 1st client properly
            hzlClient_1.shutdown();
        }

        // We wait so the cluster is aware of the disconnection
        Thread.sleep(2000L);
        // Back to zero, which the next test's count of 1 depends on.
        Assert.assertEquals(0L, HZL_INSTANCE.getClientService().getConnectedClients().size());

        // All registry data should have been deleted
        Assert.assertEquals(0,
                DataModelApi.getServicesEndpointsMultiMap(HZL_INSTANCE, registryName_1)
                        .size());
        Assert.assertEquals(0,
                DataModelApi.getInterfacesEndpointsMultiMap(HZL_INSTANCE, registryName_1).size());
        Assert.assertEquals(0, DataModelApi.getEndpointDescriptionsMap(HZL_INSTANCE, registryName_1).size());
        Assert.assertEquals(0, DataModelApi.getEndpointsMap(HZL_INSTANCE, registryName_1).size());
        Assert.assertEquals(0, DataModelApi.getClientsMap(HZL_INSTANCE).size());
        Assert.assertEquals(0, DataModelApi.getTopologiesMap(HZL_INSTANCE).size());
    }

    /**
     * Two clients share one registry name. Its data must survive the first disconnection and go
     * only when the last client using it leaves.
     */
    @Test
    public void clientDisconnectedOnRegistryContainingOneDistributedRegistry() throws InterruptedException {
        // We start a Hazelcast client which contains a registry
        final HazelcastInstance hzlClient_Cont_1 = HazelcastClient
                .newHazelcastClient(ClusterBuilder.createClientConfigForVeryBasicCluster(LOCALHOST));
        Assert.assertEquals(1L, HZL_INSTANCE.getClientService().getConnectedClients().size());

        final String domain = "my-domain";
        final String subdomain = "my-sub-domain";
        final String interfaceName_1 = "interface-name-1";
        final String serviceName_1 = "service-name-1";
        final String endpointName_1 = "endpoint-name-1";
        final String interfaceName_2 = "interface-name-2";
        final String serviceName_2 = "service-name-2";
        final String endpointName_2 = "endpoint-name-2";
        // Both clients use this same registry name.
        final String registryName = DataModelApi.getRegistryName(domain, subdomain);

        try {
            // We add data within the Client contained registry
            String clientUUID_1 = hzlClient_Cont_1.getLocalEndpoint().getUuid();
            DataModelApi.getClientsMap(hzlClient_Cont_1).set(clientUUID_1, registryName);
            DataModelApi.getTopologiesMap(hzlClient_Cont_1).set(registryName, new Topology());
            DataModelApi.getEndpointsMap(hzlClient_Cont_1, registryName).set(endpointName_1, "endpoint-details");
            DataModelApi.getEndpointDescriptionsMap(hzlClient_Cont_1, registryName).set(endpointName_1,
                    "endpoint-description");
            DataModelApi.getInterfacesEndpointsMultiMap(hzlClient_Cont_1, registryName).put(interfaceName_1,
                    endpointName_1);
            DataModelApi.getServicesEndpointsMultiMap(hzlClient_Cont_1, registryName).put(serviceName_1,
                    endpointName_1);

            // We start a second Hazelcast client which contains a registry with the same name as for the first one
            final HazelcastInstance hzlClient_Cont_2 = HazelcastClient
                    .newHazelcastClient(ClusterBuilder.createClientConfigForVeryBasicCluster(LOCALHOST));
            Assert.assertEquals(2L, HZL_INSTANCE.getClientService().getConnectedClients().size());

            try {
                // We add data within the Client contained registry with the same name as for the first client.
                // This will "merge" the data: in the same dataMap, another key is used so the data is not
                // overwritten but added. This is the same for multimaps.
                String clientUUID_2 = hzlClient_Cont_2.getLocalEndpoint().getUuid();
                DataModelApi.getClientsMap(hzlClient_Cont_2).set(clientUUID_2, registryName);
                // The topologies map is keyed by registry name, so this overwrites the first
                // client's entry instead of adding one.
                DataModelApi.getTopologiesMap(hzlClient_Cont_2).set(registryName, new Topology());
                DataModelApi.getEndpointsMap(hzlClient_Cont_2, registryName).set(endpointName_2, "endpoint-details");
                DataModelApi.getEndpointDescriptionsMap(hzlClient_Cont_2, registryName).set(endpointName_2,
                        "endpoint-description");
                DataModelApi.getInterfacesEndpointsMultiMap(hzlClient_Cont_2, registryName).put(interfaceName_2,
                        endpointName_2);
                DataModelApi.getServicesEndpointsMultiMap(hzlClient_Cont_2, registryName).put(serviceName_2,
                        endpointName_2);
            } finally {
                // We disconnect the 2nd client properly
                hzlClient_Cont_2.shutdown();
            }
            // We wait so the cluster is aware of the disconnection
            Thread.sleep(2000L);
            // Only the first client is still connected at this point.
            Assert.assertEquals(1L, HZL_INSTANCE.getClientService().getConnectedClients().size());

            // The shared registry is still used by the first client, so all its data should remain
            Assert.assertEquals(2, DataModelApi.getServicesEndpointsMultiMap(HZL_INSTANCE, registryName)
                    .size());
            Assert.assertEquals(2, DataModelApi
                    .getInterfacesEndpointsMultiMap(HZL_INSTANCE, registryName).size());
            Assert.assertEquals(2, DataModelApi.getEndpointDescriptionsMap(HZL_INSTANCE, registryName).size());
            Assert.assertEquals(2, DataModelApi.getEndpointsMap(HZL_INSTANCE, registryName).size());
            // Still 1, because both clients wrote the same registry-name key.
            Assert.assertEquals(1, DataModelApi.getTopologiesMap(HZL_INSTANCE).size());
            // Drops from 2 to 1: the second client's UUID entry is removed even though its
            // registry is kept.
            Assert.assertEquals(1, DataModelApi.getClientsMap(HZL_INSTANCE).size());
        } finally {
            // We disconnect the 1st client properly
            hzlClient_Cont_1.shutdown();
        }

        // We wait so the cluster is aware of the disconnection
        Thread.sleep(2000L);
        Assert.assertEquals(0L, HZL_INSTANCE.getClientService().getConnectedClients().size());

        // All registry data must have been deleted!
        Assert.assertEquals(0,
                DataModelApi.getServicesEndpointsMultiMap(HZL_INSTANCE, registryName).size());
        Assert.assertEquals(0,
                DataModelApi.getInterfacesEndpointsMultiMap(HZL_INSTANCE, registryName).size());
        Assert.assertEquals(0, DataModelApi.getEndpointDescriptionsMap(HZL_INSTANCE, registryName).size());
        Assert.assertEquals(0, DataModelApi.getEndpointsMap(HZL_INSTANCE, registryName).size());
        // The shared topology entry goes only now, with the last client of the registry.
        Assert.assertEquals(0, DataModelApi.getTopologiesMap(HZL_INSTANCE).size());
        Assert.assertEquals(0, DataModelApi.getClientsMap(HZL_INSTANCE).size());
    }
}
