/*
 * Checks Google Compute Engine firewall rules for an application by listing rules twice with regex
 * name filters, once on the app id and once on the lowercased management plane id. Each result is
 * flattened across pages, reduced to a set of names and compared for exact equality with names
 * derived from the running customized entities. Each such entity expects three ingress rules. The
 * single management rule is expected only when at least one entity exists. The comparison runs
 * once, with no retry.
 */
package io.synora.amp.networking.cleanup.resource;

import com.google.common.collect.ImmutableSet;

import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.core.entity.EntityInternal;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.jclouds.compute.ComputeService;
import org.jclouds.googlecloud.domain.ListPage;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.domain.Firewall;
import org.jclouds.googlecomputeengine.features.FirewallApi;
import org.jclouds.googlecomputeengine.options.ListOptions;
import org.testng.Assert;

public class GceManagedResources implements ManagedResources {
    @Override
    public void assertManagedResources(Application app) {
        ManagementContext mgmt = ((EntityInternal) app).getManagementContext();
        List<Entity> customizedEntities = Utils.getRunningCustomizedEntities(app);
        boolean hasCustomizedEntities = !customizedEntities.isEmpty();

        GoogleComputeEngineApi api = getCloudApi(app);

        FirewallApi fwApi = api.firewalls();
        // The filter ".*-<appId>-.*" is a regular expression, so only rules that have the app id
        // between hyphens are returned.
        List<Firewall> ingressFirewallRules = asList(fwApi.list(ListOptions.Builder.filter("name eq .*-" + app.getId() + "-.*")));
        Assert.assertEquals(getFirewallNames(ingressFirewallRules), getExpectedIngressFirewallNames(customizedEntities));

        // The plane id is lowercased to match how it appears in rule names. get() requires the
        // management plane id to be present.
        String planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
        List<Firewall> mgmtFirewallRules = asList(fwApi.list(ListOptions.Builder.filter("name eq .*-" + planeId + "-.*")));
        Assert.assertEquals(getFirewallNames(mgmtFirewallRules), getExpectedMgmtFirewallNames(mgmt, hasCustomizedEntities));
    }

    private GoogleComputeEngineApi getCloudApi(Application app) {
        JcloudsLocation location = (JcloudsLocation) app.getLocations().iterator().next();
        ComputeService computeService = location.getComputeService();
        GoogleComputeEngineApi api = (GoogleComputeEngineApi) computeService
                .getContext().unwrapApi(GoogleComputeEngineApi.class);
        return api;
    }

    /**
     * For plane p1 with customized entities, the only expected rule is
     * nsc-management-ingress-p1-default.
     */
    private Set<String> getExpectedMgmtFirewallNames(ManagementContext mgmt, boolean hasCustomizedEntities) {
        if(hasCustomizedEntities) {
            String planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();

            return ImmutableSet.of("nsc-management-ingress-" + planeId + "-default");
        } else {
            return ImmutableSet.of();
        }
    }

    /**
     * Entity e1 of app a1 expects nsc-networks-ingress-a1-e1, nsc-networks-ingress-a1-e1-public
     * and nsc-networks-ingress-a1-e1-other-network.
     */
    private Set<String> getExpectedIngressFirewallNames(Collection<Entity> entities) {
        Set<String> ruleNames = MutableSet.of();
        for(Entity member: entities) {
            ruleNames.add("nsc-networks-ingress-" + member.getApplicationId() + "-" + member.getId());
            ruleNames.add("nsc-networks-ingress-" + member.getApplicationId() + "-" + member.getId() + "-public");
            ruleNames.add("nsc-networks-ingress-" + member.getApplicationId() + "-" + member.getId() + "-other-network");
        }

        return ruleNames;
    }

    // Flattens all result pages into a single list
    private <T> List<T> asList(Iterator<ListPage<T>> rules) {
        // Pages are appended in iteration order, so the result holds every rule from every page.
        MutableList list = MutableList.of();
        while(rules.hasNext()) {
            ListPage<T> page = rules.next();
            list.addAll(page);
        }
        return list;
    }

    /**
     * Collecting into a set makes the comparison ignore order and repeated names.
     */
    private Set<String> getFirewallNames(Collection<Firewall> rules) {
        Set<String> ret = MutableSet.of();
        for(Firewall fw: rules) {
            ret.add(fw.name());
        }
        return ret;
    }
}
