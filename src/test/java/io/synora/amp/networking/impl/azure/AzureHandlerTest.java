/*
 * Runs AzureHandler through the Brooklyn lifecycle on an azurecompute-arm location in westeurope,
 * reading the results back through AzureComputeApi. Starting secured entities creates a per-app
 * resource group, a virtual network with subnets, and one security group per entity; stopping the
 * last entity removes the resource group. Further tests cover HA member updates, subnet allocation
 * inside configured prefixes, and NamedReentrantLock and RetryableAzureApi on their own.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.synora.amp.networking.EntitySecurityHandlerFactory;
import io.synora.amp.networking.NetworkSecurityCustomizer.Enforcement;
import io.synora.amp.networking.StubCloudTestSupport;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityRule;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.features.SubnetApi;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * AzureHandler: obtain, release and HA updates, run in Brooklyn on the stand-in cloud (stubs/).
 */
public class AzureHandlerTest extends StubCloudTestSupport {

    private JcloudsLocation azure;
    /**
     * Unwrapped from the same compute service as the location, so reads see what the handler
     * wrote.
     */
    private AzureComputeApi api;

    @BeforeMethod(alwaysRun = true)
    @Override
    public void setUp() throws Exception {
        super.setUp();
        azure = newLocation(mgmt, "jclouds:azurecompute-arm:westeurope");
        api = azure.getComputeService().getContext().unwrapApi(AzureComputeApi.class);
        // Provisioning waits for the management addresses, which the poller hands on.
        haMembers("1.1.1.1");
    }

    private void haMembers(String... members) {
        EntitySecurityHandlerFactory.getInstance(azure).getHaStateChangeListener().onMembersChange(mgmt, ImmutableSet.copyOf(members));
    }

    /**
     * Subnets live in the virtual network "network-security-vnet-<app id>" inside the resource
     * group "network-security-group-<app id>".
     */
    private SubnetApi subnets() {
        return api.getSubnetApi("network-security-group-" + app.getId(), "network-security-vnet-" + app.getId());
    }

    /**
     * Reads the entity's own group, "network-security-ingress-<app id>-<entity id>", as "name
     * source" strings in the order the API returns them.
     */
    private List<String> rules(EmptySoftwareProcess entity) {
        List<String> result = MutableList.of();
        for (NetworkSecurityRule rule : api.getNetworkSecurityGroupApi("network-security-group-" + app.getId())
                .get("network-security-ingress-" + app.getId() + "-" + entity.getId()).properties().securityRules()) {
            result.add(rule.name() + " " + rule.properties().sourceAddressPrefix());
        }
        return result;
    }

    @Test
    public void testObtainBuildsOrderedRulesAndReleaseDeletes() throws Exception {
        EmptySoftwareProcess web = app.createAndManageChild(secured(ImmutableList.of("web"),
                ImmutableList.of(ingress("public", 8080)), Enforcement.MANDATORY));
        app.start(ImmutableList.of(azure));

        Assert.assertEquals(subnets().get("web-" + app.getId()).properties().addressPrefix(), "172.17.0.0/24");
        Assert.assertEquals(rules(web), ImmutableList.of(
                "100-ingress-tcp-1-65535 172.17.255.0/24", "101-ingress-udp-1-65535 172.17.255.0/24",
                "102-ingress-tcp-1-65535 1.1.1.1/32", "103-ingress-udp-1-65535 1.1.1.1/32",
                "104-ingress-tcp-1-65535 172.17.0.0/24", "105-ingress-udp-1-65535 172.17.0.0/24",
                "106-ingress-tcp-8080-8080 0.0.0.0/0", "107-ingress-udp-8080-8080 0.0.0.0/0",
                "108-deny-remaining-tcp *", "109-deny-remaining-udp *",
                "110-ingress-icmp 172.17.255.0/24", "111-ingress-icmp 1.1.1.1/32", "112-ingress-icmp 172.17.0.0/24",
                "113-ingress-icmp 0.0.0.0/0", "114-deny-remaining-icmp *"));

        app.stop();
        // Stopping the only entity removes the whole resource group, not just its security group.
        Assert.assertNull(api.getResourceGroupApi().get("network-security-group-" + app.getId()));
    }

    @Test
    public void testHaMemberUpdateRewritesSecurityGroup() throws Exception {
        EmptySoftwareProcess web = app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        app.start(ImmutableList.of(azure));
        haMembers("2.2.2.2");
        String rules = rules(web).toString();
        Assert.assertTrue(rules.contains("2.2.2.2/32") && !rules.contains("1.1.1.1/32"), rules);
    }

