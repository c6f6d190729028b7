package org.ow2.petals.registry_overlay.core;

import com.hazelcast.client.config.ClientConfig;

import org.ow2.petals.registry_overlay.configuration.generated.Member;
import org.ow2.petals.registry_overlay.configuration.generated.PetalsRegistryOverlay;

/**
 * Builds the cluster configurations of the tests and the client configurations that reach them.
 */
public final class ClusterBuilder {

    private static final int PORT = 7901;

    private ClusterBuilder() {
    }

    /**
     * Returns the configuration of a cluster of one member, identified by {@code memberId}, on a host and a
     * fixed port.
     *
     * @param host the host of the member
     * @return the cluster configuration
     */
    public static PetalsRegistryOverlay createVeryBasicClusterConfig(final String host) {
        final Member member = new Member();
        member.setId("memberId");
        member.setHost(host);
        member.setPort(PORT);
        final PetalsRegistryOverlay configuration = new PetalsRegistryOverlay();
        configuration.getMember().add(member);
        return configuration;
    }

    /**
     * Returns the configuration of a client of the cluster of {@link #createVeryBasicClusterConfig(String)}.
     *
     * @param host the host of the member
     * @return the client configuration
     */
    public static ClientConfig createClientConfigForVeryBasicCluster(final String host) {
        final ClientConfig clientConfig = new ClientConfig();
        clientConfig.getNetworkConfig().addAddress(host + ":" + PORT);
        return clientConfig;
    }
}
