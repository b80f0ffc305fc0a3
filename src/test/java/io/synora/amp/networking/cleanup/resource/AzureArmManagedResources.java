/*
 * Checks, against the live Azure Resource Manager API, that the resource groups, virtual networks,
 * subnets and network security groups whose names contain the application's id are exactly the
 * sets this test expects. The expected sets depend on whether the application has running
 * customized entities. With none, each set must be empty. With some, there is one resource group,
 * one vnet, two subnets and one security group per entity. The whole check is retried for up to
 * five minutes, so it passes once the cloud state settles rather than on the first read.
 */
package io.synora.amp.networking.cleanup.resource;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.synora.amp.networking.utils.Utils;

import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.compute.ComputeService;
import org.testng.Assert;

public class AzureArmManagedResources implements ManagedResources {

    @Override
    public void assertManagedResources(Application app) {
        // succeedsEventually reruns the assertions while resources are still being created or
        // deleted; the test fails only if they keep failing for the whole five minutes.
        Asserts.succeedsEventually(ImmutableMap.of("timeout", Duration.FIVE_MINUTES), new Runnable() {
            @Override public void run() {
                assertAzureResources(app);
            }
        });
    }

    private void assertAzureResources(Application app) {
        // This is recomputed on every retry, so each attempt compares against the entities running
        // at that moment.
        List<Entity> customizedEntities = Utils.getRunningCustomizedEntities(app);
        boolean hasCustomizedEntities = !customizedEntities.isEmpty();

        String appId = app.getId();
        AzureComputeApi api = getCloudApi(app);

        // Filtering by substring on the app id ignores other applications' resources in the
        // subscription, and the equality check then catches both leftovers and missing resources.
        Set<String> resourceGroupNames = MutableSet.copyOf(FluentIterable.from(api.getResourceGroupApi().list())
                .filter(resourceGroup -> resourceGroup.name().contains(appId))
                .transform(resourceGroup -> resourceGroup.name()));
        Assert.assertEquals(resourceGroupNames, getExpectedResourceGroupNames(app, hasCustomizedEntities));

        // The vnet, subnet and security group lookups below are all scoped to the resource group
        // whose name is built from the app id.
        String resourceGroupName = getResourceGroupName(app);
        Set<String> virtualNetworkNames = MutableSet.copyOf(FluentIterable.from(api.getVirtualNetworkApi(resourceGroupName).list())
                .filter(virtualNetwork -> virtualNetwork.name().contains(appId))
                .transform(virtualNetwork -> virtualNetwork.name()));
        Assert.assertEquals(virtualNetworkNames, getExpectedVnetNames(app, hasCustomizedEntities));

        String virtualnetworkName = getVirtualNetworkName(app);
        // Subnets are listed inside the vnet named network-security-vnet-<appId>.
        Set<String> subnetNames = MutableSet.copyOf(FluentIterable.from(api.getSubnetApi(resourceGroupName, virtualnetworkName).list())
                .filter(subnet -> subnet.name().contains(appId))
                .transform(subnet -> subnet.name()));
        Assert.assertEquals(subnetNames, getExpectedSubnetNames(app, hasCustomizedEntities));

        Set<String> sgNames = MutableSet.copyOf(FluentIterable.from(api.getNetworkSecurityGroupApi(resourceGroupName).list())
                .filter(sg -> sg.name().contains(appId))
                .transform(sg -> sg.name()));
        // One group is expected per running customized entity, so entities e1 and e2 of app a1
        // give network-security-ingress-a1-e1 and network-security-ingress-a1-e2.
        Assert.assertEquals(sgNames, getExpectedSecurityGroupNames(customizedEntities));
    }

    /**
     * For app a1 with customized entities, the expected subnets are cluster-network-a1 and
     * other-network-a1.
     */
    private Set<String> getExpectedSubnetNames(Application app, boolean hasCustomizedEntities) {
        if(hasCustomizedEntities) {
            return ImmutableSet.of("cluster-network-" + app.getId(), "other-network-" + app.getId());
        } else {
            return ImmutableSet.of();
        }
    }

    private Set<String> getExpectedSecurityGroupNames(List<Entity> entities) {
        Set<String> names = MutableSet.of();
        for(Entity member: entities) {
            names.add("network-security-ingress-" + member.getApplicationId() + "-" + member.getId());
        }

        return names;
    }

    private Set<String> getExpectedVnetNames(Application app, boolean hasCustomizedEntities) {
        if(hasCustomizedEntities) {
            return ImmutableSet.of(getVirtualNetworkName(app));
        } else {
            return ImmutableSet.of();
        }
    }

    private String getVirtualNetworkName(Application app) {
        return "network-security-vnet-" + app.getId();
    }

    private Set<String> getExpectedResourceGroupNames(Application app, boolean hasCustomizedEntities) {
        if(hasCustomizedEntities) {
            return ImmutableSet.of(getResourceGroupName(app));
        } else {
            return ImmutableSet.of();
        }
    }

    /**
     * The same name serves as the expected group and as the scope for the later listings, so the
     * two uses stay consistent.
     */
    private String getResourceGroupName(Application app) {
        return "network-security-group-" + app.getId();
    }

    /**
     * The first of the application's locations must be a JcloudsLocation backed by Azure ARM, or
     * one of the casts throws ClassCastException.
     */
    private AzureComputeApi getCloudApi(Application app) {
        JcloudsLocation location = (JcloudsLocation) app.getLocations().iterator().next();
        ComputeService computeService = location.getComputeService();
        AzureComputeApi api = (AzureComputeApi) computeService.getContext().unwrapApi(AzureComputeApi.class);
        return api;
    }
}
