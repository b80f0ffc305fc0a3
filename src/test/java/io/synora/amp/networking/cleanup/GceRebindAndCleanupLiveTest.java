/*
 * Checks Google Compute Engine firewall rules for the application through the
 * GoogleComputeEngineApi unwrapped from its jclouds location. Each hook runs the same comparison
 * under Asserts.succeedsEventually. Rules whose names contain the application ID must equal three
 * per current member, and rules containing the lowercased management plane ID must equal a single
 * management rule while any member exists. Because the expected sets come from getClusterMembers,
 * one check covers deployment, scale-down and cleanup.
 */
package io.synora.amp.networking.cleanup;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.jclouds.compute.ComputeService;
import org.jclouds.googlecloud.domain.ListPage;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.domain.Firewall;
import org.jclouds.googlecomputeengine.features.FirewallApi;
import org.jclouds.googlecomputeengine.options.ListOptions;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * To run the following properties must be set in BROOKLYN_PROPERTIES:
 <br/>
 brooklyn.location.named.google-compute-engine=<IDENTITY>
 <br/>
 brooklyn.location.named.google-compute-engine.[KEY]=[VALUE]
 */
public class GceRebindAndCleanupLiveTest extends AbstractRebindAndCleanupLiveTest {

    @Override
    protected String getLocationName() {
        return "google-compute-engine";
    }

    @Override
    @Test(groups = "Live")
    public void testRebindAndCleanup() throws Exception {
        super.testRebindAndCleanup();
    }

    @Override
    protected void assertResourcesExistBeforeScaleDown(Application app) {
        assertGceResourcesEventually(app);
    }

    @Override
    protected void assertResourcesExistAfterScaleDown(Application app) {
        assertGceResourcesEventually(app);
    }

    @Override
    protected void assertResourcesCleanedUp(Application app) {
        assertGceResourcesEventually(app);
    }

    private void assertGceResourcesEventually(final Application app) {
        Asserts.succeedsEventually(new Runnable() {
            public void run() {
                assertGceResources(app);
            }
        });
    }

    private void assertGceResources(Application app) {
        GoogleComputeEngineApi api = getCloudApi(app);

        FirewallApi fwApi = api.firewalls();
        // The filter is a regular expression on the rule name, so only rules with -<appId>- in
        // their name are fetched; results arrive in pages, which asList flattens.
        List<Firewall> ingressFirewallRules = asList(fwApi.list(ListOptions.Builder.filter("name eq .*-"+app.getId()+"-.*")));
        Assert.assertEquals(getFirewallNames(ingressFirewallRules), getExpectedIngressFirewallNames(app));

        // Management rules are named after the management plane rather than the application, so
        // they are fetched by the lowercased plane ID.
        String planeId = mgmt().getManagementPlaneIdMaybe().get().toLowerCase();
        List<Firewall> mgmtFirewallRules = asList(fwApi.list(ListOptions.Builder.filter("name eq .*-"+planeId+"-.*")));
        Assert.assertEquals(getFirewallNames(mgmtFirewallRules), getExpectedMgmtFirewallNames(app));

    }

    private GoogleComputeEngineApi getCloudApi(Application app) {
        JcloudsLocation location = (JcloudsLocation) app.getLocations().iterator().next();
        ComputeService computeService = location.getComputeService();
        GoogleComputeEngineApi api = computeService.getContext().unwrapApi(GoogleComputeEngineApi.class);
        return api;
    }

    /**
     * A single rule, nsc-management-ingress-<planeId>-default, is expected while any member
     * exists, and none once the cluster is gone.
     */
    private Set<String> getExpectedMgmtFirewallNames(Application app) {
        if(getClusterMembers(app).size() > 0){
            String planeId = mgmt().getManagementPlaneIdMaybe().get().toLowerCase();
            return ImmutableSet.of("nsc-management-ingress-"+planeId+"-default");
        }
        return ImmutableSet.of();
    }


    /**
     * Three rules per member: the base rule plus one for each ingress network, public and
     * other-network. Three members give nine names, two members after scale-down give six, and
     * cleanup gives none.
     */
    private Set<String> getExpectedIngressFirewallNames(Application app) {
        Set<String> ruleNames = MutableSet.of();
        Collection<Entity> members = getClusterMembers(app);
        for(Entity member : members){
            ruleNames.add("nsc-networks-ingress-" + member.getApplicationId()+ "-"+ member.getId());
            ruleNames.add("nsc-networks-ingress-"+ member.getApplicationId()+ "-"+ member.getId()+"-public");
            ruleNames.add("nsc-networks-ingress-"+ member.getApplicationId()+ "-"+ member.getId()+"-other-network");
        }

        return ruleNames;
    }

    /**
     * Drains the page iterator, adding every page's entries to one list; an iterator with no pages
     * gives an empty list.
     */
    private <T> List<T> asList(Iterator<ListPage<T>> rules) {
        MutableList list = MutableList.of();
        while(rules.hasNext()) {
            ListPage<T> page = rules.next();
            list.addAll(page);
        }
        return list;
    }


    /**
     * Names go into a set, so the comparison ignores order and repeated names.
     */
    private Set<String> getFirewallNames(Collection<Firewall> rules) {
        Set<String> ret = MutableSet.of();
        for(Firewall fw : rules){
            ret.add(fw.name());
        }
        return ret;
    }


}
