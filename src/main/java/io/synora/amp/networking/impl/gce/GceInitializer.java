/*
 * Builds the GCE firewall setup for one entity before its node is provisioned. init resolves the
 * single instance network and a per-entity tag; updateManagementAccess, joinNetworks and
 * exposeServicesOnNetwork add tags to nodeTags and queue firewall-rule creations in
 * asyncOperations, acquiring a ResourceRegistry reference for each rule; applyOnNode writes the
 * collected tags into the template options, and flush waits for the queued creations. The hook
 * order comes from EntitySecurityInitializer, but applyOnNode only sees tags added before it runs.
 * rollback undoes the work through GceCleanup.
 */
package io.synora.amp.networking.impl.gce;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import io.synora.amp.networking.EntitySecurityInitializer;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.resource.ResourceRegistry;
import io.synora.amp.networking.utils.Utils;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.brooklyn.util.collections.MutableList;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.compute.options.GoogleComputeEngineTemplateOptions;
import org.jclouds.googlecomputeengine.compute.strategy.CreateNodesWithGroupEncodedIntoNameThenAddToSet;
import org.jclouds.googlecomputeengine.domain.Firewall;
import org.jclouds.googlecomputeengine.domain.Network;
import org.jclouds.googlecomputeengine.domain.Operation;
import org.jclouds.googlecomputeengine.features.FirewallApi;
import org.jclouds.googlecomputeengine.options.FirewallOptions;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GceInitializer extends EntitySecurityInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(GceInitializer.class);

    /**
     * Prepended to every name passed to Utils.getAppNetworkName.
     */
    public static final String FIREWALL_RULE_PREFIX = "nsc-";

    private FirewallApi fwApi;
    private GoogleComputeEngineApi api;
    private ResourceRegistry resourceRegistry;

    private URI instanceNetworkUri;
    private String nodeUniqueTag;

    /**
     * Tags the node will carry; the rules here target or source by these tags, so they only take
     * effect once applyOnNode puts them on the template.
     */
    private Collection<String> nodeTags = MutableList.of();
    /**
     * Cloud operations started by the hooks; flush waits on all of them.
     */
    private Collection<Operation> asyncOperations = MutableList.of();

    private GceManagementNetworkHandler managementNetworkHandler;

    public GceInitializer(EntitySecurityInput input, GceManagementNetworkHandler managementNetworkHandler) {
        super(input);
        this.managementNetworkHandler = managementNetworkHandler;
    }

    @Override
    protected void init() {
        super.init();
        resourceRegistry = ResourceRegistry.getInstance(input.getEntity());

        ComputeService computeService = input.getLocation().getComputeService();
        api = computeService.getContext().unwrapApi(GoogleComputeEngineApi.class);
        fwApi = api.firewalls();

        // The template's options must be GCE template options; the network they name decides where
        // every rule is created.
        GoogleComputeEngineTemplateOptions templateOptions = input.getTemplate().getOptions().as(GoogleComputeEngineTemplateOptions.class);
        instanceNetworkUri = getNetworkUri(templateOptions.getNetworks());

        LOG.debug("Initializing GCE NetworkSecurityCustomizer on network {}.", instanceNetworkUri);

        // The unique tag is both this node's first tag and the target of every rule this
        // initializer creates.
        nodeUniqueTag = getNodeUniqueTag();
        nodeTags.add(nodeUniqueTag);
    }

    @Override
    protected void updateManagementAccess() {
        String managementIngressTag = managementNetworkHandler.getTagForNetwork(input.getEntity(), input.getLocation(), instanceNetworkUri);
        LOG.debug("Attaching entity {} to {} management network.", input.getEntity(), managementIngressTag);
        // Tagging the node with the returned name makes the management-ingress rule, which targets
        // that same name, apply to it.
        nodeTags.add(managementIngressTag);
    }

    @Override
    protected void joinNetworks(Set<String> networks) {
        LOG.debug("Creating firewall rule {} to attach entity {} to networks {}.", nodeUniqueTag, input.getEntity(), networks);

        // Each app network becomes a prefixed tag. The node carries these tags, so it counts as a
        // source for peers on the same networks, and the rule below admits traffic from any of
        // them to this node.
        Iterable<String> prefixedNetworks = Iterables.transform(networks, (network) -> getAppNetworkName(network));
        Iterables.addAll(nodeTags, prefixedNetworks);

        FirewallOptions config = new FirewallOptions();
        config = config.sourceTags(prefixedNetworks);
        config = config.addTargetTag(nodeUniqueTag);
        config = config.addAllowedRule(Firewall.Rule.create("tcp", null));
        config = config.addAllowedRule(Firewall.Rule.create("udp", null));
        config = config.addAllowedRule(Firewall.Rule.create("icmp", null));

        // One rule named after the unique tag allows TCP, UDP and ICMP with no port list; its
        // creation is queued, not awaited.
        asyncOperations.add(fwApi.createInNetwork(nodeUniqueTag, instanceNetworkUri, config));

        GceResources.IngressFirewallResource resource = new GceResources.IngressFirewallResource(nodeUniqueTag);
        int refCount = resourceRegistry.acquire(nodeUniqueTag, resource);
        LOG.debug("Incremented ref count of GCE firewall rule {} on network {} for entity {} to {} references.",
                resource, instanceNetworkUri, input.getEntity().getId(), refCount);
    }

    @Override
    protected void exposeServicesOnNetwork(String network, Collection<IpPermission> ports) {
        String prefixedNetworkName = getAppNetworkName(network);
        // The rule name joins node and network, e.g. network web gives the unique tag followed by
        // -web, so each exposed network gets its own rule.
        String ingressFirewall = nodeUniqueTag + "-" + network;

        FirewallOptions config = new FirewallOptions();
        config = config.addTargetTag(nodeUniqueTag);

        {//this block makes sure config opens the necessary ports
            MutableList<String> tcpPorts = MutableList.of();
            MutableList<String> udpPorts = MutableList.of();
            boolean hasIcmp = false;
            for (IpPermission perm:ports) {
                IpProtocol proto = perm.getIpProtocol();
                String portRange;
                // Equal bounds give a single port, e.g. 80; otherwise a range such as 8000-8080.
                if (perm.getFromPort() == perm.getToPort()) {
                    portRange = Integer.toString(perm.getFromPort());
                } else {
                    portRange = perm.getFromPort() + "-" + perm.getToPort();
                }

                // ALL counts for every protocol: a permission ALL 8000-8080 adds 8000-8080 to both
                // lists and enables ICMP, while TCP 80 adds 80 only to the TCP list. ICMP takes no
                // ports.
                if (proto == IpProtocol.ALL || proto == IpProtocol.TCP) {
                    tcpPorts.add(portRange);
                }
                if (proto == IpProtocol.ALL || proto == IpProtocol.UDP) {
                    udpPorts.add(portRange);
                }
                if (proto == IpProtocol.ALL || proto == IpProtocol.ICMP) {
                    hasIcmp = true;
                }
            }
            // A protocol with no permissions gets no allowed rule, so an empty list never becomes
            // a rule.
            if (!tcpPorts.isEmpty()) {
                config = config.addAllowedRule(Firewall.Rule.create("tcp", tcpPorts));
            }
            if (!udpPorts.isEmpty()) {
                config = config.addAllowedRule(Firewall.Rule.create("udp", udpPorts));
            }
            if (hasIcmp) {
                config = config.addAllowedRule(Firewall.Rule.create("icmp", null));
            }
        }//end of adding ports

        // For the public network no source tag is added, so the rule is not limited to nodes on an
        // app network.
        if (!"public".equals(network)) {
            config = config.addSourceTag(prefixedNetworkName);
        }

        LOG.debug("Exposing services to network {} for entity {} with permissions {}. Creating GCE firewall rule {} on network {}.",
                network, input.getEntity().getId(), ports, ingressFirewall, instanceNetworkUri);
        asyncOperations.add(fwApi.createInNetwork(ingressFirewall, instanceNetworkUri, config));

        // A registry reference is taken per rule so that GceCleanup deletes the rule only once
        // release returns true.
        int refCount = resourceRegistry.acquire(ingressFirewall, new GceResources.IngressFirewallResource(ingressFirewall));
        LOG.debug("Incremented ref count of network {} for entity {} to {} references.",
                ingressFirewall, input.getEntity().getId(), refCount);
    }

    @Override
    protected void applyOnNode(TemplateOptions templateOptions) {
        LOG.debug("Adding tags {} to entity {}.", nodeTags, input.getEntity());
        templateOptions.tags(nodeTags);
    }

    @Override
    protected void flush() {
        OperationSuccessfulPredicate donePredicate = new OperationSuccessfulPredicate(api.operations());
        // Passes true as the last argument, unlike GceCleanup.flush.
        donePredicate.blockUntilSuccessful(input.getEntity(), asyncOperations, true);
    }

    @Override
    protected void rollback() {
        LOG.debug("Rolling back changes made by GceInitializer due to previous failure for entity {}.", input.getEntity().getId());
        new GceCleanup(input.getLocation(), input.getEntity(), managementNetworkHandler).apply();
    }

    private URI getNetworkUri(Set<String> networks) {
        String networkName = getNetworkName(networks);
        Network network = api.networks().get(networkName);
        // An unknown network name fails here with IllegalArgumentException.
        Preconditions.checkArgument(network != null, "Error: no network with name %s was found", networkName);
        return network.selfLink();
    }

    public String getNetworkName(Set<String> networks) {
        // No networks in the template options means the GCE network named default.
        if (networks.isEmpty()) {
            return "default";
        }
        Iterator<String> iterator = networks.iterator();
        String networkName = CreateNodesWithGroupEncodedIntoNameThenAddToSet.nameFromNetworkString(iterator.next());
        // A second network or subnetwork fails with IllegalArgumentException; only the first is
        // ever read.
        Preconditions.checkArgument(!iterator.hasNext(), "Error: Please specify only one network/subnetwork in TemplateOptions when using GCE.");
        return networkName;
    }

    public String getNodeUniqueTag() {
        return getAppNetworkName("networks-ingress") + "-" + input.getEntity().getId();
    }

    public String getAppNetworkName(String name) {
        return Utils.getAppNetworkName(FIREWALL_RULE_PREFIX + name, input.getEntity());
    }
}
