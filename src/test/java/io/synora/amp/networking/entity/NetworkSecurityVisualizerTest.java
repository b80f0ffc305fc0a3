/*
 * Unit tests for NetworkSecurityVisualizer, each building a fresh visualizer as a managed child of
 * the test app. Groups are requested by name and must show up as children of the visualizer.
 * Entities are then added to and removed from those groups. Access published for an entity must
 * appear as that entity's key in the group's GROUP_TARGETS multimap sensor. The private helpers
 * fetch the group again through getOrCreateGroup with the same name and read that sensor, so they
 * depend on the lookup returning the group that already exists rather than a new one.
 */
package io.synora.amp.networking.entity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.entity.Group;
import org.apache.brooklyn.core.test.BrooklynAppUnitTestSupport;
import org.apache.brooklyn.core.test.entity.TestEntity;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.testng.Assert;
import org.testng.annotations.Test;

public class NetworkSecurityVisualizerTest extends BrooklynAppUnitTestSupport {
    /**
     * Group name used by every test; each test makes its own visualizer, so reusing the name never
     * collides across tests.
     */
    private static final String ERIC_WIMP = "Banamanan";

    @Test
    public void testCreateSubgroup() {
        NetworkSecurityVisualizer vis = app.createAndManageChild(EntitySpec.create(NetworkSecurityVisualizer.class));
        Assert.assertEquals(vis.getChildren().size(), 0);

        // The first request for a name must add exactly one child whose display name equals that
        // name.
        vis.getOrCreateGroup(ERIC_WIMP);
        Assert.assertEquals(vis.getChildren().size(), 1);
        Entity group = Iterables.getOnlyElement(vis.getChildren());
        Assert.assertEquals(group.getDisplayName(), ERIC_WIMP);

        // Requesting the same name again doesn't create another group.
        vis.getOrCreateGroup(ERIC_WIMP);
        Assert.assertEquals(vis.getChildren().size(), 1);
    }

    @Test
    public void testAddEntityToAndRemoveFromAccessGroup() {
        TestEntity testEntity = app.createAndManageChild(EntitySpec.create(TestEntity.class));
        NetworkSecurityVisualizer vis = app.createAndManageChild(EntitySpec.create(NetworkSecurityVisualizer.class));
        Group group = vis.getOrCreateGroup(ERIC_WIMP);
        // getCurrentSize returns an Integer, so the expected value is boxed to compare like with
        // like.
        Assert.assertEquals(group.getCurrentSize(), Integer.valueOf(0));

        vis.addEntityToGroup(ERIC_WIMP, testEntity);
        Assert.assertEquals(group.getCurrentSize(), Integer.valueOf(1));
        Assert.assertEquals(Iterables.getOnlyElement(group.getMembers()), testEntity);

        // removeEntity is called on the visualizer, not the group, yet the test expects the
        // group's membership to drop back to 0.
        vis.removeEntity(testEntity);
        Assert.assertEquals(group.getCurrentSize(), Integer.valueOf(0));
    }

    @Test
    public void testPublishIngressToEntityFromAccessGroup() {
        NetworkSecurityVisualizer vis = app.createAndManageChild(EntitySpec.create(NetworkSecurityVisualizer.class));
        TestEntity testEntity1 = app.createAndManageChild(EntitySpec.create(TestEntity.class));
        TestEntity testEntity2 = app.createAndManageChild(EntitySpec.create(TestEntity.class));
        // Two different ports make the permissions unequal, so the HashSet keeps both entries.
        IpPermission permission1 = newTcpPermissionOnPort(5000);
        IpPermission permission2 = newTcpPermissionOnPort(5005);
        Collection<IpPermission> allPermissions = Sets.newHashSet(permission1, permission2);

        // The helpers assert that GROUP_TARGETS is non-null, so the group must carry the sensor,
        // even if empty, before anything is published.
        vis.getOrCreateGroup(ERIC_WIMP);
        assertEntityNotContainedInGroupTargets(vis, ERIC_WIMP, testEntity1);
        assertEntityNotContainedInGroupTargets(vis, ERIC_WIMP, testEntity2);

        vis.publishGroupAccess(ERIC_WIMP, testEntity1, allPermissions);
        assertGroupTargetsEqualTo(vis, ERIC_WIMP, testEntity1, allPermissions);

        // Publishing for a second entity must add a new key and leave testEntity1's permissions
        // untouched, as the next assertion checks.
        vis.publishGroupAccess(ERIC_WIMP, testEntity2, ImmutableList.of(permission1));
        assertGroupTargetsEqualTo(vis, ERIC_WIMP, testEntity1, allPermissions);
        assertGroupTargetsEqualTo(vis, ERIC_WIMP, testEntity2, ImmutableList.of(permission1));

        // Removing testEntity1 must drop only its key; testEntity2 keeps its single permission.
        vis.removeEntity(testEntity1);
        assertEntityNotContainedInGroupTargets(vis, ERIC_WIMP, testEntity1);
        assertGroupTargetsEqualTo(vis, ERIC_WIMP, testEntity2, ImmutableList.of(permission1));
    }

    /**
     * Fails if the group's sensor is unset or already has any entry keyed by the entity.
     */
    private void assertEntityNotContainedInGroupTargets(NetworkSecurityVisualizer vis, String groupName, Entity entity) {
        Group group = vis.getOrCreateGroup(groupName);
        Multimap<Entity, IpPermission> targets = group.sensors().get(NetworkSecurityVisualizerImpl.GROUP_TARGETS);
        Assert.assertNotNull(targets, NetworkSecurityVisualizerImpl.GROUP_TARGETS + " not set on " + group);
        Assert.assertFalse(targets.containsKey(entity), "key " + entity + " found in " + targets);
    }

    /**
     * Fails unless the entity is a key and the collection stored under it equals the expected
     * permissions; the message prints both sides for diagnosis.
     */
    private void assertGroupTargetsEqualTo(NetworkSecurityVisualizer vis, String groupName, Entity entity, Collection<IpPermission> expectedPermissions) {
        Group group = vis.getOrCreateGroup(groupName);
        Multimap<Entity, IpPermission> targets = group.sensors().get(NetworkSecurityVisualizerImpl.GROUP_TARGETS);
        Assert.assertNotNull(targets, NetworkSecurityVisualizerImpl.GROUP_TARGETS + " not set on " + group);
        Assert.assertTrue(targets.containsKey(entity), "key " + entity + " not found in " + targets);
        Collection<IpPermission> actualPermissions = targets.get(entity);
        Assert.assertEquals(actualPermissions, expectedPermissions, "actual=" + Iterables.toString(actualPermissions) +
                ", expected=" + Iterables.toString(expectedPermissions));
    }

    /**
     * fromPort and toPort are equal, so the rule covers a single port (for example 5000 to 5000).
     * All other fields are fixed, which leaves the port as the only difference between two
     * permissions built here.
     */
    private IpPermission newTcpPermissionOnPort(int port) {
        return IpPermission.builder()
            .fromPort(port)
            .toPort(port)
            .ipProtocol(IpProtocol.TCP)
            .tenantIdGroupNamePair("tenantId", "groupName")
            .groupId("groupId")
            .cidrBlock("10.0.0.0/25")
            .exclusionCidrBlocks(ImmutableList.of())
            .build();
    }

}
