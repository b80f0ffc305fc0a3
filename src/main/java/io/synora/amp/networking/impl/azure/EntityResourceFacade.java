/*
 * Gives typed, name-keyed access to the Azure resource groups, virtual networks, subnets and
 * region that are stored in an entity's ResourceRegistry. getInstance fetches the entity's
 * registry, copies into it any entries held in an older EntityResourceRegistry, and only then
 * wraps the registry. Each add, get, list and release method passes straight through to acquire,
 * acquireIfExists, getForEntity, listForEntity or release on that one registry. isRangeAllocated
 * reads the stored subnets back to test a CIDR range against each subnet's address prefix.
 */
package io.synora.amp.networking.impl.azure;

import io.synora.amp.networking.azure.resource.ApplicationResourceRegistry;
import io.synora.amp.networking.azure.resource.EntityResourceRegistry;
import io.synora.amp.networking.resource.ResourceRegistry;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.domain.Location;

/**
 * A facade on a {@link ResourceRegistry} that organizes resources to be written to and looked
 * up by resource name. 
 */
public class EntityResourceFacade {
    
    private ResourceRegistry resourceRegistry;

    /**
     * Being static synchronized, concurrent calls migrate one at a time. Each call returns a new
     * facade object over the registry that ResourceRegistry.getInstance gives for the entity.
     */
    public static synchronized EntityResourceFacade getInstance(Entity entity) {
        final ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);
        migrateDeprecatedRegistryIfPresent(entity, resourceRegistry);

        return new EntityResourceFacade(resourceRegistry);
    }

    /**
     * Copies resource groups, then virtual networks, then subnets, each keyed by its own name().
     * It then removes both the EntityResourceRegistry and the ApplicationResourceRegistry
     * instances for the entity. When no older registry is present, it changes nothing.
     */
    public static void migrateDeprecatedRegistryIfPresent(Entity entity, ResourceRegistry resourceRegistry) {
        EntityResourceRegistry entityResourceRegistryDeprecated = EntityResourceRegistry.getInstanceIfPresent(entity);
        if (entityResourceRegistryDeprecated != null) {
            for (ResourceGroup resourceGroup : entityResourceRegistryDeprecated.getResourceGroups()) {
                resourceRegistry.acquire(resourceGroup.name(), resourceGroup);
            }
            for (VirtualNetwork vnet : entityResourceRegistryDeprecated.getVirtualNetworks()) {
                resourceRegistry.acquire(vnet.name(), vnet);
            }
            for (Subnet subnet : entityResourceRegistryDeprecated.getSubnets()) {
                resourceRegistry.acquire(subnet.name(), subnet);
            }
            EntityResourceRegistry.removeInstance(entity);
            ApplicationResourceRegistry.removeInstance(entity);
        }
    }

    public EntityResourceFacade(ResourceRegistry resourceRegistry) {
        this.resourceRegistry = resourceRegistry;
    }
    
    /**
     * The registry's int result is returned unchanged, and the same holds for every add method
     * below.
     */
    public int addResourceGroupIfExists(String resourceGroupName, ResourceGroup resourceGroup) {
        return resourceRegistry.acquireIfExists(resourceGroupName, resourceGroup);
    }

    public int addResourceGroup(String resourceGroupName, ResourceGroup resourceGroup) {
        return resourceRegistry.acquire(resourceGroupName, resourceGroup);
    }

    public ResourceGroup getResourceGroup(String resourceGroupName) {
        return resourceRegistry.getForEntity(resourceGroupName);
    }

    public Collection<ResourceGroup> getResourceGroups() {
        return resourceRegistry.listForEntity(ResourceGroup.class);
    }

    public boolean releaseResourceGroup(String resourceGroupName) {
        return resourceRegistry.release(resourceGroupName);
    }

    public int addVirtualNetworkIfExists(String virtualNetworkName, VirtualNetwork vnet) {
        return resourceRegistry.acquireIfExists(virtualNetworkName, vnet);
    }

    public int addVirtualNetwork(String virtualNetworkName, VirtualNetwork vnet) {
        return resourceRegistry.acquire(virtualNetworkName, vnet);
    }

    public VirtualNetwork getVirtualNetwork(String virtualNetworkName) {
        return resourceRegistry.getForEntity(virtualNetworkName);
    }

    public Collection<VirtualNetwork> getVirtualNetworks() {
        return resourceRegistry.listForEntity(VirtualNetwork.class);
    }

    public boolean releaseVirtualNetwork(String virtualNetworkName) {
        return resourceRegistry.release(virtualNetworkName);
    }

    public int addSubnet(String subnetName, Subnet subnet) {
        return resourceRegistry.acquire(subnetName, subnet);
    }

    public Subnet getSubnet(String subnetName) {
        return resourceRegistry.getForEntity(subnetName);
    }

    public Collection<Subnet> getSubnets() {
        return resourceRegistry.listForEntity(Subnet.class);
    }

    public boolean releaseSubnet(String subnetName) {
        return resourceRegistry.release(subnetName);
    }

    public boolean isRangeAllocated(Cidr range) {
        for (Subnet subnet : getSubnets()) {
            Cidr subnetCidr = new Cidr(subnet.properties().addressPrefix());
            if (subnetCidr.contains(range) || range.contains(subnetCidr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The region is stored under the literal name region, in the same name space as the resources
     * above.
     */
    public void setRegion(Location region) {
        resourceRegistry.acquire("region", region);
    }

    public Location getRegion() {
        return resourceRegistry.getForEntity("region");
    }

    public void releaseRegion() {
        resourceRegistry.release("region");
    }
}
