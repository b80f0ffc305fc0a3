/*
 * Tears down the Azure network resources recorded for one entity: its security group, then the
 * subnets, virtual networks and resource groups held in the entity's EntityResourceFacade. apply
 * is the only entry point and runs tearDownNetworkSecurity. Each kind of resource goes through a
 * matching delete helper. Each helper gets a retrying API for the entity and location, issues the
 * delete, then fetches the resource again. It then blocks in AzureInitializer while the resource's
 * state is "Deleting". Subnets are handled before virtual networks, and resource groups last,
 * since the subnet helper relies on a later network or group delete to remove a subnet it failed
 * to delete.
 */
package io.synora.amp.networking.impl.azure;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.azurecompute.arm.features.NetworkSecurityGroupApi;
import org.jclouds.azurecompute.arm.features.ResourceGroupApi;
import org.jclouds.azurecompute.arm.features.SubnetApi;
import org.jclouds.azurecompute.arm.features.VirtualNetworkApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureCleanup {

    /**
     * Provisioning state passed to each AzureInitializer.blockOn… call, so each delete helper
     * waits on the resource while it is in this state.
     */
    private static final String PROVISIONING_STATE_DELETING = "Deleting";

    private static final Logger LOG = LoggerFactory.getLogger(AzureCleanup.class);

    private Entity entity;
    private JcloudsLocation location;

    public AzureCleanup(JcloudsLocation location, Entity entity) {
        this.entity = entity;
        this.location = location;
    }

    public void apply() {
        tearDownNetworkSecurity();
    }

    private void tearDownNetworkSecurity() {
        // set returns the sensor's previous value, so this reads and clears the security group
        // definition in one call. A null result means no group was recorded, and the group delete
        // below is skipped.
        SecurityGroupDefinition sgDef = entity.sensors().set(AzureHandler.SECURITY_GROUP, null);
        LOG.debug("Releasing NetworkSecurityCustomizer resources for entity {}.", entity);

        // Only the first failure is kept and rethrown after the security group and all three
        // loops, so one failed delete does not stop the rest. Later failures are only logged.
        Exception tothrow = null;
        if (sgDef != null) {
            try {
                deleteSecurityGroup(entity, location, sgDef.getName());
            } catch (Exception e) {
                LOG.error("Problem deleting security group "+sgDef.getName()+"; for entity "+entity+"; ignoring and continuing, will throw subsequently: "+e, e);
                tothrow = e;
            }
        }
        EntityResourceFacade resources = EntityResourceFacade.getInstance(entity);
        resources.releaseRegion();
        for (Subnet subnet : resources.getSubnets()) {
            // Each release returns true only when the entity's reference was the last one, so a
            // resource shared with other entities is left in place and only this entity's claim on
            // it is dropped.
            if (resources.releaseSubnet(subnet.name())) {
                try {
                    deleteSubnet(entity, location, subnet);
                } catch (Exception e) {
                    LOG.error("Problem deleting subnet "+subnet.name()+"; for entity "+entity+"; ignoring and continuing, " +
                            ((tothrow == null) ? "will throw subsequently" : "swallowing due to previous error")+": "+e, e);
                    if (tothrow == null) tothrow = e;
                }
            } else {
                LOG.debug("Released reference to subnet {} but still not deleting it because of existing references; for entity {}", subnet, entity);
            }
        }

        for (VirtualNetwork vnet : resources.getVirtualNetworks()) {
            if (resources.releaseVirtualNetwork(vnet.name())) {
                try {
                    deleteVirtualNetwork(entity, location, vnet);
                } catch (Exception e) {
                    LOG.error("Problem deleting virtual network "+vnet.name()+"; for entity "+entity+"; ignoring and continuing, " +
                            ((tothrow == null) ? "will throw subsequently" : "swallowing due to previous error")+": "+e, e);
                    if (tothrow == null) tothrow = e;
                }
            } else {
                LOG.debug("Released reference to virtual network {} but still not deleting it because of existing references; for entity {}", vnet, entity);
            }
        }

        for (ResourceGroup resourceGroup : resources.getResourceGroups()) {
            if (resources.releaseResourceGroup(resourceGroup.name())) {
                try {
                    deleteResourceGroup(entity, location, resourceGroup);
                } catch (Exception e) {
                    LOG.error("Problem deleting resourceGroup "+resourceGroup.name()+"; for entity "+entity+"; ignoring and continuing, " +
                            ((tothrow == null) ? "will throw subsequently" : "swallowing due to previous error")+": "+e, e);
                    if (tothrow == null) tothrow = e;
                }
            } else {
                LOG.debug("Released reference to resource group {} but still not deleting it because of existing references; for entity {}", resourceGroup, entity);
            }
        }

        if (tothrow != null) {
            // Exceptions.propagate rethrows a RuntimeException as is and wraps a checked one, so
            // callers get the first failure as an unchecked exception.
            throw Exceptions.propagate(tothrow);
        }
    }

    private void deleteResourceGroup(Entity entity, JcloudsLocation location, ResourceGroup resourceGroup) {
        ResourceGroupApi resourceGroupApi = RetryableAzureApi.getResourceGroupApi(entity, location);
        LOG.debug("Deleting resource group {}; for entity {}", resourceGroup, entity);
        resourceGroupApi.delete(resourceGroup.name());
        // The delete call returns nothing useful, so the group is fetched again and its current
        // state is handed to the blocking wait; the reassigned value is also what the trace line
        // logs.
        resourceGroup = resourceGroupApi.get(resourceGroup.name());
        AzureInitializer.blockOnResourceGroupState(entity, resourceGroupApi, resourceGroup, PROVISIONING_STATE_DELETING);
        LOG.trace("Deleted resource group {}; for entity {}", resourceGroup, entity);
    }

    private void deleteVirtualNetwork(Entity entity, JcloudsLocation location, VirtualNetwork vnet) {
        VirtualNetworkApi vnetApi = RetryableAzureApi.getVirtualNetworkApi(entity, location);
        LOG.debug("Deleting virtual network {}; for entity {}", vnet, entity);
        vnetApi.delete(vnet.name());
        AzureInitializer.blockOnVnetState(entity, vnetApi, vnetApi.get(vnet.name()), PROVISIONING_STATE_DELETING);
        LOG.trace("Deleted virtual network {}; for entity {}", vnet, entity);
    }

    private void deleteSubnet(Entity entity, JcloudsLocation location, Subnet subnet) {
        SubnetApi subnetApi = RetryableAzureApi.getSubnetApi(entity, location);
        LOG.debug("Deleting subnet {}; for entity {}", subnet, entity);
        // Subnet delete failures are swallowed, so the caller's catch only sees failures from
        // getting the API or fatal errors rethrown below.
        try {
            subnetApi.delete(subnet.name());
            AzureInitializer.blockOnSubnetState(entity, subnetApi, subnetApi.get(subnet.name()), PROVISIONING_STATE_DELETING);
        } catch (Exception e) {
            // propagateIfFatal rethrows fatal errors and interruption, so only ordinary failures
            // reach the debug log and are ignored.
            Exceptions.propagateIfFatal(e);
            LOG.debug("Failed to delete subnet {}; Ignoring because the subnet will get deleted later as part of the virtual network or resource group deletion.", subnet.name(), e);
        }
        LOG.trace("Deleted subnet {}; for entity {}", subnet, entity);
    }

    private void deleteSecurityGroup(Entity entity, JcloudsLocation location, String name) {
        NetworkSecurityGroupApi sgApi = RetryableAzureApi.getSecurityGroupApi(entity, location);
        LOG.debug("Deleting security group {}; for entity {}", name, entity);
        sgApi.delete(name);
        AzureInitializer.blockOnSecurityGroupState(entity, sgApi, sgApi.get(name), PROVISIONING_STATE_DELETING);
        LOG.trace("Deleted security group {}; for entity {}", name, entity);
    }
}
