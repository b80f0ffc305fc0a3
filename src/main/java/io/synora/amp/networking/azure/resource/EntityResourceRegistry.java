package io.synora.amp.networking.azure.resource;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.util.collections.MutableMap;
import org.apache.brooklyn.util.guava.Maybe;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.domain.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds references to the top network resources allocated by each entity.
 * 
 */
@Deprecated
public class EntityResourceRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(EntityResourceRegistry.class);
    
    /**
     * Class to ensure there is only one resource registry created per entity: a new registry is
     * only created when the entity's sensor has none yet.
     */
    private static class RegistryConstructor implements Function<EntityResourceRegistry, Maybe<EntityResourceRegistry>> {
        private Entity entity;
        
        public RegistryConstructor(Entity entity) {
            this.entity = entity;
        }
        
        @Override
        public Maybe<EntityResourceRegistry> apply(EntityResourceRegistry input) {
            if (input == null) {
                EntityResourceRegistry instance = new EntityResourceRegistry();
                LOG.debug("Created " + instance + " for " + entity);
                return Maybe.of(instance);
            } 
            // Absent leaves the existing registry in the sensor, so concurrent getInstance calls
            // on one entity end up sharing a single registry.
            return (Maybe.absent("already created"));
        }
    }
    
    /**
     * The sensor holds the registry object itself, so every caller for an entity works on the same
     * mutable maps.
     */
    static final AttributeSensor<EntityResourceRegistry> INSTANCE = 
            Sensors.newSensor(EntityResourceRegistry.class, "network.security.azure.entityResources", "A registry of the resources created for this entity");
    
    /**
     * Each map is guarded by its own monitor, and no lock spans several maps. Reads across maps
     * are not one consistent snapshot.
     */
    private Map<String, Subnet> subnets = MutableMap.of();
    private Map<String, VirtualNetwork> virtualNetworks = MutableMap.of();
    private Map<String, ResourceGroup> resourceGroups = MutableMap.of();
    
    /**
     * Region is read and written without any lock.
     */
    private Location region;

    /**
     * Get an instance of entity's resource registry. If one is not present then create it and store it in
     * the entity's sensor.
     */
    public static EntityResourceRegistry getInstance(Entity entity) {
        EntityResourceRegistry instance = entity.sensors().get(INSTANCE);
        if (instance != null) {
            return instance;
        }
        // The re-read returns whichever registry is in the sensor after modify, whether created
        // here or by another caller.
        entity.sensors().modify(INSTANCE, new RegistryConstructor(entity));
        return entity.sensors().get(INSTANCE);
    }

    /**
     * Unlike getInstance, this never creates a registry and returns null when none is stored.
     */
    public static EntityResourceRegistry getInstanceIfPresent(Entity entity) {
        return entity.sensors().get(INSTANCE);
    }

    /**
     * Removes the instance from the entity's sensors if present.
     */
    public static void removeInstance(Entity entity) {
        // Callers still holding the old registry keep using it. A later getInstance creates a
        // fresh, empty one.
        entity.sensors().set(INSTANCE, null);
    }

    /**
     * Register a {@link ResourceGroup}.
     * @param resourceGroupName The name of the resource group
     * @param resourceGroup The {@link ResourceGroup} to reference
     */
    public void addResourceGroup(String resourceGroupName, ResourceGroup resourceGroup) {
        LOG.trace("Registered resource group " + resourceGroupName + ": " + resourceGroup);
        synchronized (resourceGroups) {
            // Names must be unique within each map. A second add under an existing name throws
            // IllegalStateException and keeps the first entry.
            if (resourceGroups.putIfAbsent(resourceGroupName, resourceGroup) != null) {
                throw new IllegalStateException("Resource group " + resourceGroup + " already registered. No double-registrations allowed.");        
            }
        }
    }
    
    /**
     * Register a top-level virtual network.
     * @param vnetName The name of the virtual network
     * @param vnet The virtual network to reference
     */
    public void addVirtualNetwork(String vnetName, VirtualNetwork vnet) {
        LOG.trace("Registered virtual network " + vnetName + ": " + vnet);
        synchronized (virtualNetworks) {
            if (virtualNetworks.putIfAbsent(vnetName, vnet) != null) {
                throw new IllegalStateException("Virtual network resource " + vnet + " already registered. No double-registrations allowed.");        
            }
        }
    }

    /**
     * Register a top-level {@link Subnet}.
     * @param networkName The name of the subnet
     * @param subnet The subnet to reference
     */
    public void addSubnet(String networkName, Subnet subnet) {
        LOG.trace("Registered subnet " + networkName + ": " + subnet);
        synchronized (subnets) {
            if (subnets.putIfAbsent(networkName, subnet) != null) {
                throw new IllegalStateException("Subnet resource " + subnet + " already registered. No double-registrations allowed.");        
            }
        }
    }

    /**
     * This returns null for an unregistered name, as do the other single lookups.
     */
    public ResourceGroup getResourceGroup(String name) {
        synchronized (resourceGroups) {
            return resourceGroups.get(name);
        }
    }
    public Subnet getSubnet(String name) {
        synchronized (subnets) {
            return subnets.get(name);
        }
    }
    public VirtualNetwork getVirtualNetwork(String name) {
        synchronized (virtualNetworks) {
            return virtualNetworks.get(name);
        }
    }
    
    public Collection<ResourceGroup> getResourceGroups() {
        synchronized (resourceGroups) {
            // The values are copied under the lock, so callers can iterate without locking and do
            // not see later additions.
            return ImmutableList.copyOf(resourceGroups.values());
        }
    }
    public Collection<Subnet> getSubnets() {
        synchronized (subnets) {
            return ImmutableList.copyOf(subnets.values());
        }
    }
    public Collection<VirtualNetwork> getVirtualNetworks() {
        synchronized (virtualNetworks) {
            return ImmutableList.copyOf(virtualNetworks.values());
        }
    }

    public Location getRegion() {
        return region;
    }
    public void setRegion(Location region) {
        this.region = region;
    }
}
