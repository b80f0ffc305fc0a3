package io.synora.amp.networking.resource;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.reflect.TypeToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.core.entity.EntityInternal;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.util.guava.Maybe;

/**
 * Reference counts objects. Keeps track of the reference per entity, so that the 'acquired' part of this registry
 * can be rebuilt (only) upon persistence rebind.
 */
public class ResourceRegistry {

    /**
     * Stores map for each entity Map<String name, Object value>.
     * Used to rebuild (only) the acquired part of the {@link GlobalResourceRegistry} on rebind.
     */
    static final AttributeSensor<Map<String, Object>> INSTANCE = Sensors.newSensor(
            new TypeToken<Map<String, Object>>() {},
            "network.security.internal.resources.registry.perEntity",
            "Per entity cache used for provisioning the network security infrastructure");

    private GlobalResourceRegistry globalRegistry;
    private Entity entity;
    /**
     * Lives in the entity's sensor, so it persists with the entity. Each key is counted once per
     * entity in the global registry.
     */
    private Map<String, Object> entityResources;

    public static ResourceRegistry getInstance(Entity entity) {
        ManagementContext mgmt = ((EntityInternal) entity).getManagementContext();
        GlobalResourceRegistry globalResourceRegistry = GlobalResourceRegistry.getInstance(mgmt);
        return new ResourceRegistry(globalResourceRegistry, entity);
    }

    public ResourceRegistry(GlobalResourceRegistry globalRegistry, Entity entity) {
        this.globalRegistry = globalRegistry;
        this.entity = entity;
        this.entityResources = getContainer(entity);
    }

    private Map<String, Object> getContainer(Entity entity) {
        // Constructs the collection only once, and never deletes the reference.
        Map<String, Object> container = entity.sensors().get(INSTANCE);
        // modify only installs a map when none exists, so concurrent constructors end up sharing
        // one map. That is why it is read again after.
        if (container == null) {
            entity.sensors().modify(INSTANCE, new ContainerConstructor());
        }
        return entity.sensors().get(INSTANCE);
    }

    /**
     * When entries/resources are created, for this entity, they call acquire so that it can be reused and
     * later released.
     * @return the number of references to this name.
     */
    public <T> int acquire(String name, T value) {
        synchronized (globalRegistry.getMutex()) {
            // Only a name new to this entity is counted globally. Replacing the value of a known
            // name leaves the count unchanged.
            if (entityResources.put(name, value) == null) {
                return globalRegistry.acquire(entity, name);
            } else {
                return globalRegistry.count(name);
            }
        }
    }

    /**
     * If the object to acquire already exists, then registers the new name/value reference. Otherwise does no-op.
     */
    public <T> int acquireIfExists(String name, T value) {
        synchronized (globalRegistry.getMutex()) {
            // Never introduces a name. If no entity holds it, nothing is stored and 0 is returned.
            if (globalRegistry.contains(name)) {
                return acquire(name, value);
            } else {
                return globalRegistry.count(name);
            }
        }
    }

    /**
     * When resources/entries are finished with, they call release.
     * @return whether the object is no longer used (false if nothing is being released).
     */
    public boolean release(String name) {
        synchronized (globalRegistry.getMutex()) {
            // Releasing a name this entity does not hold is a no-op and returns false.
            if (entityResources.remove(name) != null) {
                return globalRegistry.release(entity, name);
            } else {
                return false;
            }
        }
    }

    public <T> Collection<T> listForEntity(Class<T> type) {
        synchronized (globalRegistry.getMutex()) {
            // toList builds an immutable copy, so callers can iterate outside the lock.
            return FluentIterable
                    .from(entityResources.values())
                    .filter(type)
                    .toList();
        }
    }

    public <T> Collection<Map.Entry<String, T>> listForEntityEntries(Class<T> type) {
        synchronized (globalRegistry.getMutex()) {
            return (Collection) FluentIterable
                    .from(entityResources.entrySet())
                    .filter(entry -> type.isInstance(entry.getValue()))
                    .toList();
        }
    }

    public <T> T getForEntity(String name) {
        synchronized (globalRegistry.getMutex()) {
            // Unchecked cast: the wrong T shows up as a ClassCastException at the caller.
            return (T) entityResources.get(name);
        }
    }

    /**
     * Re-acquires this entity's resources in the {@link GlobalResourceRegistry}.
     * Should be called upon persistence rebind.
     */
    public void rebind() {
        synchronized (globalRegistry.getMutex()) {
            // Counts every name without checking. Calling this twice for one entity counts each
            // name twice.
            for (String name : entityResources.keySet()) {
                globalRegistry.acquire(entity, name);
            }
        }
    }

    private static class ContainerConstructor implements Function<Map<String, Object>, Maybe<Map<String, Object>>> {
        @Override
        public Maybe<Map<String, Object>> apply(Map<String, Object> input) {
            // Returning absent leaves an existing map untouched.
            if (input == null) {
                return Maybe.of(new HashMap<>());
            } else {
                return Maybe.absent("already exists");
            }
        }
    }

}
