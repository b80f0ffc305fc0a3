/*
 * Tears down the GCE firewall state an entity holds: it first releases the entity's
 * management-ingress references through GceManagementNetworkHandler, then releases each ingress
 * firewall rule recorded for the entity in its ResourceRegistry. A rule is deleted from the cloud
 * only when the registry's release call returns true; otherwise another holder still uses it.
 * Delete operations are collected and waited on together in flush. The same cleanup serves both
 * normal release and rollback after a failed obtain.
 */
package io.synora.amp.networking.impl.gce;

import com.google.common.collect.ImmutableList;

import io.synora.amp.networking.resource.ResourceRegistry;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.jclouds.compute.ComputeService;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.domain.Operation;
import org.jclouds.googlecomputeengine.features.FirewallApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GceCleanup {

    private static final Logger LOG = LoggerFactory.getLogger(GceCleanup.class);

    private Entity entity;
    private JcloudsLocation location;

    private GceManagementNetworkHandler managementNetworkHandler;

    public GceCleanup(JcloudsLocation location, Entity entity, GceManagementNetworkHandler managementNetworkHandler) {
        this.entity = entity;
        this.location = location;

        this.managementNetworkHandler = managementNetworkHandler;
    }

    public void apply() {
        LOG.debug("Releasing NetworkSecurityCustomizer resources for entity {}.", entity.getId());

        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);
        managementNetworkHandler.release(entity, location);

        ComputeService computeService = location.getComputeService();
        GoogleComputeEngineApi api = computeService.getContext().unwrapApi(GoogleComputeEngineApi.class);
        FirewallApi fwApi = api.firewalls();

        // Only IngressFirewallResource records are handled here; management-ingress records were
        // already dealt with by the release call above.
        final Collection<GceResources.IngressFirewallResource> ingressFirewallRecords = resourceRegistry.listForEntity(GceResources.IngressFirewallResource.class);

        final Collection<Operation> asyncOperations = MutableList.of();

        for (GceResources.IngressFirewallResource ingressFirewallResource : ingressFirewallRecords) {
            if (resourceRegistry.release(ingressFirewallResource.name())) {
                LOG.debug("Released and deleting GCE resource {} for entity {}.", ingressFirewallResource, entity.getId());
                // A delete that throws yields an empty list, so flush only waits on deletions that
                // were actually submitted.
                asyncOperations.addAll(deleteFirewallRuleByName(fwApi, ingressFirewallResource.name()));
            } else {
                LOG.debug("Released resource {} for entity {}, still used elsewhere so not deleting from cloud.", ingressFirewallResource, entity.getId());
            }
        }

        flush(api, entity, asyncOperations);
    }

    /**
     * Swallows and logs any non-fatal failure of the delete, so one failing rule does not stop
     * cleanup of the rest; fatal errors still propagate. GceManagementNetworkHandler.release also
     * uses it.
     */
    static Collection<Operation> deleteFirewallRuleByName(FirewallApi fwApi, String name) {
        try {
            return ImmutableList.of(fwApi.delete(name));
        } catch (Exception e) {
            Exceptions.propagateIfFatal(e);
            LOG.info("Failed deleting firewall rule {} when cleaning up. Ignoring. See debug log for exception details.", name);
            LOG.debug("Failed deleting firewall rule {} when cleaning up. Ignoring.", name, e);
            return ImmutableList.of();
        }
    }

    /**
     * Blocks on every collected operation through OperationSuccessfulPredicate, passing false as
     * the last argument where GceInitializer.flush passes true.
     */
    protected void flush(GoogleComputeEngineApi api, Entity entity, Collection<Operation> asyncOperations) {
        OperationSuccessfulPredicate donePredicate = new OperationSuccessfulPredicate(api.operations());
        donePredicate.blockUntilSuccessful(entity, asyncOperations, false);
    }
}
