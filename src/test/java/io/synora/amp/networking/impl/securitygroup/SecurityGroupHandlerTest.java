/*
 * Runs the security group handler end to end through Brooklyn. Each test adds secured
 * EmptySoftwareProcess children to the shared app, starts them in a jclouds location, and then
 * reads that location's SecurityGroupExtension to check which groups exist, by name and by rules.
 * Group names are expected as the network name plus the app id, ingress-networks-<entity id>-<app
 * id>, and management-<plane> and management-ingress-<plane>. Expected rules are built with
 * SecurityGroupRules for the region rather than written out by hand. Stopping is expected to leave
 * no group. The static helpers sge and groups are also used by the rebind test.
 */
package io.synora.amp.networking.impl.securitygroup;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import io.synora.amp.networking.EntitySecurityHandlerFactory;
import io.synora.amp.networking.NetworkSecurityCustomizer.Enforcement;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.StubCloudTestSupport;
import io.synora.amp.networking.entity.NetworkSecurityVisualizer;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.location.jclouds.BasicJcloudsLocationCustomizer;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsSshMachineLocation;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableMap;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * SecurityGroupHandler: obtain, release and HA updates, run in Brooklyn on the stand-in cloud (stubs/).
 */
public class SecurityGroupHandlerTest extends StubCloudTestSupport {

    /**
     * A new us-east-1 aws-ec2 location for each test, made after super.setUp so that mgmt exists;
     * tests that need another region or provider make their own location.
     */
    private JcloudsLocation aws;

    @BeforeMethod(alwaysRun = true)
    @Override
    public void setUp() throws Exception {
        super.setUp();
        aws = newLocation(mgmt, "jclouds:aws-ec2:us-east-1");
    }

    /**
     * get() on the Optional throws if the compute service has no security group extension, so call
     * this only for providers that have one.
     */
    static SecurityGroupExtension sge(JcloudsLocation loc) {
        return loc.getComputeService().getSecurityGroupExtension().get();
    }

    /**
     * Keyed by group name, so if two listed groups share a name, the later one replaces the
     * earlier; an empty map means no group is left.
     */
    static Map<String, SecurityGroup> groups(JcloudsLocation loc) {
        Map<String, SecurityGroup> result = MutableMap.of();
        for (SecurityGroup sg : sge(loc).listSecurityGroups()) {
            result.put(sg.getName(), sg);
        }
        return result;
    }

    /**
     * Management group names use the plane id in lower case: a plane id AbC12 gives
     * management-abc12; get() throws if the plane id is not yet set.
     */
    private String plane() {
        return mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
    }

    /**
     * A new SecurityGroupRules for aws's region on each call; it only builds the expected
     * permissions.
     */
    private SecurityGroupRules rules() {
        return SecurityGroupRules.newInstance(Utils.getRegion(aws));
    }

    /**
     * A single-port permission with protocol ALL and no source CIDR or group: port(8080) runs from
     * 8080 to 8080.
     */
    private static IpPermission port(int port) {
        return IpPermission.builder().ipProtocol(IpProtocol.ALL).fromPort(port).toPort(port).build();
    }

