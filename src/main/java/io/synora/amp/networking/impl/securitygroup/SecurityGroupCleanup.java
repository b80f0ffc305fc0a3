/*
 * Frees an entity's cloud security groups when its machine is released. apply releases each
 * security group the registry holds for the entity and deletes from the cloud only those whose
 * release returns true. It then lets the management network handler release the management group,
 * and finally releases the entity's "region" entry. Both earlier steps read the region from the
 * registry, so the region is released last. Deletions run as parallel, inessential tasks, each
 * bounded by a configured timeout.
 */
package io.synora.amp.networking.impl.securitygroup;

import com.google.common.base.Optional;

import io.synora.amp.networking.resource.ResourceRegistry;
import io.synora.amp.networking.task.SecurityGroupDeleter;
import io.synora.amp.networking.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.Task;
import org.apache.brooklyn.core.mgmt.BrooklynTaskTags;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.core.task.DynamicTasks;
import org.apache.brooklyn.util.core.task.TaskTags;
import org.apache.brooklyn.util.core.task.Tasks;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityGroupCleanup {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityGroupCleanup.class);

    private final JcloudsLocation location;
    private final Entity entity;
    private final ManagementNetworkHandler managementNetworkHandler;
    private final ResourceRegistry resourceRegistry;

    public SecurityGroupCleanup(JcloudsLocation location,
                                Entity entity,
                                ManagementNetworkHandler managementNetworkHandler) {
        this.location = location;
        this.entity = entity;
        this.managementNetworkHandler = managementNetworkHandler;
        // Looked up once per cleanup, so every step works on the same entity registry.
        this.resourceRegistry = ResourceRegistry.getInstance(entity);
    }

    public void apply() {
        removeSecurityGroups(entity);
        managementNetworkHandler.onPostRelease(location, entity);
        resourceRegistry.release("region");
    }


    private void removeSecurityGroups(Entity entity) {
        // The entity comes from the constructor, so this guard only fires if it was built with
        // null.
        if (entity == null) {
            LOG.warn("Unable to remove security groups, no context entity available to {}", this);
            return;
        }

        Set<String> securityGroupsToRemove = getSecurityGroupsToRemove();

        deleteSecurityGroups(entity, securityGroupsToRemove);
    }

    /**
     * Releasing happens here rather than at deletion, so each call releases every entry again;
     * apply calls it once.
     */
    public Set<String> getSecurityGroupsToRemove() {
        Set<String> securityGroupsToRemove = MutableSet.of();
        for (Map.Entry<String, SecurityGroup> entry : resourceRegistry.listForEntityEntries(SecurityGroup.class)) {
            String name = entry.getKey();
            SecurityGroup sg = entry.getValue();
            // The registry key is released, but the group is collected by its cloud name for
            // deletion; release returning true means no other user remains.
            if (resourceRegistry.release(name)) {
                securityGroupsToRemove.add(sg.getName());
            }
        }
        return securityGroupsToRemove;
    }

    public void deleteSecurityGroups(Entity entity, Set<String> securityGroupsToRemove) {
        // Read from the entity or location config and handed to each deleter task.
        Duration deleteTimeout = Utils.getConfig(entity, location, SecurityGroupHandler.NETWORK_DELETE_TIMEOUT);

        ComputeService computeService = location.getComputeService();
        Optional<SecurityGroupExtension> securityApi = computeService.getSecurityGroupExtension();
        if (!securityApi.isPresent()) {
            LOG.warn("Unable to remove security groups, no security group extension found in {}", location);
            return;
        }

        // Without a region nothing is deleted, even though the registry entries were already
        // released by getSecurityGroupsToRemove.
        Location region = resourceRegistry.getForEntity("region");
        if (null == region) {
            LOG.warn("Unable to remove security groups, no domain location found on {}", entity);
            return;
        }
        SecurityGroupEditor editor = new SecurityGroupEditor(region, securityApi.get());

        List<Task<Boolean>> tasks = MutableList.of();
        for (String sgName : securityGroupsToRemove) {
            tasks.add(removeSecurityGroup(entity, editor, sgName, deleteTimeout));
        }
        if (!tasks.isEmpty()) {
            // Deletions run as parallel children of one task tagged with the entity; it is queued
            // in the caller's dynamic task when there is one, otherwise submitted on the entity,
            // and either way this call waits for it.
            Task<Object> deleteGroups = Tasks.builder()
                    .parallel(true)
                    .displayName("Delete security groups")
                    .description("Deleting " + tasks)
                    .tag(BrooklynTaskTags.tagForCallerEntity(entity))
                    .addAll(tasks)
                    .build();
            TaskTags.markInessential(deleteGroups);
            DynamicTasks.queueIfPossible(deleteGroups).orSubmitAsync(entity).andWaitForSuccess();
        }
    }

    /**
     * Only builds the task, named after the group; the SecurityGroupDeleter does the deletion
     * within deleteTimeout once the parent task runs it.
     */
    private Task<Boolean> removeSecurityGroup(Entity entity, SecurityGroupEditor editor, String groupName, Duration deleteTimeout) {
        LOG.info("Removing security group {}", groupName);
        return Tasks.create(groupName, new SecurityGroupDeleter(editor, groupName, deleteTimeout));
    }
}
