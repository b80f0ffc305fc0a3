/*
 * Checks, through the jclouds security group extension, that an application's security groups
 * match what is expected. It lists every group name once, then splits the names by substring match
 * on the lowercased plane id and on the app id. Each part is compared for exact equality with an
 * expected set built from the running customized entities, and both sets are empty when no such
 * entity runs. Every expected name has the form "jclouds" + delimiter + suffix.
 */
package io.synora.amp.networking.cleanup.resource;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import io.synora.amp.networking.utils.Utils;

import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.core.entity.EntityInternal;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableSet;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.testng.Assert;

public class SecurityGroupManagedResources implements ManagedResources {
    /**
     * This is placed between "jclouds" and the rest of each expected name, so "#" gives
     * jclouds#management-<plane>.
     */
    private String jcloudsDelimiter;

    public SecurityGroupManagedResources(String jcloudsDelimiter) {
        this.jcloudsDelimiter = jcloudsDelimiter;
    }

    @Override
    public void assertManagedResources(Application app) {
        ManagementContext mgmt = ((EntityInternal) app).getManagementContext();

        SecurityGroupExtension sge = getCloudApi(app);

        List<String> allSecurityGroups = FluentIterable.from(sge.listSecurityGroups())
                .transform(sg -> sg.getName()).toList();

        String planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
        // The plane id is lowercased before matching, the same way as in the expected names.
        Set<String> planeSecurityGroups = FluentIterable.from(allSecurityGroups)
                .filter((name) -> name.contains(planeId)).toSet();
        String appId = app.getApplicationId();
        Set<String> appSecurityGroups = FluentIterable.from(allSecurityGroups)
                .filter(name -> name.contains(appId)).toSet();

        List<Entity> customizedEntities = Utils.getRunningCustomizedEntities(app);

        Assert.assertEquals(planeSecurityGroups, getExpectedPlaneSecurityGroups(mgmt, customizedEntities));
        Assert.assertEquals(appSecurityGroups, getExpectedAppSecurityGroups(mgmt, customizedEntities));
    }

    /**
     * With any customized entity running, plane p1 and delimiter "-" give jclouds-management-p1
     * and jclouds-management-ingress-p1.
     */
    private Set<String> getExpectedPlaneSecurityGroups(ManagementContext mgmt, List<Entity> entities) {
        String planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();

        if(entities.isEmpty()) {
            return ImmutableSet.of();
        } else {
            return ImmutableSet.of(
                    "jclouds"+jcloudsDelimiter+"management-" + planeId,
                    "jclouds"+jcloudsDelimiter+"management-ingress-" + planeId);
        }
    }

    private Set<String> getExpectedAppSecurityGroups(ManagementContext mgmt, List<Entity> entities) {

        if(entities.isEmpty()) {
            return ImmutableSet.of();
        }

        // The app id is read from the first entity, which the early return above guarantees
        // exists.
        String appId = entities.get(0).getApplicationId();
        Set<String> names = MutableSet.of(
                "jclouds"+jcloudsDelimiter+"cluster-network-"+appId,
                "jclouds"+jcloudsDelimiter+"other-network-"+appId);
        // There is one ingress group per entity with the entity id before the app id, so e1 of app
        // a1 with "#" gives jclouds#ingress-networks-e1-a1.
        for(Entity member: entities) {
            names.add("jclouds"+jcloudsDelimiter+"ingress-networks-" + member.getId() + "-" + appId);
        }
        return names;
    }

    private SecurityGroupExtension getCloudApi(Application app) {
        JcloudsLocation location = (JcloudsLocation) app.getLocations().iterator().next();
        ComputeService computeService = location.getComputeService();
        // The cloud must provide a security group extension, because get() fails when it is
        // absent.
        return computeService.getSecurityGroupExtension().get();
    }
}
