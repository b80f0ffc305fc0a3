package io.synora.amp.networking;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;

/**
 * Per-cloud strategy for the network security around an entity's machines. The factory keeps one
 * instance per management context, so one handler serves every entity and location of that kind.
 */
public interface EntitySecurityHandler {

    /**
     * Create/Update required network resources for the Entity.
     *
     * @param entityNetworkInput input to create/update network resources for the entity
     */
    void obtain(EntitySecurityInput entityNetworkInput);

    /**
     * Optional steps to run after obtain has been successfully completed.
     *
     * @param location entity's machine location
     * @param entity   entity
     */
    void postObtain(JcloudsMachineLocation location, Entity entity);

    /**
     * Release resources used by a specific entity.
     *
     * @param location entity location
     * @param entity   the entity
     */
    void release(JcloudsMachineLocation location, Entity entity);

    /**
     * Handle cleanup when there have been network manipulation errors.
     * @param location entity's location
     * @param entity the entity
     */
    void postReleaseOnObtainError(JcloudsLocation location, Entity entity);

    /**
     * Get the {@link HaStatePoller.StateChangeCallback} for changes in the HA state, bringing the
     * network rules up to date with new IPs.
     *
     * @return the {@link HaStatePoller.StateChangeCallback} for changes in the HA state.
     */
    HaStatePoller.StateChangeCallback getHaStateChangeListener();

    /**
     * Register a location with the {@link EntitySecurityHandler}, recording the node
     * (i.e. the entities which have been created there).
     *
     * @param location the location.
     * @param node the node.
     */
    void registerLocation(JcloudsMachineLocation location, Entity node);
}
