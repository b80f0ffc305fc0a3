/*
 * Runs GceHandler through Brooklyn on a google-compute-engine location in europe-west1-b and reads
 * the firewalls back through GoogleComputeEngineApi. An entity's rules are named and targeted by
 * the node's unique tag. The management rule is shared per plane and network, and its source
 * ranges follow HA member changes. GceInitializer and OperationSuccessfulPredicate are also driven
 * directly.
 */
package io.synora.amp.networking.impl.gce;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.synora.amp.networking.EntitySecurityHandlerFactory;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.NetworkSecurityCustomizer.Enforcement;
import io.synora.amp.networking.StubCloudTestSupport;

import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.test.Asserts;
import org.jclouds.compute.domain.Template;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.compute.options.GoogleComputeEngineTemplateOptions;
import org.jclouds.googlecomputeengine.domain.Firewall;
import org.jclouds.googlecomputeengine.domain.Operation;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * GceHandler: obtain, release and HA updates, run in Brooklyn on the stand-in cloud (stubs/).
 */
public class GceHandlerTest extends StubCloudTestSupport {

    private JcloudsLocation gce;
    private GoogleComputeEngineApi api;
    private String managementRule;

    @BeforeMethod(alwaysRun = true)
    @Override
    public void setUp() throws Exception {
        super.setUp();
        gce = newLocation(mgmt, "jclouds:google-compute-engine:europe-west1-b");
        api = gce.getComputeService().getContext().unwrapApi(GoogleComputeEngineApi.class);
        // Built from the plane id, lower-cased, and the network, here "default". The base setUp
        // generates the plane id, so get() has a value.
        managementRule = "nsc-management-ingress-" + mgmt.getManagementPlaneIdMaybe().get().toLowerCase() + "-default";
    }

    private Firewall firewall(String name) {
        return api.firewalls().get(name);
    }

    /**
     * For a GCE location the factory's HA listener is a GceManagementNetworkHandler; the cast
     * fails for any other listener.
     */
    private GceManagementNetworkHandler handler() {
        return (GceManagementNetworkHandler) EntitySecurityHandlerFactory.getInstance(gce).getHaStateChangeListener();
    }

    @Test
    public void testObtainCreatesTaggedRulesAndReleaseDeletes() throws Exception {
        EmptySoftwareProcess web = app.createAndManageChild(secured(ImmutableList.of("web"),
                ImmutableList.of(ingress("public", 8080)), Enforcement.MANDATORY));
        app.start(ImmutableList.of(gce));

        // The node's unique tag, "nsc-networks-ingress-<app id>-<entity id>". It is both the name
        // of the joined-networks rule and that rule's only target tag.
        String tag = "nsc-networks-ingress-" + app.getId() + "-" + web.getId();
        Firewall joined = firewall(tag);
        // The source is the network tag "nsc-web-<app id>", so members of "web" reach this node.
        Assert.assertEquals(joined.sourceTags(), ImmutableList.of("nsc-web-" + app.getId()));
        Assert.assertEquals(joined.targetTags(), ImmutableList.of(tag));
        // The exposed rule is the tag plus "-public". It allows TCP and UDP on 8080 and ICMP with
        // no ports, and has no source tags.
        Firewall exposed = firewall(tag + "-public");
        Assert.assertEquals(exposed.allowed(), ImmutableList.of(Firewall.Rule.create("tcp", ImmutableList.of("8080")),
                Firewall.Rule.create("udp", ImmutableList.of("8080")), Firewall.Rule.create("icmp", null)));
        Assert.assertEquals(exposed.sourceTags(), ImmutableList.of());
        // The management rule targets its own name as a tag.
        Assert.assertEquals(firewall(managementRule).targetTags(), ImmutableList.of(managementRule));

        // This is the only entity, so stopping it removes the shared management rule along with
        // both of the entity's rules.
        app.stop();
        Assert.assertNull(firewall(tag));
        Assert.assertNull(firewall(tag + "-public"));
        Assert.assertNull(firewall(managementRule));
    }

