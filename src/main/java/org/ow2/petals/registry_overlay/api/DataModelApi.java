package org.ow2.petals.registry_overlay.api;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import org.ow2.petals.topology.generated.Topology;

/**
 * The data model of the registry overlay: the distributed objects that hold the registry data, reached through
 * a Hazelcast member or client alike. Each registry has its own endpoints map, endpoint descriptions map and
 * multimaps, named from the registry name and their kind.
 */
public final class DataModelApi {

    private static final String CLIENTS_MAP = "clients";

    private static final String TOPOLOGIES_MAP = "topologies";

    private DataModelApi() {
    }

    /**
     * Returns the name of the registry of a domain and sub-domain. The domain's length leads the name, so that
     * distinct pairs never give the same name.
     *
     * @param domain the domain name
     * @param subdomain the sub-domain name
     * @return the registry name
     */
    public static String getRegistryName(final String domain, final String subdomain) {
        return domain.length() + ":" + domain + "/" + subdomain;
    }

    /**
     * Returns the map of the whole cluster from a client UUID to the name of the registry it uses.
     *
     * @param instance the Hazelcast member or client
     * @return the clients map
     */
    public static IMap<String, String> getClientsMap(final HazelcastInstance instance) {
        return instance.getMap(CLIENTS_MAP);
    }

    /**
     * Returns the map of the whole cluster from a registry name to its topology.
     *
     * @param instance the Hazelcast member or client
     * @return the topologies map
     */
    public static IMap<String, Topology> getTopologiesMap(final HazelcastInstance instance) {
        return instance.getMap(TOPOLOGIES_MAP);
    }

    /**
     * Returns the map of a registry from an endpoint name to its details.
     *
     * @param instance the Hazelcast member or client
     * @param registryName the registry name
     * @return the endpoints map of the registry
     */
    public static IMap<String, String> getEndpointsMap(final HazelcastInstance instance,
            final String registryName) {
        return instance.getMap(registryName + "/endpoints");
    }

    /**
     * Returns the map of a registry from an endpoint name to its description.
     *
     * @param instance the Hazelcast member or client
     * @param registryName the registry name
     * @return the endpoint descriptions map of the registry
     */
    public static IMap<String, String> getEndpointDescriptionsMap(final HazelcastInstance instance,
            final String registryName) {
        return instance.getMap(registryName + "/endpoint-descriptions");
    }

    /**
     * Returns the multimap of a registry from an interface name to the names of its endpoints.
     *
     * @param instance the Hazelcast member or client
     * @param registryName the registry name
     * @return the interfaces-to-endpoints multimap of the registry
     */
    public static MultiMap<String, String> getInterfacesEndpointsMultiMap(final HazelcastInstance instance,
            final String registryName) {
        return instance.getMultiMap(registryName + "/interfaces-endpoints");
    }

    /**
     * Returns the multimap of a registry from a service name to the names of its endpoints.
     *
     * @param instance the Hazelcast member or client
     * @param registryName the registry name
     * @return the services-to-endpoints multimap of the registry
     */
    public static MultiMap<String, String> getServicesEndpointsMultiMap(final HazelcastInstance instance,
            final String registryName) {
        return instance.getMultiMap(registryName + "/services-endpoints");
    }
}
