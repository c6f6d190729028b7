/*
 * A stand-in for the outside class Topology, the topology of a registry. Only its no-argument constructor is
 * called; it is stored in a Hazelcast map, so it is Serializable.
 */
package org.ow2.petals.topology.generated;

import java.io.Serializable;

/**
 * Stand-in for the topology of a registry.
 */
public class Topology implements Serializable {

    private static final long serialVersionUID = 1L;
}
