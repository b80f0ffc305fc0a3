package io.synora.amp.networking.entity;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.Group;
import org.apache.brooklyn.api.entity.ImplementedBy;
import org.apache.brooklyn.entity.stock.BasicEntity;
import org.jclouds.net.domain.IpPermission;

/**
 * Brooklyn builds NetworkSecurityVisualizerImpl for specs of this interface. Groups are child
 * entities found by display name, so the groupName and groupId arguments below are display names,
 * not entity ids.
 */
@ImplementedBy(NetworkSecurityVisualizerImpl.class)
public interface NetworkSecurityVisualizer extends BasicEntity {

    /**
     * Creates (if one doesn't exist) or returns a child group entity which represents an
     * imaginary security group.
     *
     * @param groupName Id of the group.
     */
    Group getOrCreateGroup(String groupName);

    /**
     * Add an entity to a child group of this entity with the given <code>groupName</code> as display name.
     */
    void addEntityToGroup(String groupName, Entity entity);

    /**
     * Remove an entity from all child groups and their published group access.
     */
    void removeEntity(Entity entity);

    /**
     * Publish that the group <code>groupId</code> may connect to the given <code>sourceEntity</code>
     * with the given permissions.
     * This can be used to signify e.g. an imaginary firewall.
     */
    void publishGroupAccess(String groupId, Entity sourceEntity, Collection<IpPermission> permissions);

}
