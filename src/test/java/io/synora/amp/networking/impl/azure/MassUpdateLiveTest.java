/*
 * Live tests in the "Live" group that work against Azure Resource Manager through the
 * azurecompute-arm location resolved from the management context's registry. testMassUpdate drives
 * jclouds' security group extension: it creates 50 groups, replaces one rule in each, then deletes
 * them all. testDuplicateSubnet uses the raw Azure API to build a resource group and a virtual
 * network, then expects a second subnet with an overlapping prefix to be rejected. Its finally
 * block deletes the resource group. testCustomizer builds and starts an application whose single
 * child process is given a NetworkSecurityCustomizer, and it passes as long as start does not
 * throw.
 */
package io.synora.amp.networking.impl.azure;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.synora.amp.networking.NetworkSecurityCustomizer;
import io.synora.amp.networking.SecurityGroupRules;

import java.util.Collection;

import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.location.LocationSpec;
import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityManager;
import org.apache.brooklyn.core.test.BrooklynAppLiveTestSupport;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.entity.stock.BasicApplication;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsLocationConfig;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.text.Identifiers;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.azurecompute.arm.domain.AddressSpace;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.azurecompute.arm.features.ResourceGroupApi;
import org.jclouds.azurecompute.arm.features.SubnetApi;
import org.jclouds.azurecompute.arm.features.VirtualNetworkApi;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.collections.Maps;

public class MassUpdateLiveTest extends BrooklynAppLiveTestSupport {
    
    private static final int MINUTES = 60 * 1000;
    
    public static final String GROUP1 = "my-security-group-1";
    public static final String GROUP2 = "my-security-group-2";
    
    /**
     * alwaysRun makes cleanup happen after failed tests too; the timeout is 2*60*1000 = 120000 ms,
     * which keeps a hung teardown from blocking the run.
     */
    @Override
    @AfterMethod(alwaysRun = true, timeOut = 2 * 60 * 1000)
    public void tearDown() throws Exception {
        super.tearDown();
    }
    
    @Test(groups="Live")
    public void testMassUpdate() {

        JcloudsLocation loc = (JcloudsLocation)mgmt.getLocationRegistry().getLocationManaged("azurecompute-arm", ImmutableMap.of());
        
        ComputeService cs = loc.getComputeService();
        SecurityGroupExtension sge = cs.getSecurityGroupExtension().get();
        
        // Region-scoped location northeurope with the provider as its parent; it is used both to
        // create the groups and to build the rule factory, so the groups and their rules refer to
        // the same region.
        Location jcloudsLocation = new LocationBuilder()
            .scope(LocationScope.REGION)
            .id("northeurope")
            .description("northeurope")
            .parent(new LocationBuilder()
                    .scope(LocationScope.PROVIDER)
                    .id("azurecompute-arm")
                    .description("azurecompute-arm")
                    .build())
            .build();
        
        Collection<SecurityGroup> securityGroups = Lists.newArrayList();
        SecurityGroupRules sgr = SecurityGroupRules.newInstance(jcloudsLocation); 
        for (int i=0; i<50; i++) {
            SecurityGroup sg = sge.createSecurityGroup("amp-networking-mass-test-"+i, jcloudsLocation);
            securityGroups.add( sge.addIpPermission(sgr.allFrom(new Cidr("1.1.1.1/32"), IpProtocol.TCP), sg) );
        }

        for (SecurityGroup sg : securityGroups) {
            IpPermission firstPermission = sg.getIpPermissions().iterator().next();
            sge.removeIpPermission(firstPermission, sg);
            sge.addIpPermission(sgr.allFrom(new Cidr("2.2.2.2/32"), IpProtocol.TCP), sg);
        }

        for (SecurityGroup sg : securityGroups) {
            sge.removeSecurityGroup(sg.getId());
        }
    }