    @Test
    public void testObtainSecuresMachineAndReleaseDeletesGroups() throws Exception {
        // web is in network web and exposes 8080 to public and 22 to db, with mandatory
        // enforcement.
        EmptySoftwareProcess web = app.createAndManageChild(secured(ImmutableList.of("web"),
                ImmutableList.of(ingress("public", 8080), ingress("db", 22)), Enforcement.MANDATORY));
        app.start(ImmutableList.of(aws));

        String appId = app.getId();
        String ingressName = "ingress-networks-" + web.getId() + "-" + appId;
        Map<String, SecurityGroup> groups = groups(aws);
        // Five groups: one for each network named (web, and also db, which no entity joins and
        // which appears only as an ingress source), the entity's ingress group, and the plane's
        // management pair.
        Assert.assertEquals(groups.keySet(), ImmutableSet.of("web-" + appId, "db-" + appId, ingressName,
                "management-" + plane(), "management-ingress-" + plane()));
        SecurityGroup webGroup = groups.get("web-" + appId);
        // Members of web reach each other: the group holds exactly rules().allFrom(webGroup) and
        // nothing more.
        Assert.assertEquals(webGroup.getIpPermissions(), ImmutableSet.copyOf(rules().allFrom(webGroup)));
        // public becomes the universal CIDR as source, while a named network becomes its group as
        // source, as in port 22 from the db group.
        Assert.assertEquals(groups.get(ingressName).getIpPermissions(), ImmutableSet.builder()
                .addAll(rules().overridingSource(Cidr.UNIVERSAL, port(8080)))
                .addAll(rules().overridingSource(groups.get("db-" + appId), port(22)))
                .build());
        SecurityGroup mgmtIngress = groups.get("management-ingress-" + plane());
        // containsAll rather than equals, since the HA test shows this group also holds CIDR rules
        // for members.
        Assert.assertTrue(mgmtIngress.getIpPermissions().containsAll(rules().allFrom(groups.get("management-" + plane()))));

        // The machine is in the groups; the template opens no ports of its own.
        JcloudsSshMachineLocation machine = (JcloudsSshMachineLocation) Iterables.getOnlyElement(web.getLocations());
        Set<String> machineGroups = MutableSet.of();
        // The lookup uses the jclouds node id taken from the machine, not the Brooklyn location
        // id.
        for (SecurityGroup sg : sge(aws).listSecurityGroupsForNode(machine.getNode().getId())) {
            machineGroups.add(sg.getName());
        }
        // The node is in web, its ingress group and management-ingress, but not in db or
        // management, which appear here only as rule sources.
        Assert.assertEquals(machineGroups, ImmutableSet.of("web-" + appId, ingressName, "management-ingress-" + plane()));

        app.stop();
        // Stopping removes every group, the shared management pair included.
        Assert.assertEquals(groups(aws), ImmutableMap.of());
    }

    @Test
    public void testGroupSharedByTwoEntitiesDeletedWithTheLast() throws Exception {
        // Two entities in the same network share one web group, not one each.
        EmptySoftwareProcess first = app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        EmptySoftwareProcess second = app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        app.start(ImmutableList.of(aws));
        Assert.assertEquals(groups(aws).keySet(), ImmutableSet.of("web-" + app.getId(), "management-" + plane(), "management-ingress-" + plane()));

        first.stop();
        // After the first entity stops, the groups stay because the second still uses them; only
        // the second stop empties the region.
        Assert.assertEquals(groups(aws).keySet(), ImmutableSet.of("web-" + app.getId(), "management-" + plane(), "management-ingress-" + plane()));
        second.stop();
        Assert.assertEquals(groups(aws), ImmutableMap.of());
    }

    @Test
    public void testGroupsOfEachRegionDeletedWithItsLastEntity() throws Exception {
        JcloudsLocation ireland = newLocation(mgmt, "jclouds:aws-ec2:eu-west-1");
        // Each child is added and started alone, not through app.start, so each one runs in its
        // own region.
        EmptySoftwareProcess inVirginia = app.addChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        inVirginia.start(ImmutableList.of(aws));
        EmptySoftwareProcess inIreland = app.addChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        inIreland.start(ImmutableList.of(ireland));
        // Ireland gets groups with the same names as Virginia's, because names include only the
        // network and the app or plane id.
        Assert.assertEquals(groups(ireland).keySet(), ImmutableSet.of("web-" + app.getId(), "management-" + plane(), "management-ingress-" + plane()));

        inVirginia.stop();
        inIreland.stop();
        Assert.assertEquals(groups(aws), ImmutableMap.of());
        // Each region's groups are deleted with that region's own last entity, and stopping
        // Virginia first does not break Ireland's release.
        Assert.assertEquals(groups(ireland), ImmutableMap.of());
    }

