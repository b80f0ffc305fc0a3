/*
 * Adapts the GCE firewall logic to the EntitySecurityHandler callbacks: obtain runs a fresh
 * GceInitializer, release and rollback after an obtain error run a GceCleanup, and rebind restores
 * the entity's ResourceRegistry. One GceManagementNetworkHandler is created per handler and shared
 * by every initializer and cleanup it starts, so that handler's mutex and HA member set cover all
 * entities served here.
 */
package io.synora.amp.networking.impl.gce;

import io.synora.amp.networking.EntitySecurityHandler;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.resource.ResourceRegistry;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GceHandler implements EntitySecurityHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GceHandler.class);

    GceManagementNetworkHandler managementNetworkHandler;

    public GceHandler(ManagementContext mgmt) {
        this.managementNetworkHandler = new GceManagementNetworkHandler(mgmt);
    }

    @Override
    public synchronized void obtain(EntitySecurityInput input) {
        LOG.debug("Initializing amp-networking NetworkSecurityCustomizer for entity {}.", input.getEntity());
        GceInitializer init = new GceInitializer(input, managementNetworkHandler);
        init.apply();
    }

    @Override
    public void release(JcloudsMachineLocation machine, Entity entity) {
        LOG.debug("Tearing down amp-networking NetworkSecurityCustomizer for entity {}.", entity);
        // The machine's parent JcloudsLocation supplies the compute service used for the deletes.
        new GceCleanup(machine.getParent(), entity, managementNetworkHandler).apply();
    }

    @Override
    public HaStatePoller.StateChangeCallback getHaStateChangeListener() {
        // Returning the management handler lets HA membership changes reach its onMembersChange,
        // which rewrites the management-ingress firewall rules.
        return managementNetworkHandler;
    }

    @Override
    public void registerLocation(JcloudsMachineLocation location, Entity entity) {
        LOG.debug("Rebinding amp-networking NetworkSecurityCustomizer for entity {}.", entity);
        ResourceRegistry.getInstance(entity).rebind();
    }

    @Override
    public void postObtain(JcloudsMachineLocation machine, Entity entity) {
        //NOOP
    }

    @Override
    public void postReleaseOnObtainError(JcloudsLocation location, Entity entity) {
        LOG.debug("Rolling back changes made by GceInitializer due to previous failure for entity {}.", entity);
        new GceCleanup(location, entity, managementNetworkHandler).apply();
    }
}
