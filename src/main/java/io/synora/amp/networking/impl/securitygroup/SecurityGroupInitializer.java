package io.synora.amp.networking.impl.securitygroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import io.synora.amp.networking.EntitySecurityInitializer;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.resource.ResourceRegistry;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the security groups for one entity's new machine in entitySecurityGroups, then adds
 * them to the template in applyOnNode.
 */
public class SecurityGroupInitializer extends EntitySecurityInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityGroupInitializer.class);

    private ResourceRegistry resourceRegistry;
    private ManagementNetworkHandler managementNetworkHandler;

    /**
     * Group names the node will join. Joining the same network twice adds it only once.
     */
    private Set<String> entitySecurityGroups = MutableSet.of();

    // Attention: these stay null when the provider has no SecurityGroupExtension.
    private SecurityGroupEditor sgEditor;
    private SecurityGroupRules sgRules;
    private SecurityGroup sg;

    private Entity entity;

    public SecurityGroupInitializer(EntitySecurityInput input, ManagementNetworkHandler managementNetworkHandler) {
        super(input);
        this.managementNetworkHandler = managementNetworkHandler;
    }

    @Override
    protected void init() {
        entity = input.getEntity();
        resourceRegistry = ResourceRegistry.getInstance(input.getEntity());
        Location region = input.getRegion();
        // The region is recorded before the cloud is touched, so it is in the registry whatever
        // later steps throw.
        resourceRegistry.acquire(SecurityGroupHandler.REGION_RESOURCE, region);
        Optional<SecurityGroupExtension> sgApiOptional = input.getLocation().getComputeService()
                .getSecurityGroupExtension();
        if (sgApiOptional.isPresent()) {
            sgEditor = new SecurityGroupEditor(region, sgApiOptional.get());
            sgRules = SecurityGroupRules.newInstance(region);
        } else {
            LOG.debug("SecurityGroupExtension is not supported by this provider. " +
                    "Check if this is expected. ");
        }
    }

    @Override
    protected void updateManagementAccess() {
        Optional<String> managementIngressGroupName = managementNetworkHandler.onObtain(input.getLocation(),
                input.getEntity());
        if (managementIngressGroupName.isPresent()) {
            entitySecurityGroups.add(managementIngressGroupName.get());
            resourceRegistry.acquire(SecurityGroupHandler.MANAGEMENT_INGRESS_GROUP_NAME_RESOURCE,
                    managementIngressGroupName.get());
        }
    }

    /**
     * Joins (or creates) a security group that is dedicated for this network.
     * It is meant to keep inbound access open to all machines in the network. It can only be joined if the provided
     * jclouds location has a {@link SecurityGroupExtension}.
     */
    @Override
    protected void joinNetwork(String networkName) {
        String appNetworkName = Utils.getAppNetworkName(networkName, entity);
        SecurityGroup sg = getOrCreateSecurityGroup(appNetworkName, sgEditor);
        entitySecurityGroups.add(sg.getName());
    }

    @Override
    protected void exposeServices(Multimap<String, IpPermission> servicePorts) {
        // No ports means no ingress group is created.
        if (servicePorts.isEmpty()) {
            return;
        }
        String groupName = Utils.getEntityNetworkName("ingress-networks", entity);
        // Always creates a new group, named after this entity.
        sg = sgEditor.createSecurityGroup(groupName);

        entitySecurityGroups.add(sg.getName());

        // sg must be set before super runs, because exposeServicesOnNetwork adds every rule to it.
        resourceRegistry.acquire(groupName, sg);

        // At the end call super which calls exposeServicesOnNetwork for each allowed source network, which adds to created
        // sg.
        super.exposeServices(servicePorts);
    }

    @Override
    protected void exposeServicesOnNetwork(String sourceNetwork, Collection<IpPermission> ports) {
        Collection<IpPermission> rule = MutableList.of();
        for (IpPermission perm : ports) {
            // "public" opens the port to Cidr.UNIVERSAL. Any other source is that network's app
            // group, which is created if missing.
            if ("public".equals(sourceNetwork)) {
                rule.addAll(sgRules.overridingSource(Cidr.UNIVERSAL, perm));
            } else {
                String targetNetworkName = Utils.getAppNetworkName(sourceNetwork, entity);
                SecurityGroup securityGroup = getOrCreateSecurityGroup(targetNetworkName, sgEditor);
                rule.addAll(sgRules.overridingSource(securityGroup, perm));
            }
        }
        // One addPermissions call per source network, covering all its ports.
        sgEditor.addPermissions(sg, rule);
    }

    @Override
    protected void applyOnNode(TemplateOptions templateOptions) {
        Set<String> existingSg = templateOptions.getGroups();
        // Groups already on the template are kept first. ImmutableSet drops duplicate names.
        ImmutableSet.Builder<String> sgBuilder = ImmutableSet.<String>builder()
                .addAll(existingSg)
                .addAll(entitySecurityGroups);
        templateOptions.securityGroups(sgBuilder.build());
    }

    @Override
    protected void rollback() {
        new SecurityGroupCleanup(input.getLocation(), input.getEntity(), managementNetworkHandler).apply();
    }

    /**
     * Looks for a security group with the given name in the input's region, first in this entity's registry
     * (counted per region) and then in the cloud; if not present, creates a new one.
     *
     * @return the security group that was created or found.
     */
    private SecurityGroup getOrCreateSecurityGroup(String networkName, SecurityGroupEditor editor) {
        String key = ManagementNetworkHandler.regionKey(networkName, input.getRegion());
        // try to interact with the cloud as little as possible.
        SecurityGroup cachedSg = resourceRegistry.getForEntity(key);
        // A registry hit avoids a cloud lookup.
        if (cachedSg != null) {
            return cachedSg;
        }
        Optional<SecurityGroup> sgOptional = editor.findSecurityGroupByName(networkName);
        SecurityGroup sg;
        if (sgOptional.isPresent()) {
            sg = sgOptional.get();
        } else {
            // Only a newly created group gets the self-referencing rule. A group found in the
            // cloud is left as it is.
            sg = editor.createSecurityGroup(networkName);
            // Allows communication inside the security group.
            sgEditor.addPermissions(sg, sgRules.allFrom(sg));
        }
        // The group is registered whether it was found or created, so this entity holds a
        // reference either way.
        resourceRegistry.acquire(key, sg);
        return sg;
    }

}
