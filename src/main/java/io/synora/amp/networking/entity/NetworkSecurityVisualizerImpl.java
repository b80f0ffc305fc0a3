package io.synora.amp.networking.entity;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.reflect.TypeToken;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.entity.Group;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.core.entity.Attributes;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.core.entity.lifecycle.Lifecycle;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.entity.group.BasicGroup;
import org.apache.brooklyn.entity.stock.BasicEntityImpl;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSecurityVisualizerImpl extends BasicEntityImpl implements NetworkSecurityVisualizer {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkSecurityVisualizerImpl.class);

    /** An arbitrary object to use for synchronisation when creating and destroying subgroups. */
    private final Object subgroupLock = new Object[0];

    static final AttributeSensor<Multimap<Entity, IpPermission>> GROUP_TARGETS = Sensors.newSensor(
            new TypeToken<Multimap<Entity, IpPermission>>() { },
            "group.targets",
            "Connections a group may make to an entity");

    @Override
    public void init() {
        super.init();
        // The state is set during init, so the entity reports running without a start step.
        sensors().set(Attributes.SERVICE_STATE_ACTUAL, Lifecycle.RUNNING);
    }

    @Override
    public Group getOrCreateGroup(String groupName) {
        checkNotNull(groupName, "groupName");
        synchronized (subgroupLock) {
            Group group = getGroupNamed(groupName);
            if (group == null) {
                LOG.info("Creating subgroup for group " + groupName);
                EntitySpec<BasicGroup> newGroup = EntitySpec.create(BasicGroup.class)
                            .displayName(groupName);
                group = addChild(newGroup);

                // Set values drop duplicate permissions for the same entity. The synchronised
                // wrapper guards readers of the sensor, which do not hold subgroupLock.
                SetMultimap<Entity, IpPermission> targets = MultimapBuilder.hashKeys().hashSetValues().build();
                targets = Multimaps.synchronizedSetMultimap(targets);
                // This is set while the lock is held, so getOrCreateGroup never returns a group
                // that lacks targets.
                group.sensors().set(GROUP_TARGETS, targets);
            }
            return group;
        }
    }

    @Override
    public void addEntityToGroup(String groupName, Entity entity) {
        checkNotNull(entity, "entity");
        checkNotNull(groupName, "groupName");
        LOG.debug("Adding {} to {}", entity, groupName);
        // Under subgroupLock, so removeEntity cannot destroy the group between its lookup and the
        // add.
        synchronized (subgroupLock) {
            Group group = getOrCreateGroup(groupName);
            group.addMember(entity);
        }
    }

    @Override
    public void publishGroupAccess(String groupName, Entity entity, Collection<IpPermission> permissions) {
        checkNotNull(entity, "entity");
        checkNotNull(permissions, "permissions");
        checkNotNull(groupName, "groupName");
        // Under subgroupLock, as in addEntityToGroup.
        synchronized (subgroupLock) {
            Group group = getOrCreateGroup(groupName);
            LOG.debug("{} allows ingress from {} with {}", new Object[] { entity, groupName, permissions });
            Multimap<Entity, IpPermission> targets = group.sensors().get(GROUP_TARGETS);
            targets.putAll(entity, permissions);
        }
    }

    /**
     * Loop over all child entities of this visualizer, match those of {@link Group} type and return the
     * instance which display name matches the one given.
     * @return null if not found.
     */
    private Group getGroupNamed(String groupName) {
        checkNotNull(groupName, "groupName");
        for (Entity child : getChildren()) {
            // The first matching child that is a Group is returned. A non-Group child with the
            // same name is skipped.
            if (child.getDisplayName().equals(groupName) && child instanceof Group) {
                return (Group) child;
            }
        }
        return null;
    }

    @Override
    public void removeEntity(Entity entity) {
        checkNotNull(entity, "entity");
        // subgroupLock is held, so two entities that leave one group at once cannot both see it
        // empty and destroy it.
        synchronized (subgroupLock) {
            for (Entity child : getChildren()) {
                // This is null for children whose targets were never set, for example those not
                // created by getOrCreateGroup.
                Multimap<Entity, IpPermission> targets = child.sensors().get(GROUP_TARGETS);
                if (targets != null) {
                    targets.removeAll(entity);
                }
                if (child instanceof Group) {
                    Group group = (Group) child;
                    // A group is destroyed only when this call removed a member and left it empty.
                    // Groups that never had members remain. A later add recreates a destroyed group
                    // with empty targets.
                    if (group.removeMember(entity)) {
                        LOG.debug("Removed {} from {}", new Object[] { entity, group.getDisplayName() });
                        if (group.getCurrentSize() == 0) {
                            Entities.destroy(group);
                        }
                    }
                }
            }
        }
    }

}