    @Test(groups="Live")
    public void testDuplicateSubnet() {
        JcloudsLocation loc = (JcloudsLocation)mgmt.getLocationRegistry().getLocationManaged("azurecompute-arm", ImmutableMap.of());
        ComputeService cs = loc.getComputeService();
        AzureComputeApi api = cs.getContext().unwrapApi(AzureComputeApi.class);

        // An 8-character random suffix keeps repeated or parallel runs from reusing a resource
        // group name; the vnet name is derived from it.
        String resourceGroupName = "amp-networking-test-"+Identifiers.makeRandomId(8);
        String virtualNetwork = resourceGroupName+"-vnet";

        ResourceGroupApi resourceGroupApi = api.getResourceGroupApi();

        ResourceGroup resourceGroup = resourceGroupApi.create(
                resourceGroupName, "northeurope", ImmutableMap.of());

        VirtualNetworkApi vnetApi = api.getVirtualNetworkApi(resourceGroup.name());

        VirtualNetwork vnet = vnetApi.createOrUpdate(virtualNetwork, "northeurope",
                Maps.newHashMap(),
                VirtualNetwork.VirtualNetworkProperties.builder()
                        .addressSpace(AddressSpace.create(ImmutableList.of("172.17.0.0/16")))
                        .build());

        // Everything after the resource group exists runs inside try, so the finally block removes
        // the group even when an assertion or API call fails.
        try {
            SubnetApi subnetApi = api.getSubnetApi(resourceGroup.name(), vnet.name());

            Subnet subnet1 = subnetApi.createOrUpdate("sub1", Subnet.SubnetProperties.builder()
                    .addressPrefix("172.17.1.0/24")
                    .build());

            try {
                // Same prefix as sub1, so the ranges overlap completely. An
                // IllegalArgumentException is the expected outcome. If the call succeeds,
                // shouldHaveFailedPreviously throws an assertion error, which this catch does not
                // intercept.
                subnetApi.createOrUpdate("sub2", Subnet.SubnetProperties.builder()
                        .addressPrefix("172.17.1.0/24")
                        .build());
                Asserts.shouldHaveFailedPreviously("Creating subnet with overlapping address space");
            } catch (IllegalArgumentException e) {
                // expected
            }

            // Deletes the subnet and then the vnet, in reverse order of creation; the resource
            // group is deleted last, in finally.
            subnetApi.delete(subnet1.name());
            vnetApi.delete(vnet.name());

        } finally {
            resourceGroupApi.delete(resourceGroup.name());
        }
    }

    @Test(groups="Live")
    public void testCustomizer() {
        HighAvailabilityManager haMgr = mgmt.getHighAvailabilityManager();
        haMgr.disabled(false);

        // Location spec for the same provider with image and template filters: publisher
        // OpenLogic, OS version regex "7" and the template option overrideAuthenticateSudo set to
        // "true".
        LocationSpec<?> loc = mgmt.getLocationRegistry().getLocationSpec("azurecompute-arm", ImmutableMap.of(
                "jclouds.azurecompute.arm.publishers", "OpenLogic",
                JcloudsLocationConfig.OS_VERSION_REGEX, "7",
                JcloudsLocationConfig.TEMPLATE_OPTIONS, ImmutableMap.of("overrideAuthenticateSudo", "true")
        )).get();

        // NETWORKS assigns the entity to GROUP1. Each NETWORKS_INGRESS entry names a network and
        // the config keys whose ports it exposes. Here both GROUP1 and GROUP2 expose http.port,
        // which the child sets to 8080.
        ConfigBag config1 = ConfigBag.newInstance();
        config1.put(NetworkSecurityCustomizer.NETWORKS, ImmutableList.of(GROUP1));
        config1.put(NetworkSecurityCustomizer.NETWORKS_INGRESS, ImmutableList.of(
                ImmutableMap.of("network", GROUP1, "exposing", ImmutableList.of("http.port")),
                ImmutableMap.of("network", GROUP2, "exposing", ImmutableList.of("http.port"))
        ));

        // The customizer is attached as an initializer, so it is applied when the child entity is
        // created, before the app starts.
        EntitySpec<BasicApplication> appSpec = EntitySpec.create(BasicApplication.class)
                .location(loc)
                .child(EntitySpec.create(EmptySoftwareProcess.class)
                        .configure("http.port", "8080")
                        .addInitializer(new NetworkSecurityCustomizer(config1)));
        // The app is created through the entity factory and then managed explicitly, separately
        // from the test support's own app.
        BasicApplication app = mgmt.getEntityFactory().createEntity(appSpec, Optional.absent());
        mgmt.getEntityManager().manage(app);

        // An empty location list makes start use the location set on the app spec.
        app.start(ImmutableList.of());
    }

}
