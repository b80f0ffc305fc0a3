/*
 * Keeps one shared registry per management context, created on first use and stored in its
 * scratchpad, mapping each resource name to the entities that hold it. Its methods are not
 * synchronized, so callers such as ResourceRegistry hold getMutex() around every call. Each
 * operation first runs a timed sweep that drops entries for entities no longer managed, at most
 * once per timer period. Release also sweeps the single name it touches before removing the
 * caller's entry.
 */
package io.synora.amp.networking.resource;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.Scratchpad;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.time.CountdownTimer;
import org.apache.brooklyn.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reference counts resource names per entity, kept in the management context's scratchpad.
 * Entries held by entities that are no longer managed are cleared periodically.
 */
class GlobalResourceRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalResourceRegistry.class);

    /**
     * Scratchpad key under which getInstance stores the shared instance.
     */
    public static ConfigKey<GlobalResourceRegistry> INSTANCE = ConfigKeys.newConfigKey(GlobalResourceRegistry.class,
            "network.security.internal.resources.registry",
            "A central place to reference count objects used for provisioning the network security infrastructure");

    // Controls how often entries of unmanaged entities are cleared.
    private CountdownTimer vacuumTimer = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);

    // Entities referencing each resource name.
    private Multimap<String, Entity> resources = ArrayListMultimap.create();

    /**
     * Lock that callers hold around each call, because the ArrayListMultimap underneath is not
     * thread safe.
     */
    private Object mutex = new Object();

    /**
     * Synchronized on the class, so two concurrent first calls cannot each store their own
     * instance.
     */
    public static synchronized GlobalResourceRegistry getInstance(ManagementContext mgmt) {
        Scratchpad scratchpad = mgmt.getScratchpad();
        GlobalResourceRegistry instance = scratchpad.get(INSTANCE);
        if (instance == null) {
            instance = new GlobalResourceRegistry();
            scratchpad.put(INSTANCE, instance);
        }
        return instance;
    }

    Object getMutex() {
        return mutex;
    }

    int acquire(Entity entity, String name) {
        vacuum();
        // An ArrayListMultimap keeps duplicates, so the same entity can count twice: acquire(e1,
        // "web") returns 1, and a second acquire(e1, "web") returns 2.
        resources.put(name, entity);
        return count(name);
    }

    boolean contains(String name) {
        vacuum();
        return resources.containsKey(name);
    }

    /**
     * @return true when all have been counted down to zero references of this name.
     */
    boolean release(Entity entity, String name) {
        vacuum();
        // Drops unmanaged holders first, so they cannot keep the name alive. With "web" held by e1
        // and unmanaged e2, release(e1, "web") returns true.
        vacuumKey(name);
        boolean removed = resources.remove(name, entity);
        // Removes one occurrence only. With "web" held by e1 and e2, release(e1) returns false and
        // a later release(e2) returns true. An entity that did not hold the name gets false even
        // when no one else holds it.
        return removed && !resources.containsKey(name);
    }

    int count(String name) {
        vacuum();
        // get returns an empty view for an unknown name, so the count is 0 rather than a null.
        return resources.get(name).size();
    }

    private void vacuumKey(String name) {
        Collection<String> removedItems = MutableList.of();
        // The iterator runs over a live view, so removing through it deletes the entry from the
        // multimap itself.
        Iterator<Entity> iterator = resources.get(name).iterator();
        while (iterator.hasNext()) {
            Entity entity = iterator.next();
            if (!Entities.isManaged(entity)) {
                iterator.remove();
                removedItems.add(name + "@" + entity.getId());
            }
        }
        if (!removedItems.isEmpty()) {
            LOG.debug("Removed the following resource@entity-id entries for unmanaged entities {}. " +
                            "The resources haven't leaked as there are still existing valid references. Could've been " +
                            "caused by a previous demotion, keeping the unamanged entities around.",
                    removedItems);
        }
    }

    /**
     * Once the timer has expired, clears entries whose entities are no longer managed.
     */
    private void vacuum() {
        // Until the timer expires, the sweep costs a single check.
        if (vacuumTimer.isExpired()) {
            Collection<String> removedItems = MutableList.of();
            Iterator<Map.Entry<String, Entity>> iterator = resources.entries().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Entity> entry = iterator.next();
                if (!Entities.isManaged(entry.getValue())) {
                    iterator.remove();
                    removedItems.add(entry.getKey() + "@" + entry.getValue().getId());
                }
            }

            if (!removedItems.isEmpty()) {
                LOG.info("Removed the following resource@entity-id entries for unmanaged entities {}. "
                                + "This means the resources could have leaked. "
                                + "Could happen after unmanaging entities.",
                        removedItems);
            }

            // Restarts with the same limit, so sweeps stay spaced by that period from the last
            // sweep, not from construction.
            vacuumTimer = CountdownTimer.newInstanceStarted(vacuumTimer.getLimit());
        }
    }

}
