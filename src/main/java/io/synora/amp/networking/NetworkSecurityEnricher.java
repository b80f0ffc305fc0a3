/*
 * Attached to entities by NetworkSecurityCustomizer.apply, this enricher walks its entity and all
 * descendants when it is set. For each one whose machine location is a jclouds machine, it hands
 * that machine to the entity's NetworkSecurityCustomizer for registration with the security
 * handler.
 */
package io.synora.amp.networking;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntityLocal;
import org.apache.brooklyn.api.location.MachineLocation;
import org.apache.brooklyn.core.enricher.AbstractEnricher;
import org.apache.brooklyn.core.location.Locations;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.util.guava.Maybe;

public class NetworkSecurityEnricher extends AbstractEnricher {
    @Override
    public void setEntity(final EntityLocal entity) {
        super.setEntity(entity);
        rebindEntity(entity);
    }

    /**
     * Children are visited even when the parent has no jclouds machine or no customizer; a child
     * is registered only if its own provisioning properties hold the customizer.
     */
    public void rebindEntity(Entity entity) {

        Maybe<MachineLocation> machineLocation = Locations.findUniqueMachineLocation(entity.getLocations());
        if (machineLocation.isPresent() && machineLocation.get() instanceof JcloudsMachineLocation) {
            NetworkSecurityCustomizer customizer = NetworkSecurityCustomizer.findCustomizer(entity);
            if (customizer != null) {
                customizer.registerLocation((JcloudsMachineLocation) machineLocation.get(), entity);
            }
        }

        for (Entity child : entity.getChildren()) {
            rebindEntity(child);
        }
    }
}
