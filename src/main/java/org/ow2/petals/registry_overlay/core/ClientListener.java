package org.ow2.petals.registry_overlay.core;

import com.hazelcast.core.Client;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import org.ow2.petals.registry_overlay.api.DataModelApi;

/**
 * The client listener of a registry overlay node: drops the registry data of a disconnected client, unless
 * another connected client still uses that registry.
 */
public class ClientListener implements com.hazelcast.core.ClientListener {

    private final HazelcastInstance instance;

    /**
     * Creates the listener.
     *
     * @param instance the Hazelcast member of the node
     */
    public ClientListener(final HazelcastInstance instance) {
        this.instance = instance;
    }

    /**
     * Does nothing: a client writes its registry data itself.
     */
    @Override
    public void clientConnected(final Client client) {
        // Nothing to do on a connection.
    }

    /**
     * Removes the client's entry from the clients map, and the data of its registry when no other client uses
     * that registry.
     */
    @Override
    public void clientDisconnected(final Client client) {
        final IMap<String, String> clients = DataModelApi.getClientsMap(this.instance);
        final String registryName = clients.remove(client.getUuid());
        if (registryName != null && !clients.containsValue(registryName)) {
            DataModelApi.getEndpointsMap(this.instance, registryName).clear();
            DataModelApi.getEndpointDescriptionsMap(this.instance, registryName).clear();
            DataModelApi.getInterfacesEndpointsMultiMap(this.instance, registryName).clear();
            DataModelApi.getServicesEndpointsMultiMap(this.instance, registryName).clear();
            DataModelApi.getTopologiesMap(this.instance).delete(registryName);
        }
    }
}
