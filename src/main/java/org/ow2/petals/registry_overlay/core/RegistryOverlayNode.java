package org.ow2.petals.registry_overlay.core;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.bind.JAXB;

import org.ow2.petals.registry_overlay.configuration.generated.Member;
import org.ow2.petals.registry_overlay.configuration.generated.PetalsRegistryOverlay;
import org.ow2.petals.registry_overlay.core.exception.ConfigurationException;

/**
 * A registry overlay node: the Hazelcast cluster member that holds the registry data of the containers
 * connected to it as Hazelcast clients.
 */
public class RegistryOverlayNode {

    /**
     * The member property giving the identifier of the configured member that this node is.
     */
    public static final String LOCAL_IDENTIFIER_PROPERTY = "petals.registry.overlay.member.local-identifier";

    private final Config config;

    private HazelcastInstance instance;

    /**
     * Creates the node of the local member of a cluster configuration.
     *
     * @param configuration the cluster configuration
     * @param memberProperties the member properties, giving the local member's identifier
     * @throws ConfigurationException if the local identifier is missing or names no configured member
     */
    public RegistryOverlayNode(final PetalsRegistryOverlay configuration, final Properties memberProperties)
            throws ConfigurationException {
        final String localIdentifier = memberProperties.getProperty(LOCAL_IDENTIFIER_PROPERTY);
        if (localIdentifier == null) {
            throw new ConfigurationException("The member property " + LOCAL_IDENTIFIER_PROPERTY + " is missing");
        }
        this.config = new Config();
        final JoinConfig join = this.config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true);
        Member localMember = null;
        for (final Member member : configuration.getMember()) {
            join.getTcpIpConfig().addMember(member.getHost() + ":" + member.getPort());
            if (localIdentifier.equals(member.getId())) {
                localMember = member;
            }
        }
        if (localMember == null) {
            throw new ConfigurationException("No configured member has the local identifier " + localIdentifier);
        }
        // Clients find the node on its configured port, so it must not move to another one.
        this.config.getNetworkConfig().setPort(localMember.getPort()).setPortAutoIncrement(false);
        this.config.getNetworkConfig().setPublicAddress(localMember.getHost());
    }

    /**
     * Starts the Hazelcast member of the node and registers its client listener.
     */
    public void start() {
        this.instance = Hazelcast.newHazelcastInstance(this.config);
        this.instance.getClientService().addClientListener(new ClientListener(this.instance));
    }

    /**
     * Shuts the Hazelcast member of the node down.
     */
    public void stop() {
        this.instance.shutdown();
    }

    /**
     * Starts a node from its cluster configuration file and member properties file, and stops it when the JVM
     * ends.
     *
     * @param args the cluster configuration XML file, then the member properties file
     * @throws ConfigurationException if the local member is missing from the configuration
     * @throws IOException if the member properties file cannot be read
     */
    public static void main(final String[] args) throws ConfigurationException, IOException {
        final PetalsRegistryOverlay configuration = JAXB.unmarshal(new File(args[0]), PetalsRegistryOverlay.class);
        final Properties memberProperties = new Properties();
        try (final InputStream input = new FileInputStream(args[1])) {
            memberProperties.load(input);
        }
        final RegistryOverlayNode node = new RegistryOverlayNode(configuration, memberProperties);
        node.start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop));
    }
}