    @Test
    public void testHaMemberUpdateReplacesSourceRanges() throws Exception {
        app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        app.start(ImmutableList.of(gce));
        // An entity in another cloud is left to that cloud's handler.
        app.addChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY))
                .start(ImmutableList.of(newLocation(mgmt, "jclouds:aws-ec2:us-east-1")));
        handler().onMembersChange(mgmt, ImmutableSet.of("1.1.1.1"));
        Assert.assertEquals(firewall(managementRule).sourceRanges(), ImmutableList.of("1.1.1.1/32"));
        handler().onMembersChange(mgmt, ImmutableSet.of("2.2.2.2"));
        Assert.assertEquals(firewall(managementRule).sourceRanges(), ImmutableList.of("2.2.2.2/32"));
    }

    @Test
    public void testManagementRuleSharedUntilTheLastRelease() throws Exception {
        // Even with no networks configured, both entities use the management rule. It survives the
        // first stop and is deleted with the second.
        EmptySoftwareProcess first = app.createAndManageChild(secured(null, null, Enforcement.MANDATORY));
        EmptySoftwareProcess second = app.createAndManageChild(secured(null, null, Enforcement.MANDATORY));
        app.start(ImmutableList.of(gce));
        first.stop();
        Assert.assertNotNull(firewall(managementRule));
        second.stop();
        Assert.assertNull(firewall(managementRule));
    }

    @Test
    public void testPortRangesAndProtocolsAndNetworkNames() throws Exception {
        EmptySoftwareProcess entity = app.createAndManageChild(secured(null, null, Enforcement.MANDATORY));
        // Drives GceInitializer directly, with a mocked Template returning GCE template options,
        // so the entity is never started.
        Template template = Mockito.mock(Template.class);
        Mockito.when(template.getOptions()).thenReturn(new GoogleComputeEngineTemplateOptions());
        EntitySecurityInput input = new EntitySecurityInput();
        input.setLocation(gce);
        input.setEntity(entity);
        input.setTemplate(template);
        GceInitializer initializer = new GceInitializer(input, handler());
        initializer.init();
        initializer.exposeServicesOnNetwork("web", ImmutableList.of(
                IpPermission.builder().ipProtocol(IpProtocol.TCP).fromPort(8000).toPort(8080).build(),
                IpPermission.builder().ipProtocol(IpProtocol.UDP).fromPort(53).toPort(53).build()));
        initializer.flush();

        Firewall web = firewall(initializer.getNodeUniqueTag() + "-web");
        // The range 8000-8080 is written as "8000-8080" and the single port 53 as "53". No ICMP
        // rule is added here.
        Assert.assertEquals(web.allowed(), ImmutableList.of(Firewall.Rule.create("tcp", ImmutableList.of("8000-8080")),
                Firewall.Rule.create("udp", ImmutableList.of("53"))));
        // Exposing on "web" sets that network's tag as the source, unlike the rule for "public".
        Assert.assertEquals(web.sourceTags(), ImmutableList.of("nsc-web-" + app.getId()));

        // No network gives "default", and a full path reduces to its last segment, "other". Two
        // networks are refused with "only one network".
        Assert.assertEquals(initializer.getNetworkName(ImmutableSet.of()), "default");
        Assert.assertEquals(initializer.getNetworkName(ImmutableSet.of("projects/p/global/networks/other")), "other");
        try {
            initializer.getNetworkName(ImmutableSet.of("one", "two"));
            Asserts.shouldHaveFailedPreviously();
        } catch (IllegalArgumentException e) {
            Asserts.expectedFailureContains(e, "only one network");
        }
    }

    @Test
    public void testFailedOperation() {
        // Deleting a firewall that does not exist returns an operation that ended in failure,
        // which the predicate rejects.
        Operation failed = api.firewalls().delete("missing");
        OperationSuccessfulPredicate predicate = new OperationSuccessfulPredicate(api.operations());
        Assert.assertFalse(predicate.apply(failed));
        // With false, blockUntilSuccessful returns on the failed operation without throwing. With
        // true, it throws IllegalStateException with "Operation failed".
        predicate.blockUntilSuccessful(app, ImmutableList.of(failed), false);
        try {
            predicate.blockUntilSuccessful(app, ImmutableList.of(failed), true);
            Asserts.shouldHaveFailedPreviously();
        } catch (IllegalStateException e) {
            Asserts.expectedFailureContains(e, "Operation failed");
        }
    }
}
