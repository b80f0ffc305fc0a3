/*
 * Forwards each visualizer call to every NetworkSecurityVisualizer in an application. getInstance
 * gathers them from the application down; addEntityToGroup, publishGroupAccess and removeEntity
 * pass their arguments unchanged to each in turn, and do nothing if none were found.
 */
package io.synora.amp.networking.entity;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.core.entity.Entities;
import org.jclouds.net.domain.IpPermission;

public class NetworkSecurityVisualizerDelegate {

    private Iterable<NetworkSecurityVisualizer> visualizers;

    public static NetworkSecurityVisualizerDelegate getInstance(Entity entity) {
        // Searching from the application rather than the entity finds visualizers anywhere in the
        // same application, the application itself included.
        Iterable<NetworkSecurityVisualizer> visualizers = Entities.descendantsAndSelf(entity.getApplication(), NetworkSecurityVisualizer.class);
        return new NetworkSecurityVisualizerDelegate(visualizers);
    }

    public NetworkSecurityVisualizerDelegate(Iterable<NetworkSecurityVisualizer> visualizers) {
        this.visualizers = visualizers;
    }

    public void addEntityToGroup(String groupName, Entity entity) {
        for (NetworkSecurityVisualizer visualizer : visualizers) {
            visualizer.addEntityToGroup(groupName, entity);
        }
    }

    /**
     * The network name becomes each visualizer's group name, matching groups that addEntityToGroup
     * made under that name.
     */
    public void publishGroupAccess(String networkName, Entity entity, Collection<IpPermission> permissions) {
        for (NetworkSecurityVisualizer visualizer : visualizers) {
            visualizer.publishGroupAccess(networkName, entity, permissions);
        }
    }

    public void removeEntity(Entity entity) {
        for (NetworkSecurityVisualizer visualizer : visualizers) {
            visualizer.removeEntity(entity);
        }
    }

}
