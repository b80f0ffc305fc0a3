/*
 * Keeps a per-region ingress security group that admits traffic from the plane's management
 * security group and from each HA member host, and hands its name to managed machines. HA member
 * changes re-sync the group for every customized entity whose location uses SecurityGroupHandler.
 * New machines get it when obtained, or later through a task that waits for the management context
 * to finish starting. Group names come from config or default to names built from the plane id. A
 * resource registry tracks each group by name and region, so the management group is deleted from
 * the cloud only when its release reports no other user. The sync methods are synchronized on the
 * handler, so member updates and machine updates never edit rules at the same time.
 */
package io.synora.amp.networking.impl.securitygroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Runnables;

import io.synora.amp.networking.EntitySecurityHandlerFactory;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.NetworkSecurityCustomizer;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.resource.ResourceRegistry;
import io.synora.amp.networking.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.repeat.Repeater;
import org.apache.brooklyn.util.text.Strings;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and updates an ingress SG, with the configured name, which allows access from the HA members
 * and the management SG to managed machines of the same plane.
 */
public class ManagementNetworkHandler implements HaStatePoller.StateChangeCallback {

    private static final Logger log = LoggerFactory.getLogger(ManagementNetworkHandler.class);
    public static final ConfigKey<String> MANAGEMENT_INGRESS_GROUP_NAME =
            ConfigKeys.newStringConfigKey("network.security.managementIngressGroupName",
                "The group that gets assigned to managed machines to let traffic in from the management security group.");

    /**
     * Read once in the constructor through get(), so the management plane id must already be
     * present when the handler is built.
     */
    private final String planeId;

    /**
     * Defers an entity's ingress update until its management context reports startup complete and
     * running, polling with waits of up to ten seconds; runRequiringTrue fails the task if an hour
     * passes first, and then the update never runs.
     */
    private class UpdateManagementIngress implements Runnable {

        private Entity entity;
        private JcloudsLocation location;

        UpdateManagementIngress(Entity entity, JcloudsLocation location) {
            this.entity = entity;
            this.location = location;
        }

        @Override
        public void run() {
            ManagementContext mgmt = location.getManagementContext();
            Repeater.create("Waiting for instance to complete rebinding to update ha memebers for entity " + entity)
                    .backoffTo(Duration.TEN_SECONDS)
                    .limitTimeTo(Duration.ONE_HOUR)
                    .repeat(Runnables.doNothing())
                    .until(() -> mgmt.isStartupComplete() && mgmt.isRunning())
                    .runRequiringTrue();
            createOrUpdateManagementIngressSg(entity, location);
        }
    }

    /**
     * Latest HA member host names, replaced wholesale on each member change; while it is empty, a
     * sync adds only the rule for the management group.
     */
    private Set<String> memberHosts = ImmutableSet.of();

    ManagementNetworkHandler(ManagementContext mgmt) {
        this.planeId = mgmt.getManagementPlaneIdMaybe().get();
    }

    @Override
    public void onMembersChange(ManagementContext mgmt, Set<String> memberHosts) {
        // Stored before the sync so that getMemberAddresses resolves the new hosts.
        this.memberHosts = memberHosts;
        createOrUpdateManagementIngressSg(mgmt);
    }

    /**
     * Returns the ingress group name to attach to the machine, or absent when the entity has no
     * region or the cloud has no security group extension.
     */
    public Optional<String> onObtain(JcloudsLocation entityLocation, Entity entity) {
        return Optional.fromNullable(createOrUpdateManagementIngressSg(entity, entityLocation));
    }