    @Test
    public void testSharedSubnetNetworkAndGroupDeletedWithTheLast() throws Exception {
        EmptySoftwareProcess first = app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        EmptySoftwareProcess second = app.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        app.start(ImmutableList.of(azure));

        first.stop();
        // The second entity still uses "web", so the subnet survives. The resource group goes only
        // when the last entity stops.
        Assert.assertNotNull(subnets().get("web-" + app.getId()));
        second.stop();
        Assert.assertNull(api.getResourceGroupApi().get("network-security-group-" + app.getId()));
    }

    private EntitySpec<EmptySoftwareProcess> inSmallNetwork(String... networks) {
        // A /22 cut into /24 ranges gives 2^(24-22) = 4 of them: .0, .1, .2 and .3. Giving .0 to
        // management leaves three for entity networks.
        return secured(ImmutableList.copyOf(networks), null, Enforcement.MANDATORY)
                .configure(AzureHandler.VIRTUAL_NETWORK_PREFIX, new Cidr("172.17.0.0/22"))
                .configure(AzureHandler.MANAGEMENT_NETWORK_PREFIX, new Cidr("172.17.0.0/24"));
    }

    @Test
    public void testSubnetAllocation() throws Exception {
        // Four /24 ranges; the first is the management network's.
        app.addChild(inSmallNetwork("a", "b")).start(ImmutableList.of(azure));
        // "a" and "b" take .1 and .2, in the order they are listed.
        Assert.assertEquals(subnets().get("a-" + app.getId()).properties().addressPrefix(), "172.17.1.0/24");
        Assert.assertEquals(subnets().get("b-" + app.getId()).properties().addressPrefix(), "172.17.2.0/24");

        // Another entity knows nothing of those ranges: Azure refuses them and the next is tried.
        app.addChild(inSmallNetwork("c")).start(ImmutableList.of(azure));
        // After .1 and .2 are refused, "c" ends on .3, the last free range.
        Assert.assertEquals(subnets().get("c-" + app.getId()).properties().addressPrefix(), "172.17.3.0/24");

        try {
            // All four ranges are now taken, so starting "d" fails with "out of address ranges"
            // and leaves no subnet behind.
            app.addChild(inSmallNetwork("d")).start(ImmutableList.of(azure));
            Asserts.shouldHaveFailedPreviously();
        } catch (Exception e) {
            Asserts.expectedFailureContains(e, "out of address ranges");
        }
        Assert.assertNull(subnets().get("d-" + app.getId()));
    }

    @Test
    public void testVirtualNetworkPrefixFromLocation() throws Exception {
        azure.config().set(AzureHandler.VIRTUAL_NETWORK_PREFIX, new Cidr("10.9.0.0/16"));
        app.addChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY)).start(ImmutableList.of(azure));
        Assert.assertEquals(subnets().get("web-" + app.getId()).properties().addressPrefix(), "10.9.0.0/24");
    }

    @Test
    public void testTryLockGivenUpLeavesNoReference() throws Exception {
        // The test thread holds "entity", so a tryLock from another thread gives up after 10 ms
        // with an empty result.
        NamedReentrantLock locks = new NamedReentrantLock();
        locks.lock("entity");
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            Assert.assertFalse(other.submit(() -> locks.tryLock("entity", Duration.millis(10)).isPresent()).get());
        } finally {
            other.shutdown();
        }
        // After the failed try, one unlock removes the name completely, and a second unlock fails
        // with "doesn't exist". So the attempt that gave up left no reference keeping the name
        // alive.
        locks.unlock("entity");
        try {
            locks.unlock("entity");
            Asserts.shouldHaveFailedPreviously();
        } catch (IllegalStateException e) {
            Asserts.expectedFailureContains(e, "doesn't exist");
        }
    }

    @Test
    public void testRetriesOnlyRetriableFailures() {
        SubnetApi delegate = Mockito.mock(SubnetApi.class);
        Subnet subnet = Subnet.builder().name("web").build();
        // "web" fails with AnotherOperationInProgress, then RetryableError, then returns the
        // subnet. The wrapper retries through both failures, so the delegate is called three
        // times.
        Mockito.when(delegate.get("web"))
                .thenThrow(new IllegalStateException("AnotherOperationInProgress"))
                .thenThrow(new IllegalStateException("RetryableError"))
                .thenReturn(subnet);
        // "Conflict" is passed straight to the caller after one call, with no retry.
        Mockito.when(delegate.get("db")).thenThrow(new IllegalStateException("Conflict"));

        SubnetApi retrying = RetryableAzureApi.wrap(delegate);
        Assert.assertEquals(retrying.get("web"), subnet);
        try {
            retrying.get("db");
            Asserts.shouldHaveFailedPreviously();
        } catch (IllegalStateException e) {
            Assert.assertEquals(e.getMessage(), "Conflict");
        }
        Mockito.verify(delegate, Mockito.times(3)).get("web");
        Mockito.verify(delegate, Mockito.times(1)).get("db");
    }
}
