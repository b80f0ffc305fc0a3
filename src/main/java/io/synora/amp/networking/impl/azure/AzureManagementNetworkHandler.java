/*
 * Keeps every entity's security group rules in step with the current set of HA management hosts.
 * onMembersChange(mgmt, hosts) stores the new host set and, under a mutex, runs apply. apply takes
 * each entity's provisioning lock and rewrites its single-host rules. Entities whose lock is busy
 * are retried every 30 seconds for up to two hours. waitForHaMembersPopulated lets
 * AzureHandler.obtain hold off until the first host set has arrived.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Runnables;

import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.repeat.Repeater;
import org.apache.brooklyn.util.time.CountdownTimer;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureManagementNetworkHandler implements HaStatePoller.StateChangeCallback {

    private static final Logger LOG = LoggerFactory.getLogger(AzureManagementNetworkHandler.class);

    private ManagementContext mgmt;
    private NamedReentrantLock provisioningLock;

    /**
     * Volatile so the waiting loop in waitForHaMembersPopulated and the update methods see a newly
     * assigned set without holding the mutex.
     */
    private volatile Set<String> haMembers = ImmutableSet.of();
    private final Object membersUpdateMutex = new Object();

    public AzureManagementNetworkHandler(ManagementContext mgmt, NamedReentrantLock provisioningLock) {
        this.mgmt = mgmt;
        this.provisioningLock = provisioningLock;
    }

    @Override
    public void onMembersChange(ManagementContext mgmt, Set<String> memberHosts) {
        // Assigned before taking the mutex, so an apply loop already running on another thread
        // uses the newest hosts on its next retry.
        this.haMembers = memberHosts;
        synchronized (membersUpdateMutex) {
            apply();
        }
    }

    public void apply() {
        // Starts from all entities, but those without a security group are dropped on the first
        // pass because they are never added to the retry list.
        Collection<Entity> entitiesToRetry = mgmt.getEntityManager().getEntities();
        CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.hours(2));
        while (!entitiesToRetry.isEmpty() && timeout.isLive()) {
            entitiesToRetry = onMembersChange(entitiesToRetry);
            if (!entitiesToRetry.isEmpty()) {
                Duration.sleep(Duration.THIRTY_SECONDS);
            }
        }
        if (!entitiesToRetry.isEmpty()) {
            LOG.warn("Timed out while trying to update HA members {} for entities {}. Entities are still provisioning. Giving up.",
                    haMembers, entitiesToRetry);
        }
    }

    public Collection<Entity> onMembersChange(Collection<Entity> entitiesToUpdate) {
        // Holds entities that have a security group but whose lock could not be taken; these are
        // returned for the next round. Entities without a group are neither updated nor retried.
        Collection<Entity> entitiesToRetry = MutableList.of();
        Collection<Entity> updatedEntities = MutableList.of();
        for (Entity entity : entitiesToUpdate) {
            if (entity.sensors().get(AzureHandler.SECURITY_GROUP) != null) {
                Optional<NamedReentrantLock.LockCloseableReference> lock = tryLockProvisioningEntity(entity);
                if (lock.isPresent()) {
                    try {
                        updateEntityHaMembers(entity);
                        updatedEntities.add(entity);
                    } finally {
                        lock.get().close();
                    }
                } else {
                    entitiesToRetry.add(entity);
                }
            }
        }
        if (!entitiesToRetry.isEmpty()) {
            LOG.debug("While updating HA members {} couldn't lock the entities {}. Will retry.",
                    haMembers, entitiesToRetry);
        }
        if (!updatedEntities.isEmpty()) {
            LOG.debug("Updated HA members {} for entities {}.",
                    haMembers, updatedEntities);
        }
        return entitiesToRetry;
    }

    public Optional<NamedReentrantLock.LockCloseableReference> tryLockProvisioningEntity(Entity entity) {
        try {
            // Waits at most 100 ms, so an entity held between obtain and postObtain comes back
            // absent instead of stalling the whole pass.
            return provisioningLock.tryLock(entity.getId(), Duration.millis(100));
        } catch (InterruptedException e) {
            throw Exceptions.propagate(e);
        }
    }

    public void updateEntityHaMembers(Entity entity) {
        JcloudsLocation loc = Utils.getEntityLocation(entity);
        if (loc == null) {
            LOG.debug("No location found for entity {}, skipping HA members update for its location", entity);
            return;
        }

        LOG.debug("Updating entity {} on location {} with new HA members", entity, loc);

        SecurityGroupDefinition sgDef = entity.sensors().get(AzureHandler.SECURITY_GROUP);
        // A release since the caller's check has cleared it; there is no group left to update.
        if (sgDef == null) return;

        // Works on a copy so the definition's own rules only change when the result is written
        // back below.
        Set<IpPermission> permissions = MutableSet.copyOf(sgDef.getPermissions());
        Iterator<IpPermission> permissionIterator = permissions.iterator();
        while (permissionIterator.hasNext()) {
            IpPermission permission = permissionIterator.next();
            // A permission with any /32 block is removed whole, even if it also lists wider
            // blocks.
            if (containsHost(permission.getCidrBlocks())) {
                permissionIterator.remove();
            }
        }

        EntityResourceFacade resources = EntityResourceFacade.getInstance(entity);
        // The region is cached in the facade after the first lookup from the location, so later
        // updates skip the lookup.
        Location region = resources.getRegion();
        if (region == null) {
            region = Utils.getRegion(loc);
            resources.setRegion(region);
        }
        if (region == null) {
            LOG.warn("Skipping ha members update for entity {}, location {} because couldn't infer region.", entity, loc);
            return;
        }

        permissions.addAll(buildHaMembersPermissions(SecurityGroupRules.newInstance(region), haMembers));
        sgDef.permissions().permissions(permissions);
        AzureInitializer.getOrCreateSecurityGroup(entity, loc, region, sgDef);
    }

    // Single-host (/32) rules are treated as HA member rules
    private boolean containsHost(Set<String> cidrBlocks) {
        for (String cidr : cidrBlocks) {
            if (cidr.endsWith("/32")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each member string gets "/32" appended, so entries are expected to be bare IPv4 addresses;
     * duplicate rules collapse in the set.
     */
    static Set<IpPermission> buildHaMembersPermissions(SecurityGroupRules sgr, Collection<String> haMembers) {
        Set<IpPermission> haMemberPermissions = MutableSet.of();
        for (String haMember : haMembers) {
            haMemberPermissions.addAll(sgr.allFrom(new Cidr(haMember + "/32")));
        }

        return haMemberPermissions;
    }

    public Set<String> waitForHaMembersPopulated() {
        // Polls with a delay starting at 100 ms and growing by 1.2x up to 10 s. runRequiringTrue
        // fails with an exception if no members appear within an hour.
        Repeater.create("Wait for HA members to be populated")
                .backoff(Duration.millis(100), 1.2, Duration.TEN_SECONDS)
                .limitTimeTo(Duration.ONE_HOUR)
                .repeat(Runnables.doNothing())
                .until(() -> !haMembers.isEmpty())
                .runRequiringTrue();

        return haMembers;
    }
}
