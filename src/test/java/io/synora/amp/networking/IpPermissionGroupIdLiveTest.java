/*
 * Live test that checks whether a cloud's security-group API accepts an ingress rule whose source
 * is the security group itself. For each provider and region pair from the data provider, it looks
 * up a managed jclouds location. It builds a region-scoped jclouds Location under a
 * provider-scoped parent, creates a group there, and adds a TCP rule for port 1000 that names the
 * group's own ID. It then always removes the group, even if adding the rule throws.
 */
package io.synora.amp.networking;

import com.google.common.collect.ImmutableMap;

import org.apache.brooklyn.core.test.BrooklynAppLiveTestSupport;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsLocationConfig;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class IpPermissionGroupIdLiveTest extends BrooklynAppLiveTestSupport {

    /**
     * Each row is a location spec resolved through the management location registry, paired with
     * the region ID used to scope the new security group.
     */
    @DataProvider(name = "locationSpecs")
    public Object[][] locationSpecs() {
        return new Object[][] {
                { "aws-ec2", "eu-west-1" },
                { "openstack-nova", "RegionOne" },
                { "azurecompute-arm", "westeurope" },
        };
    }

    /**
     * Creates a security group, then adds a permission to it that references the group's own ID.
     */
    @Test(groups = "Live", dataProvider = "locationSpecs", enabled=false)
    public void testProviderIdInPermissions(String locSpec, String region) {
        JcloudsLocation loc = (JcloudsLocation) mgmt.getLocationRegistry().getLocationManaged(locSpec, ImmutableMap.of());
        // The Guava Optional's get() throws if the provider offers no security-group extension, so
        // the test only works on clouds that support one.
        SecurityGroupExtension sge = loc.getComputeService().getSecurityGroupExtension().get();
        String provider = loc.config().get(JcloudsLocationConfig.CLOUD_PROVIDER);

        // The provider ID read from the location's config becomes the parent of the region
        // location, so the group is created in the given region of that provider rather than at
        // provider scope.
        Location regionLoc = new LocationBuilder()
                .scope(LocationScope.REGION)
                .id(region)
                .description(region)
                .parent(new LocationBuilder()
                        .scope(LocationScope.PROVIDER)
                        .id(provider)
                        .description(provider)
                        .build())
                .build();
        SecurityGroup sg = sge.createSecurityGroup("provider-id-test",  regionLoc);
        try {
            // The rule's source is the group's own ID rather than a CIDR block, so the group
            // grants port 1000 to its own members.
            IpPermission perm = IpPermission.builder()
                    .groupId(sg.getId())
                    .fromPort(1000)
                    .toPort(1000)
                    .ipProtocol(IpProtocol.TCP)
                    .build();
            sge.addIpPermission(perm, sg);
        } finally {
            // Removal is in finally so a rejected permission does not leave the test group behind.
            sge.removeSecurityGroup(sg.getId());
        }
    }

}
