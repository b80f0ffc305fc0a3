package io.synora.amp.networking.azure.resource;

import com.google.common.base.Function;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.reflect.TypeToken;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.util.guava.Maybe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A registry of resources created in an application.
 *
 * <p>
 *     This class uses reference counting of application resources, specifically:
 *     <ul>
 *         <li>Resources held by an entity are added by its id to a sensor</li>
 *         <li>If the acquired resource has already been created by another entity, it
 *         is noted so that it can't be removed before it's not used by any entity</li>
 *     </ul>
 *
 * </p>
 *
 */
@Deprecated
public class ApplicationResourceRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationResourceRegistry.class);

    /**
     * Passed to sensors().modify. It returns a new empty container only when the sensor has no
     * value. Otherwise it returns absent, so an existing container and its counts are kept.
     */
    private static class ContainerConstructor implements Function<Multiset<String>, Maybe<Multiset<String>>> {
        @Override
        public Maybe<Multiset<String>> apply(Multiset<String> input) {
            if (input == null) {
                return Maybe.of(HashMultiset.<String>create());
            } else {
                return Maybe.absent("already exists");
            }
        }
    }

    static final AttributeSensor<Multiset<String>> INSTANCE =
            Sensors.newSensor(new TypeToken<Multiset<String>>() {}, "network.security.azure.allocatedResources",
            "Per application container of reference counted application resources");

    /**
     * The reference counted resource ids, shared with the application's {@link #INSTANCE} sensor.
     */
    private Multiset<String> resources;

    /**
     * If the container has not been created for this application, create it and store it in
     * {@link #INSTANCE} attribute. Then return a registry backed by that container.
     */
    static ApplicationResourceRegistry getInstance(Entity entity) {
        // We need parent app because all resource operations are treated on an application level.
        final Entity app = entity.getApplication();
        final Multiset<String> container = app.sensors().get(INSTANCE);

        // Reading first avoids calling modify on every lookup. The re-read below returns whichever
        // container ended up in the sensor, including one another caller just created.
        if (container == null) {
            app.sensors().modify(INSTANCE, new ContainerConstructor());
        }

        return new ApplicationResourceRegistry(app.sensors().get(INSTANCE));
    }

    /**
     * Removes the instance from the application's sensors.
     */
    public static void removeInstance(Entity entity) {
        // We need parent app because all resource operations are treated on an application level.
        final Entity app = entity.getApplication();
        // Registries that already hold the container keep counting into it. The next getInstance
        // creates a new, empty container for the application.
        app.sensors().set(INSTANCE, null);
    }

    /**
     * By creating the class through {@link #getInstance(Entity)} method you ensure that
     * the underlying mechanics will work correctly,
     *
     * @param resources multiset of reference counted resource ids
     */
    public ApplicationResourceRegistry(Multiset<String> resources) {
        this.resources = resources;
    }

    /**
     * Called *after* a resource has been created.
     * Makes sure that acquired resources are not accidentally removed.
     * @return how many times the resource has been acquired
     */
    public int acquire(String id) {
        // This locks the shared multiset itself, so every registry backed by the same application
        // container is serialised on one monitor.
        synchronized (resources) {
            resources.add(id);
            return resources.count(id);
        }
    }

    /**
     * Only acquire an already acquired resource.
     * @return how many times the resource has been acquired, or -1 if it was not acquired before
     */
    public int acquireIfExists(String id) {
        // The check and the add run under one lock, so a concurrent release cannot drop the last
        // reference between them. acquire re-enters the same monitor.
        synchronized (resources) {
            if (isAcquired(id)) {
                return acquire(id);
            }
        }
        return -1;
    }

    /**
     * Called *before* a resource is deleted.
     * Releases the resource id. If the resource is no longer held by anyone then the resource itself can be released.
     * @return 'true' if the resources can be released or 'false' if still in use
     */
    public boolean release(String id) {
        synchronized (resources) {
            // This removes one occurrence and returns false if the id was not held. Example: an id
            // acquired twice gives false on the first release, true on the second and false on a
            // third.
            boolean removed = resources.remove(id);
            return removed && ! resources.contains(id);
        }
    }

    public boolean isAcquired(String id) {
        synchronized (resources) {
            return resources.contains(id);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // This only logs. Nothing is released here.
        if (!resources.isEmpty()) {
            LOG.info("Finalizing resources with existing references (cloud resources will leak): {}.", resources);
        }
    }
}
