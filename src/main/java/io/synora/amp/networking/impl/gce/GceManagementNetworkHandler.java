/*
 * Manages the shared management-ingress firewall rules that let the HA management members reach
 * entity nodes on GCE. getTagForNetwork creates one such rule per management plane and network on
 * first use and counts references in each entity's ResourceRegistry; release drops those
 * references and deletes rules nobody holds. When HA membership changes, onMembersChange walks the
 * customized entities whose locations use GceHandler and rewrites every rule of the plane with the
 * new member addresses. networkMutex serializes the get-create, list-update and release-delete
 * steps on these rules within one handler.
 */
package io.synora.amp.networking.impl.gce;

import com.google.common.collect.ImmutableSet;

import io.synora.amp.networking.EntitySecurityHandlerFactory;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.resource.ResourceRegistry;
import io.synora.amp.networking.utils.Utils;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.ComputeService;
import org.jclouds.googlecloud.domain.ListPage;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.compute.strategy.CreateNodesWithGroupEncodedIntoNameThenAddToSet;
import org.jclouds.googlecomputeengine.domain.Firewall;
import org.jclouds.googlecomputeengine.features.FirewallApi;
import org.jclouds.googlecomputeengine.options.FirewallOptions;
import org.jclouds.googlecomputeengine.options.ListOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GceManagementNetworkHandler implements HaStatePoller.StateChangeCallback {

    private static final Logger LOG = LoggerFactory.getLogger(GceManagementNetworkHandler.class);

    private ManagementContext mgmt;
    /**
     * Guards check-then-create, rewrite and delete of the management rules; the instance lock
     * taken by onMembersChange is a separate lock.
     */
    private Object networkMutex = new Object();
    /**
     * Last member set received through onMembersChange; getTagForNetwork reads members from
     * HaStatePoller instead.
     */
    private volatile Set<String> haMembers = ImmutableSet.of();

    public GceManagementNetworkHandler(ManagementContext mgmt) {
        this.mgmt = mgmt;
    }

    /**
     * Creates an ingress firewall rule admitting the HA members' addresses,
     * if it does not exist yet, and acquires a reference to it for the entity.
     *
     * @param entity the entity that will have access to the management network.
     * @param location the cloud location where the entity is.
     * @param networkUri the network the firewall rule is created in.
     * @return management network tag name.
     */
    public String getTagForNetwork(Entity entity, JcloudsLocation location, URI networkUri) {

        // Members are read fresh from the poller here and only used as the /32 source ranges of a
        // newly created rule.
        Set<String> haMembers = HaStatePoller.getInstance(this.mgmt).getMembers();

        String networkName = CreateNodesWithGroupEncodedIntoNameThenAddToSet.nameFromNetworkString(networkUri.toString());

        ManagementContext mgmt = location.getManagementContext();
        // Fails if the management plane id is absent; it is lower-cased because GCE resource names
        // must be lower case, e.g. plane AbC1 on network default gives
        // nsc-management-ingress-abc1-default.
        String planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();

        // Nodes tagged with this name are admitted as sources, alongside the HA member addresses.
        String managementName = "nsc-management-" + planeId;
        String managementIngressNetworkName = "nsc-management-ingress-" + planeId + "-" + networkName;

        ComputeService computeService = location.getComputeService();
        GoogleComputeEngineApi api = computeService.getContext().unwrapApi(GoogleComputeEngineApi.class);
        FirewallApi fwApi = api.firewalls();

        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);

        synchronized (networkMutex) {
            // Looking up and creating under the mutex stops two calls from both creating the same
            // rule.
            Firewall managementIngressFirewallRule = fwApi.get(managementIngressNetworkName);
            if (managementIngressFirewallRule == null) {
                LOG.debug("Didn't find existing management network {} for entity {}. Creating a new GCE firewall.", managementIngressNetworkName, entity.getId());

                FirewallOptions config = new FirewallOptions();
                config = config.addSourceTag(managementName);
                config = config.addTargetTag(managementIngressNetworkName);
                config = config.addAllowedRule(Firewall.Rule.create("udp", null));
                config = config.addAllowedRule(Firewall.Rule.create("tcp", null));
                config = config.addAllowedRule(Firewall.Rule.create("icmp", null));
                for (String haMember : haMembers) {
                    config = config.addSourceRange(new Cidr(haMember + "/32").toString());
                }

                OperationSuccessfulPredicate donePredicate = new OperationSuccessfulPredicate(api.operations());
                // The create operation goes through OperationSuccessfulPredicate.apply before the
                // rule is read back for logging.
                donePredicate.apply(fwApi.createInNetwork(managementIngressNetworkName, networkUri, config));

                managementIngressFirewallRule = fwApi.get(managementIngressNetworkName);
                LOG.debug("Created management network {} for entity {}. GCE firewall rule is {}.", managementIngressNetworkName, entity.getId(), managementIngressFirewallRule);
            } else {
                LOG.debug("Found existing management network {} for entity {}. Incrementing reference count.", managementIngressNetworkName, entity.getId());
            }
            // A reference is acquired whether the rule was found or created, so every caller
            // balances it with one release.
            int managementIngressRefCount = resourceRegistry.acquire(managementIngressNetworkName, new GceResources.ManagementIngressResource(managementIngressNetworkName));
            LOG.debug("Incrementing reference count for management network {} for entity {} to {} references.", managementIngressNetworkName, entity.getId(), managementIngressRefCount);
        }

        return managementIngressNetworkName;
    }

    @Override
    public synchronized void onMembersChange(ManagementContext mgmt, Set<String> memberHosts) {
        LOG.debug("HA members changed from {} to {}, updating GCE firewall rules.",haMembers,memberHosts);
        // Runs with the instance lock held, which update also takes, so concurrent membership
        // changes apply one after another.
        this.haMembers = memberHosts;
        update(memberHosts);
    }

    private synchronized void update(Set<String> haMembers) {
        // Entities without a jclouds location, or in another cloud, are skipped. A location shared
        // by several entities is updated once per entity.
        for (Entity entity : Utils.getCustomizedEntities(mgmt)) {
            JcloudsLocation location = Utils.getEntityLocation(entity);
            if (location != null && EntitySecurityHandlerFactory.getInstance(location) instanceof GceHandler) {
                LOG.debug("Update haMembers for location {} (for entity {}).", location, entity);
                update(location, haMembers);
            } else {
                LOG.debug("No location found for entity {}, skipping HA members update for it's location.", entity);
            }
        }
    }

    /**
     * Rewrites every management-ingress rule of this plane visible through the location's API,
     * across all networks, with the given members. The filter is a regular expression on the name,
     * e.g. nsc-management-ingress-abc1-.* matches the rule for network default and the rule for
     * any other network.
     */
    public void update(JcloudsLocation location, Set<String> haMembers) {

        LOG.debug("HA members got updated to {}. Updating existing GCE firewall rules for location {}.",
                haMembers, location);

        ManagementContext mgmt = location.getManagementContext();
        String planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
        // ^ TODO should modify managementNetworkName so only expose membership for this cluster? tag on client VMs?
        String firewallPrefix = "nsc-management-ingress-" + planeId;

        ComputeService computeService = location.getComputeService();
        GoogleComputeEngineApi api = computeService.getContext().unwrapApi(GoogleComputeEngineApi.class);
        FirewallApi fwApi = api.firewalls();

        synchronized (networkMutex) {
            // Results come back in pages; each page is iterated in turn while the mutex is held.
            Iterator<ListPage<Firewall>> managementIngressRules = fwApi.list(ListOptions.Builder.filter("name eq " + firewallPrefix + "-.*"));
            while (managementIngressRules.hasNext()) {
                ListPage<Firewall> page = managementIngressRules.next();
                for(Firewall fw : page) {// for all firewalls

                    LOG.debug("Updating management network {} for location {} with members {}. GCE firewall to be updated: {}", fw.name(), location, haMembers, fw);
                    update(fwApi, fw, haMembers);
                }
            }
        }

    }

    /**
     * Rebuilds the rule's configuration: source and target tags are copied from the existing rule,
     * TCP, UDP and ICMP are allowed with no port list, and source ranges come only from the given
     * members, not from the old rule.
     */
    private void update(FirewallApi fwApi, Firewall fw, Set<String> haMembers) {
        FirewallOptions config = new FirewallOptions();
        config = config.sourceTags(fw.sourceTags());
        config = config.targetTags(fw.targetTags());
        // TODO: propagate ports from fw
        config = config.addAllowedRule(Firewall.Rule.create("tcp", null));
        config = config.addAllowedRule(Firewall.Rule.create("udp", null));
        config = config.addAllowedRule(Firewall.Rule.create("icmp", null));
        for(String haMember : haMembers) {
            config = config.addSourceRange(new Cidr(haMember + "/32").toString());
        }

        // TODO: delete old rule?

        fwApi.update(fw.name(), config);
    }

    /**
     * Takes the mutex so a delete cannot interleave with getTagForNetwork finding or creating the
     * same rule. Failed deletes are logged and skipped by deleteFirewallRuleByName.
     */
    public void release(Entity entity, JcloudsLocation location){
        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);

        ComputeService computeService = location.getComputeService();
        GoogleComputeEngineApi api = computeService.getContext().unwrapApi(GoogleComputeEngineApi.class);
        FirewallApi fwApi = api.firewalls();

        synchronized (networkMutex) {
            final Collection<GceResources.ManagementIngressResource> managementIngressRecords = resourceRegistry.listForEntity(GceResources.ManagementIngressResource.class);
            for (GceResources.ManagementIngressResource managementIngress : managementIngressRecords) {
                // A true result leads to deleting the rule from the cloud; false leaves it in
                // place for its other holders.
                if (resourceRegistry.release(managementIngress.name())) {
                    LOG.debug("Released and deleting GCE resource {} for entity {}.", managementIngress, entity.getId());
                    GceCleanup.deleteFirewallRuleByName(fwApi, managementIngress.name());
                } else {
                    LOG.debug("Released GCE resource {} for entity {}, still used elsewhere so not deleting from cloud.", managementIngress, entity.getId());
                }
            }
        }
    }
}