    @Test
    public void testIngressPortsFromSensorConfigAndLiteral() throws Exception {
        // The port list mixes a sensor name, a config key, a literal and a name that is neither.
        EmptySoftwareProcess web = app.createAndManageChild(secured(null,
                ImmutableList.of(ingress("public", ImmutableList.of("admin.port", "http.port", "443", "missing.port"))),
                Enforcement.MANDATORY).configure("http.port", "8080"));
        // Set before app.start, so the value exists when the machine is obtained.
        web.sensors().set(Sensors.newIntegerSensor("admin.port"), 9000);
        app.start(ImmutableList.of(aws));

        SecurityGroup ingress = groups(aws).get("ingress-networks-" + web.getId() + "-" + app.getId());
        Set<IpPermission> expected = MutableSet.of();
        // Expected ports are 9000 from the sensor, 8080 from config and 443 as a literal;
        // missing.port gives no rule and does not fail the start.
        for (int port : new int[] {9000, 8080, 443}) {
            expected.addAll(rules().overridingSource(Cidr.UNIVERSAL, port(port)));
        }
        Assert.assertEquals(ingress.getIpPermissions(), expected);
    }

    @Test
    public void testBadIngressFailsEntityAndLeavesNothing() throws Exception {
        // A blank network name, and an ingress entry with no port list, each fail the start with
        // the given message.
        assertStartFails(secured(ImmutableList.of("web"), ImmutableList.of(ingress(" ", 80)), Enforcement.MANDATORY),
                aws, "Network name must not be blank");
        assertStartFails(secured(ImmutableList.of("web"), ImmutableList.of(ImmutableMap.of("network", "db")), Enforcement.MANDATORY),
                aws, "Exposed ports must not be null");
        // Neither failure leaves any group behind, not even the management pair.
        Assert.assertEquals(groups(aws), ImmutableMap.of());
    }

    @Test
    public void testObtainFailingAfterSecurityRollsBack() throws Exception {
        EntitySpec<EmptySoftwareProcess> spec = secured(ImmutableList.of("web"), ImmutableList.of(ingress("public", 80)), Enforcement.MANDATORY)
                .addInitializer(new BasicJcloudsLocationCustomizer() {
                    @Override
                    public void customize(JcloudsLocation location, ComputeService computeService, Template template) {
                        // The assertion proves the groups exist when the customizer runs, so the
                        // empty map afterwards shows they were rolled back, not just never made;
                        // if it failed, the AssertionError message would not match and the test
                        // would fail.
                        Assert.assertFalse(groups(aws).isEmpty(), "groups made before this customizer");
                        throw new IllegalStateException("failing on purpose");
                    }
                });
        assertStartFails(spec, aws, "failing on purpose");
        Assert.assertEquals(groups(aws), ImmutableMap.of());
    }

    /**
     * Adds the entity with addChild and starts it alone. shouldHaveFailedPreviously throws an
     * AssertionError, which catch (Exception) does not catch, so a start that succeeds fails the
     * test.
     */
    private void assertStartFails(EntitySpec<EmptySoftwareProcess> spec, JcloudsLocation loc, String message) {
        EmptySoftwareProcess entity = app.addChild(spec);
        try {
            entity.start(ImmutableList.of(loc));
            Asserts.shouldHaveFailedPreviously();
        } catch (Exception e) {
            Asserts.expectedFailureContains(e, message);
        }
    }

