package io.synora.amp.networking;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Set;

import org.apache.brooklyn.util.exceptions.Exceptions;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies network security for one entity. The hooks all default to no-ops; subclasses override
 * only what they need. apply runs them in order and rolls back on any failure.
 */
public abstract class EntitySecurityInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(EntitySecurityInitializer.class);

    protected EntitySecurityInput input;

    public EntitySecurityInitializer(EntitySecurityInput input) {
        this.input = input;
    }

    /**
     * Initialize the network security.
     */
    public void apply() {
        try {
            applyUnsafe();
        } catch (Exception e) {
            LOG.debug("Initializing network security for entity {} and location {} failed, trying to tear down allocated resources.", input.getEntity(), input.getLocation(), e);
            // A rollback error is dropped unless fatal, so the caller always sees the original
            // failure.
            try {
                rollback();
            } catch (Exception tearDownException) {
                Exceptions.propagateIfFatal(tearDownException);
            }
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Initialize the network security setups.
     */
    protected void applyUnsafe() {
        // The hooks run in this order. Template options are set in applyOnNode after all rules are
        // gathered, and flush runs last. A failure at any step leaves earlier changes to rollback.
        init();
        updateManagementAccess();
        joinNetworks(input.getNetworks());
        exposeServices(input.getExposedServices());
        applyOnNode(input.getTemplate().getOptions());
        flush();
    }

    protected void exposeServices(Multimap<String, IpPermission> servicePorts) {
        // One call per source network, carrying every permission collected for that network.
        for (final String network : servicePorts.keySet()) {
            exposeServicesOnNetwork(network, servicePorts.get(network));
        }
    }

    /**
     * Add permissions so entities in the network can communicate with other networks.
     *
     * @param networks the given network.
     */
    protected void joinNetworks(Set<String> networks) {
        for (String networkName : input.getNetworks()) {
            joinNetwork(networkName);
        }
    }

    /**
     * Run initialization step.
     */
    protected void init() {
    }

    /**
     * Update the setups regarding how they'd allow clients coming from the management network to connect to the instances
     * carrying out the entity's workload.
     */
    protected void updateManagementAccess() {
    }

    /**
     * Join network.
     *
     * @param networkName the network name.
     */
    protected void joinNetwork(String networkName) {
    }

    /**
     * Expose the given service ports to the given source network.
     *
     * @param sourceNetwork network from where the outside connection comes from.
     * @param ports         service ports.
     */
    protected void exposeServicesOnNetwork(String sourceNetwork, Collection<IpPermission> ports) {
    }

    /**
     * Apply the changes on node.
     *
     * @param templateOptions the template options to be used.
     */
    protected void applyOnNode(TemplateOptions templateOptions) {
    }

    /**
     * Flush any change on remote system.
     */
    protected void flush() {
    }

    /**
     * Remove changes made to the remote system,
     * i.e. if one of the operations fails the allocated resources by this EntitySecurityInput should be removed.
     */
    protected void rollback() {
    }

}
