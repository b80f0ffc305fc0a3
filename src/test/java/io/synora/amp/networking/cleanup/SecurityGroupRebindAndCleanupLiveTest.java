/*
 * Checks security groups through the jclouds SecurityGroupExtension of the application's location,
 * for providers whose group names start with jclouds followed by a subclass-chosen delimiter. Each
 * hook lists every group, splits the names into those containing the lowercased management plane
 * ID and those containing the application ID, and compares both with sets derived from the current
 * cluster members. The same check therefore covers deployment, scale-down and cleanup.
 */
package io.synora.amp.networking.cleanup;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableSet;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.testng.Assert;

/**
 * To run following properties must be set in BROOKLYN_PROPERTIES:
 <br/>
 brooklyn.location.named.[location name]=<IDENTITY>
 <br/>
 brooklyn.location.named.[location name].[KEY]=[VALUE]
 <br/>
 */
public abstract class SecurityGroupRebindAndCleanupLiveTest extends AbstractRebindAndCleanupLiveTest {

    /**
     * Placed between jclouds and the rest of every expected name; "#" gives, for example,
     * jclouds#management-<planeId>.
     */
    private String jcloudsDelimiter;

    public SecurityGroupRebindAndCleanupLiveTest(String jcloudsDelimiter) {
        this.jcloudsDelimiter = jcloudsDelimiter;
    }

    protected abstract String getLocationName();

    @Override
    protected void assertResourcesExistBeforeScaleDown(Application app) {
        assertSecurityGroupResources(app);
    }

    @Override
    protected void assertResourcesExistAfterScaleDown(Application app) {
        assertSecurityGroupResources(app);
    }

    @Override
    protected void assertResourcesCleanedUp(Application app) {
        assertSecurityGroupResources(app);
    }

    private void assertSecurityGroupResources(Application app) {
        SecurityGroupExtension sge = getCloudApi(app);

        // All groups are listed once, and both filters below match against this same list by
        // substring.
        List<String> allSecurityGroups = FluentIterable.from(sge.listSecurityGroups()).
                transform((SecurityGroup sg) -> sg.getName()).toList();

        String planeId = mgmt().getManagementPlaneIdMaybe().get().toLowerCase();
        Set<String> planeSecurityGroups = FluentIterable.from(allSecurityGroups).filter(name -> name.contains(planeId)).toSet();
        String appId = app.getApplicationId();
        Set<String> appSecurityGroups = FluentIterable.from(allSecurityGroups).filter(name -> name.contains(appId)).toSet();

        Assert.assertEquals(planeSecurityGroups, getExpectedPlaneSecurityGroups(app));
        Assert.assertEquals(appSecurityGroups, getExpectedAppSecurityGroups(app));
    }

    /**
     * Two plane-wide groups, management and management-ingress, are expected while any member
     * exists, and none once the cluster is gone.
     */
    private Set<String> getExpectedPlaneSecurityGroups(Application app) {
        String planeId = mgmt().getManagementPlaneIdMaybe().get().toLowerCase();
        if(getClusterMembers(app).isEmpty()) return ImmutableSet.of();

        return ImmutableSet.of(
                "jclouds"+jcloudsDelimiter+"management-" + planeId,
                "jclouds"+jcloudsDelimiter+"management-ingress-" + planeId);
    }

    /**
     * Two network groups plus one ingress group per member: with delimiter "-", application a1 and
     * members m1 to m3 give jclouds-cluster-network-a1, jclouds-other-network-a1 and
     * jclouds-ingress-networks-m1-a1 through m3-a1, five names in all; scale-down leaves four and
     * cleanup none.
     */
    private Set<String> getExpectedAppSecurityGroups(Application app) {
        if(getClusterMembers(app).isEmpty()) return ImmutableSet.of();
        String appId = app.getId();

        Set<String> names = MutableSet.of(
                "jclouds"+jcloudsDelimiter+"cluster-network-" + appId,
                "jclouds"+jcloudsDelimiter+"other-network-" + appId);

        for(Entity member : getClusterMembers(app)){
            names.add("jclouds"+jcloudsDelimiter+"ingress-networks-"+member.getId()+"-"+appId);
        }

        return names;
    }

    /**
     * getSecurityGroupExtension returns an Optional, and get fails when the provider offers no
     * security group extension.
     */
    private SecurityGroupExtension getCloudApi(Application app) {
        JcloudsLocation location = (JcloudsLocation) app.getLocations().iterator().next();
        ComputeService computeService = location.getComputeService();
        return computeService.getSecurityGroupExtension().get();
    }
}
