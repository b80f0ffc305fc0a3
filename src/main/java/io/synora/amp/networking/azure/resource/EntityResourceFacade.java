/*
 * Tracks the Azure resource groups, virtual networks and subnets used by one entity, joining two
 * registries: the entity registry maps names to resource objects, and the application registry is
 * keyed by resource id. Each add call records the resource by name in the entity registry and then
 * acquires its id in the application registry, returning that registry's int result. Release calls
 * take an id and touch only the application registry, so entity-level entries stay in place.
 * getInstance builds both registries from the same entity; the constructor lets callers supply
 * their own.
 */
package io.synora.amp.networking.azure.resource;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;

public class EntityResourceFacade {

    private ApplicationResourceRegistry appRegistry;
    private EntityResourceRegistry entityRegistry;

    public static EntityResourceFacade getInstance(Entity entity) {
        return new EntityResourceFacade(
                ApplicationResourceRegistry.getInstance(entity),
                EntityResourceRegistry.getInstance(entity)
        );
    }

    public EntityResourceFacade(ApplicationResourceRegistry appRegistry, EntityResourceRegistry entityRegistry) {
        this.appRegistry = appRegistry;
        this.entityRegistry = entityRegistry;
    }


    /**
     * Unlike addResourceGroup, the id is passed to acquireIfExists, but the entity registry entry
     * is written the same way in both cases.
     */
    public int addResourceGroupIfExists(String resourceGroupName, ResourceGroup resourceGroup) {
        entityRegistry.addResourceGroup(resourceGroupName, resourceGroup);
        return appRegistry.acquireIfExists(resourceGroup.id());
    }

    public int addResourceGroup(String resourceGroupName, ResourceGroup resourceGroup) {
        entityRegistry.addResourceGroup(resourceGroupName, resourceGroup);
        return appRegistry.acquire(resourceGroup.id());
    }

    public ResourceGroup getResourceGroup(String resourceGroupName) {
        return entityRegistry.getResourceGroup(resourceGroupName);
    }

    public Collection<ResourceGroup> getResourceGroups() {
        return entityRegistry.getResourceGroups();
    }

    /**
     * The argument is a resource id, not the name used when adding, and the entity registry is
     * left unchanged.
     */
    public boolean releaseResourceGroup(String resourceGroupId) {
        return appRegistry.release(resourceGroupId);
    }

    public int addVirtualNetworkIfExists(String virtualNetworkName, VirtualNetwork vnet) {
        entityRegistry.addVirtualNetwork(virtualNetworkName, vnet);
        return appRegistry.acquireIfExists(vnet.id());
    }

    public int addVirtualNetwork(String virtualNetworkName, VirtualNetwork vnet) {
        entityRegistry.addVirtualNetwork(virtualNetworkName, vnet);
        return appRegistry.acquire(vnet.id());
    }

    public VirtualNetwork getVirtualNetwork(String virtualNetworkName) {
        return entityRegistry.getVirtualNetwork(virtualNetworkName);
    }

    public Collection<VirtualNetwork> getVirtualNetworks() {
        return entityRegistry.getVirtualNetworks();
    }

    /**
     * Takes the vnet id, matching what addVirtualNetwork acquired, not the name it was registered
     * under.
     */
    public boolean releaseVirtualNetwork(String virtualNetworkId) {
        return appRegistry.release(virtualNetworkId);
    }

    public int addSubnet(String subnetName, Subnet subnet) {
        entityRegistry.addSubnet(subnetName, subnet);
        return appRegistry.acquire(subnet.id());
    }

    public Subnet getSubnet(String subnetName) {
        return entityRegistry.getSubnet(subnetName);
    }

    public Collection<Subnet> getSubnets() {
        return entityRegistry.getSubnets();
    }

    public boolean releaseSubnet(String subnetId) {
        return appRegistry.release(subnetId);
    }

    public boolean isRangeAllocated(Cidr range) {
        for (Subnet subnet : entityRegistry.getSubnets()) {
            Cidr subnetCidr = new Cidr(subnet.properties().addressPrefix());
            if (subnetCidr.contains(range) || range.contains(subnetCidr)) {
                return true;
            }
        }
        return false;
    }

}
