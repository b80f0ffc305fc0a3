/*
 * Checks, through the Azure ARM API of the application's jclouds location, that resources named
 * after the application ID match what the current cluster members imply. All three hooks run the
 * same comparison, retried for up to five minutes, and the expected sets shrink with the
 * membership, so one check covers creation, scale-down and cleanup. Resource groups, virtual
 * networks, subnets and network security groups are each listed, filtered to names containing the
 * application ID, and compared as sets.
 */
package io.synora.amp.networking.cleanup;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityGroup;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.compute.ComputeService;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * To run the following properties must be set in BROOKLYN_PROPERTIES:
 <br/>
 brooklyn.location.named.azurecompute-arm=<IDENTITY>
 <br/>
 brooklyn.location.named.azurecompute-arm.[KEY]=[VALUE]
 */
public class AzureRebindAndCleanupLiveTest extends AbstractRebindAndCleanupLiveTest {

    @Override
    protected String getLocationName() {
        return "azurecompute-arm";
    }

    @Override
    @Test(groups = "Live")
    public void testRebindAndCleanup() throws Exception {
        super.testRebindAndCleanup();
    }

    @Override
    protected void assertResourcesExistBeforeScaleDown(Application app) {
        assertAzureResourcesEventually(app);
    }

    @Override
    protected void assertResourcesExistAfterScaleDown(Application app) {
        assertAzureResourcesEventually(app);
    }

    @Override
    protected void assertResourcesCleanedUp(Application app) {
        assertAzureResourcesEventually(app);
    }

    private void assertAzureResourcesEventually(final Application app) {
        // Retrying covers the delay before the cloud reflects a deploy, resize or destroy; an
        // assertion failure inside run is retried until the five-minute timeout runs out.
        Asserts.succeedsEventually(ImmutableMap.of("timeout", Duration.FIVE_MINUTES), new Runnable() {
            public void run() {
                assertAzureResources(app);
            }
        });
    }
    private void assertAzureResources(Application app){
        String appId = app.getId();

        AzureComputeApi api = getCloudApi(app);

        // Only names containing the application ID are kept, so groups belonging to other
        // applications in the same account do not affect the comparison.
        Set<String> resourceGroupNames = MutableSet.copyOf(FluentIterable.from(api.getResourceGroupApi().list()).
                filter((ResourceGroup resourceGroup) -> resourceGroup.name().contains(appId)).
                transform((ResourceGroup resourceGroup) -> resourceGroup.name()));
        Assert.assertEquals(resourceGroupNames, getExpectedResourceGroupNames(app));

        // Virtual networks, subnets and security groups are then looked up inside the single group
        // named network-security-group-<appId>.
        String resourceGroupName = getResourceGroupName(app);

        Set<String> virtualNetworkNames = MutableSet.copyOf(FluentIterable.from(api.getVirtualNetworkApi(resourceGroupName).list()).
                filter((VirtualNetwork virtualNetwork) -> virtualNetwork.name().contains(appId)).
                transform((VirtualNetwork virtualNetwork) -> virtualNetwork.name()));
        Assert.assertEquals(virtualNetworkNames, getExpectedVnetNames(app));

        String virtualnetworkName = getVirtualNetworkName(app);

        // Subnets are listed inside the virtual network named network-security-vnet-<appId>.
        Set<String> subnetNames = MutableSet.copyOf(FluentIterable.from(api.getSubnetApi(resourceGroupName, virtualnetworkName).list()).
                filter((Subnet subnet) -> subnet.name().contains(appId)).
                transform((Subnet subnet) -> subnet.name()));
        Assert.assertEquals(subnetNames, getExpectedSubnetNames(app));

        Set<String> sgNames = MutableSet.copyOf(FluentIterable.from(api.getNetworkSecurityGroupApi(resourceGroupName).list()).
                filter((NetworkSecurityGroup sg) -> sg.name().contains(appId)).
                transform((NetworkSecurityGroup sg) -> sg.name()));
        Assert.assertEquals(sgNames, getExpectedSecurityGroupNames(app));


    }

    /**
     * While any member exists, exactly two subnets are expected whatever the member count,
     * cluster-network-<appId> and other-network-<appId>; with no members, none.
     */
    private Set<String> getExpectedSubnetNames(Application app) {
        if(getClusterMembers(app).isEmpty()) return ImmutableSet.of();

        return ImmutableSet.of("cluster-network-"+app.getId(), "other-network-"+app.getId());
    }

    /**
     * One security group per member: application a1 with members m1, m2 and m3 gives
     * network-security-ingress-a1-m1 through -a1-m3, two names after scale-down and an empty set
     * after cleanup.
     */
    private Set<String> getExpectedSecurityGroupNames(Application app) {
        Set<String> names = MutableSet.of();
        for(Entity member : getClusterMembers(app)){
            names.add("network-security-ingress-"+app.getId()+"-"+member.getId());
        }
        return names;
    }

    /**
     * One shared virtual network is expected while any member exists, and none once the cluster is
     * gone.
     */
    private Set<String> getExpectedVnetNames(Application app) {
        if(getClusterMembers(app).isEmpty()) return ImmutableSet.of();
        return ImmutableSet.of(getVirtualNetworkName(app));
    }

    private String getVirtualNetworkName(Application app) {
        return "network-security-vnet-"+app.getId();
    }

    /**
     * One shared resource group is expected while any member exists, and none once the cluster is
     * gone.
     */
    private Set<String> getExpectedResourceGroupNames(Application app) {
        if(getClusterMembers(app).isEmpty()) return ImmutableSet.of();
        return ImmutableSet.of(getResourceGroupName(app));
    }

    private String getResourceGroupName(Application app) {
        return "network-security-group-"+app.getId();
    }

    /**
     * Casts the application's first location to JcloudsLocation and unwraps the provider-specific
     * AzureComputeApi from its jclouds context.
     */
    private AzureComputeApi getCloudApi(Application app) {
        JcloudsLocation location = (JcloudsLocation) app.getLocations().iterator().next();
        ComputeService computeService = location.getComputeService();
        AzureComputeApi api = computeService.getContext().unwrapApi(AzureComputeApi.class);
        return api;
    }

}