    /**
     * Releases this entity's use of its region's management group, and deletes the group from the
     * cloud only when release returns true; a missing region, extension or group ends quietly.
     */
    public void onPostRelease(JcloudsLocation entityLocation, Entity entity) {
        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);
        Location region = resourceRegistry.getForEntity("region");
        if (region == null) {
            return;
        }
        Optional<SecurityGroupExtension> sgeOptional = entityLocation.getComputeService().getSecurityGroupExtension();
        if (!sgeOptional.isPresent()) {
            return;
        }
        String managementGroupName = getManagementGroupName(entityLocation.getManagementContext());
        if (!resourceRegistry.release(regionKey(managementGroupName, region))) {
            log.debug("Released management security group {} for entity {}, still used elsewhere so not deleting from cloud.", managementGroupName, entity.getId());
            return;
        }
        SecurityGroupExtension sgExt = sgeOptional.get();
        SecurityGroupEditor editor = new SecurityGroupEditor(region, sgExt);
        Optional<SecurityGroup> sg = editor.findSecurityGroupByName(managementGroupName);
        if (!sg.isPresent()) return;
        log.debug("Released and deleting management security group {} for entity {}.", managementGroupName, entity.getId());
        // Non-fatal delete failures are logged at trace level and dropped, since the group may
        // still be attached to machines.
        try {
            editor.removeSecurityGroup(sg.get().getId());
        } catch (Exception e) {
            Exceptions.propagateIfFatal(e);
            // Shouldn't hurt to try and delete, but if it's still in use then it's fine.
            log.trace("Tried removing management group " + sg.get().getName() + " but failed. Still in use?", e);
        }
    }

    /**
     * Returns at once; the update runs on the execution manager once the management context has
     * finished starting.
     */
    public void registerEntityMachineLocation(JcloudsLocation location, Entity entity) {
        // This is async so that the member update is done once rebind has finished.
        location.getManagementContext().getExecutionManager().submit("Update management ingress",
                new UpdateManagementIngress(entity, location));
    }

    /**
     * Walks every customized entity with the new member set; entities with no location, or whose
     * handler is not a SecurityGroupHandler, are only logged and skipped.
     */
    private synchronized void createOrUpdateManagementIngressSg(ManagementContext mgmt) {
        for (Entity entity : Utils.getCustomizedEntities(mgmt)) {
            JcloudsLocation location = Utils.getEntityLocation(entity);
            // Entities in clouds that other handlers secure are left to those handlers.
            if (location != null && EntitySecurityHandlerFactory.getInstance(location) instanceof SecurityGroupHandler) {
                createOrUpdateManagementIngressSg(entity, location);
            } else {
                log.debug("No location found for entity {}, skipping HA members update for its location.", entity);
            }
        }
    }

    /**
     * Finds the entity's region under the registry key "region"; with no region it logs and
     * returns null, so no group name is attached.
     */
    public String createOrUpdateManagementIngressSg(Entity entity, JcloudsLocation location) {
        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);
        Location region = resourceRegistry.getForEntity("region");
        if (region != null) {
            log.debug("Update haMembers for location {} (for entity {}).", location, entity);
            return createOrUpdateManagementIngressSg(region, location, entity);
        } else {
            log.debug("No region found for entity {}, skipping HA members update for its location.", entity);
        }
        return null;
    }

    /**
     * Reconciles the ingress group in place. It gets or creates both groups and records them in
     * the registry. It removes rules whose CIDR blocks are not all current members, then adds a
     * rule from the management group if no existing rule names it, and rules for members not
     * already covered by a TCP rule.
     */
    private synchronized String createOrUpdateManagementIngressSg(Location region, JcloudsLocation loc, Entity entity) {
        Optional<SecurityGroupExtension> sgExt = loc.getComputeService().getSecurityGroupExtension();
        SecurityGroupRules sgr = SecurityGroupRules.newInstance(region);
        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);
        if (sgExt.isPresent()) {
            Set<Cidr> memberAddresses = getMemberAddresses();
            // Starts with every member and drops those found covered by an existing TCP rule, so
            // only uncovered members get new rules.
            Set<Cidr> membersToAdd = MutableSet.copyOf(memberAddresses); // start optimistic
            Collection<IpPermission> permissionsToRemove = Lists.newArrayList();
            SecurityGroupEditor sge = new SecurityGroupEditor(region, sgExt.get());
            String ingressGroupName = getIngressGroupName(loc.getManagementContext());
            SecurityGroup sg = getOrCreateSecurityGroup(ingressGroupName, entity, sge);

            String managementGroupName = getManagementGroupName(loc.getManagementContext());
            log.debug("Updating {} for {}", ingressGroupName, region);
            SecurityGroup mgmtSg =  getOrCreateSecurityGroup(managementGroupName, entity, sge);
            // Keys combine group name and region, so each region's copy of a group is tracked on
            // its own.
            resourceRegistry.acquire(regionKey(ingressGroupName, region), sg);
            resourceRegistry.acquire(regionKey(managementGroupName, region), new SecurityGroupResources.ManagementGroupResource(mgmtSg));

            // check current SG rules for allowed locations and remove any that are no longer on the list
            boolean hasManagementGroupRecord = false;
            for (IpPermission ipPermission : sg.getIpPermissions()) {
                if (ipPermission.getGroupIds().contains(mgmtSg.getId())) {
                    hasManagementGroupRecord = true;
                }
                Collection<Cidr> membersInPermission = Sets.newHashSet();
                for (String existingCidrBlock : ipPermission.getCidrBlocks()) {
                    for (Cidr member : memberAddresses) {
                        if (member.contains(new Cidr(existingCidrBlock))) {
                            membersInPermission.add(member);
                        }
                    }
                }
                // Counts distinct matching members against the number of blocks, so any block that
                // falls outside every member marks the whole rule for removal.
                if (membersInPermission.size() < ipPermission.getCidrBlocks().size()) {
                    permissionsToRemove.add(ipPermission);
                } else if (ipPermission.getIpProtocol() == IpProtocol.TCP) {
                    // Only TCP rules count as already covering a member
                    membersToAdd.removeAll(membersInPermission);
                }
            }
            // Stale rules are removed before new ones are added, so a member whose old rule was
            // dropped is granted again below.
            if (!permissionsToRemove.isEmpty()) {
                sge.removePermissions(sg, permissionsToRemove);
            }
            Collection<IpPermission> newIpPermissions = Lists.newArrayList();
            if (!hasManagementGroupRecord) {
                log.debug("About to add management SG " + ingressGroupName + " permissions for source SG " + mgmtSg.getName());
                newIpPermissions.addAll(sgr.allFrom(mgmtSg));
            }
            if (membersToAdd.size() > 0) {
                log.debug("About to add ingress management SG " + ingressGroupName + " permissions for new members " + membersToAdd);
                newIpPermissions.addAll(sgr.allFrom(membersToAdd));
            }
            if (!newIpPermissions.isEmpty()) {
                sge.addPermissions(sg, newIpPermissions);
            }
            // The name is returned even when no rules changed.
            return sg.getName();
        } else {
            log.warn("Skipped update of the management-ingress SG for " + region + ", no SG extension in " + loc);
            return null;
        }
    }

    /**
     * Security groups are regional: a group of one name (a plane's management groups, an
     * application's network group) is made in each region its entities use, so each region's
     * group is counted on its own.
     */
    static String regionKey(String groupName, Location region) {
        // Example: group "management-p1" in a region whose id is "r1" gives the key
        // "management-p1@r1".
        return groupName + "@" + region.getId();
    }

    /**
     * Looks the group up by name first and creates it only when absent, so repeated syncs reuse
     * the same group.
     */
    private SecurityGroup getOrCreateSecurityGroup(String name, Entity entity, SecurityGroupEditor sge) {
        Optional<SecurityGroup> sgOptional = sge.findSecurityGroupByName(name);
        if (sgOptional.isPresent()) {
            return sgOptional.get();
        }
        return sge.createSecurityGroup(name);
    }

    /**
     * Each host resolves to a /32 block; a host that fails to resolve is left out, so any rule for
     * it is removed on the next sync.
     */
    private Set<Cidr> getMemberAddresses() {
        Set<Cidr> memberAddresses = MutableSet.of();
        for ( String host : memberHosts ) {
            try {
                memberAddresses.add(new Cidr(getIntAddress(InetAddress.getByName(host).getAddress()), 32));
            } catch (UnknownHostException e) {
                log.debug("Failed resolving hostname for HA member " + host + ". Skipping from SGs");
            }
        }
        return memberAddresses;
    }

    /**
     * Java bytes are signed, so octets above 127 are copied as negatives (200 becomes -56) and
     * passed to Cidr as they are.
     */
    private int[] getIntAddress(byte[] address) {
        int intAddr[] = new int[address.length];
        for (int i = 0; i < address.length; i++) {
            intAddr[i] = address[i];
        }
        return intAddr;
    }

    /**
     * A configured name wins, lowercased; otherwise plane id "AbC" gives "management-ingress-abc".
     */
    private String getIngressGroupName(ManagementContext mgmt) {
        String configuredName = mgmt.getConfig().getConfig(MANAGEMENT_INGRESS_GROUP_NAME);
        if (Strings.isNonBlank(configuredName)) {
            return configuredName.toLowerCase();
        }
        return "management-ingress" + "-" + planeId.toLowerCase();
    }

    /**
     * Same pattern: the configured name lowercased, otherwise "management-" plus the lowercased
     * plane id.
     */
    private String getManagementGroupName(ManagementContext mgmt) {
        String configuredName = mgmt.getConfig().getConfig(NetworkSecurityCustomizer.MANAGEMENT_GROUP_NAME);
        if (Strings.isNonBlank(configuredName)) {
            return configuredName.toLowerCase();
        }
        return "management" + "-" + planeId.toLowerCase();
    }

}