    @Test
    public void testHaMembersReplaceStaleRules() throws Exception {
        app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        app.start(ImmutableList.of(aws));
        // The cast fails if the factory returns a listener of another type for aws.
        ManagementNetworkHandler handler = (ManagementNetworkHandler) EntitySecurityHandlerFactory.getInstance(aws).getHaStateChangeListener();

        // Members share each protocol's rule; a rule naming a member that left is replaced.
        handler.onMembersChange(mgmt, ImmutableSet.of("1.1.1.1", "2.2.2.2"));
        // Each member address becomes a /32 CIDR, and allFrom over the list builds the expected
        // rules.
        assertMemberRules(rules().allFrom(ImmutableList.of(new Cidr("1.1.1.1/32"), new Cidr("2.2.2.2/32"))));
        handler.onMembersChange(mgmt, ImmutableSet.of("2.2.2.2", "3.3.3.3"));
        assertMemberRules(rules().allFrom(ImmutableList.of(new Cidr("2.2.2.2/32"), new Cidr("3.3.3.3/32"))));
    }

    /**
     * Only rules that carry CIDR blocks count as member rules, so rules whose source is a group,
     * such as the one from management, are left out of the comparison.
     */
    private void assertMemberRules(Collection<IpPermission> expected) {
        SecurityGroup mgmtIngress = groups(aws).get("management-ingress-" + plane());
        Set<IpPermission> memberRules = MutableSet.of();
        for (IpPermission perm : mgmtIngress.getIpPermissions()) {
            if (!perm.getCidrBlocks().isEmpty()) memberRules.add(perm);
        }
        Assert.assertEquals(memberRules, ImmutableSet.copyOf(expected));
    }

    @Test
    public void testEnforcementOnCloudWithoutSupport() throws Exception {
        JcloudsLocation softlayer = newLocation(mgmt, "jclouds:softlayer:ams01");
        EmptySoftwareProcess optional = app.addChild(secured(ImmutableList.of("web"), null, Enforcement.OPTIONAL));
        // Optional and disabled enforcement both start on softlayer without error.
        optional.start(ImmutableList.of(softlayer));
        EmptySoftwareProcess disabled = app.addChild(secured(ImmutableList.of("web"), null, Enforcement.DISABLED));
        disabled.start(ImmutableList.of(softlayer));

        // Mandatory enforcement on the same cloud must fail the start.
        assertStartFails(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY), softlayer,
                "Security customizations are mandatory but not supported on this cloud");
    }

    @Test
    public void testVisualizerShowsNetworksAndForgetsReleasedEntities() throws Exception {
        NetworkSecurityVisualizer viz = app.createAndManageChild(EntitySpec.create(NetworkSecurityVisualizer.class));
        EmptySoftwareProcess web = app.createAndManageChild(secured(ImmutableList.of("web"),
                ImmutableList.of(ingress("public", 8080)), Enforcement.MANDATORY));
        app.start(ImmutableList.of(aws));

        Set<String> groupNames = MutableSet.of();
        for (Entity child : viz.getChildren()) {
            groupNames.add(child.getDisplayName());
        }
        // One child group for each network seen: management, web, and public from the ingress
        // rule.
        Assert.assertEquals(groupNames, ImmutableSet.of("management", "web", "public"));
        Assert.assertEquals(viz.getOrCreateGroup("web").getMembers(), ImmutableSet.of(web));
        // The sensor is read by name as an Object sensor, so the cast to Multimap is unchecked.
        @SuppressWarnings("unchecked")
        Multimap<Entity, IpPermission> targets = (Multimap<Entity, IpPermission>) viz.getOrCreateGroup("public").sensors()
                .get(Sensors.newSensor(Object.class, "group.targets"));
        // The target rule names the network public as groupId rather than as a CIDR.
        Assert.assertEquals(ImmutableSet.copyOf(targets.get(web)), ImmutableSet.of(
                IpPermission.builder().ipProtocol(IpProtocol.ALL).fromPort(8080).toPort(8080).groupId("public").build()));

        // Groups lose the entity and go when empty; 'public' only ever had targets.
        web.stop();
        Assert.assertEquals(Iterables.getOnlyElement(viz.getChildren()).getDisplayName(), "public");
        // targets is the multimap read before the stop, so this passes only if web was removed
        // from that same object.
        Assert.assertFalse(targets.containsKey(web));
    }
}
