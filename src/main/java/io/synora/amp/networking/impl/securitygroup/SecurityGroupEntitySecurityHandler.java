/*
 * Sets up jclouds security groups for an entity's machine when it is obtained, and tears them down
 * again when it is released. On obtain it asks the management network handler for a management
 * group, finds or creates one group per requested network plus an ingress group for exposed
 * services, and writes the resulting group names onto the template. Entity sensors carry state
 * from obtain to release: the domain location, the entity's group names and its ingress source
 * groups. An application-level multiset counts how many uses each group name has across entities.
 * Release must follow obtain, because it reads those sensors and deletes only the groups whose
 * application count falls to zero.
 */
package io.synora.amp.networking.impl.securitygroup;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;

import io.synora.amp.networking.EntitySecurityHandler;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.NetworkSecurityCustomizer;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.entity.NetworkSecurityVisualizerDelegate;
import io.synora.amp.networking.task.SecurityGroupDeleter;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.Task;
import org.apache.brooklyn.api.mgmt.TaskAdaptable;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.core.location.Locations;
import org.apache.brooklyn.core.location.Machines;
import org.apache.brooklyn.core.mgmt.BrooklynTaskTags;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.core.task.DynamicTasks;
import org.apache.brooklyn.util.core.task.TaskTags;
import org.apache.brooklyn.util.core.task.Tasks;
import org.apache.brooklyn.util.guava.Maybe;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityGroupEntitySecurityHandler implements EntitySecurityHandler {

    /**
     * The logger is created for NetworkSecurityCustomizer, so this class's messages appear under
     * that logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(NetworkSecurityCustomizer.class);

    /**
     * Set during obtain and read back in removeSecurityGroups to build the editor; if it is
     * missing, removal is skipped with a warning.
     */
    public static final AttributeSensor<Location> DOMAIN_LOCATION =
            Sensors.newSensor(Location.class, "domain.location", "The jclouds domain location where security is applied");

    /**
     * Consulted on obtain for an optional management group, notified after release, and also
     * exposed as the HA state listener and the machine location registry.
     */
    private ManagementNetworkHandler managementNetworkHandler;

    public SecurityGroupEntitySecurityHandler(ManagementContext mgmt) {
        managementNetworkHandler = new ManagementNetworkHandler(mgmt);
    }

    @Override
    public void obtain(EntitySecurityInput input) {
        // Runs first so the management group name can be included in the entity's group set and in
        // the template.
        Optional<String> managementGroupName = managementNetworkHandler.onObtain(input.getLocation(), input.getRegion());
        addSecurityGroups(input, managementGroupName);
    }

    /**
     * The final template groups are the template's existing groups, then the entity groups, then
     * the management group. The set drops duplicates: existing {a}, entity {b, m} and management m
     * give {a, b, m}.
     */
    protected void addSecurityGroups(EntitySecurityInput input, Optional<String> managementGroupName) {
        Template template = input.getTemplate();
        Location domainLocation = template.getLocation();
        input.getEntity().sensors().set(DOMAIN_LOCATION, domainLocation);

        Set<String> entityGroups = addSecuritySpecifiedInConfig(input, managementGroupName);
        // keep any security groups already set on the template
        Set<String> existingSg = template.getOptions().getGroups();

        ImmutableSet.Builder<String> sgBuilder = ImmutableSet.<String>builder()
                .addAll(existingSg)
                .addAll(entityGroups);
        if (managementGroupName.isPresent()) {
            sgBuilder.add(managementGroupName.get());
        }

        // Replaces the template's group list with the merged set built above.
        template.getOptions().securityGroups(sgBuilder.build());
    }

    /**
     * Guava Optional.get throws IllegalStateException when the compute service offers no security
     * group extension, so obtain fails on such clouds. Returns the entity's group names after
     * publishing them and adding them to the application counts.
     */
    private Set<String> addSecuritySpecifiedInConfig(EntitySecurityInput input, Optional<String> managementGroupName) {
        SecurityGroupExtension sgApi = input.getLocation().getComputeService().getSecurityGroupExtension().get();

        Entity entity = input.getEntity();
        Set<String> entityNetworks = MutableSet.of();
        Set<String> ingressNetworks = MutableSet.of();

        SecurityGroupEditor sgEditor = new SecurityGroupEditor(input.getTemplate().getLocation(), sgApi);
        SecurityGroupRules sgRules = SecurityGroupRules.newInstance(input.getTemplate().getLocation());

        // Copying into a set drops repeated network names, so each group is processed once.
        Set<String> networkNames = MutableSet.copyOf(input.getNetworks());
        NetworkSecurityVisualizerDelegate viz = NetworkSecurityVisualizerDelegate.getInstance(entity);

        // The management group joins entityNetworks, so it is counted in the application multiset
        // and becomes eligible for deletion on release once its count reaches zero.
        if (managementGroupName.isPresent()) {
            String networkName = managementGroupName.get();
            entityNetworks.add(networkName);
            viz.addEntityToGroup(networkName, entity);
        }

        for (String networkName : networkNames) {
            // find any targeted resource (which is already created) and add to the group, or if there is
            // no resource for the given name - create it to sync existing port/IP permissions
            String appNetworkName = Utils.getAppNetworkName(networkName, entity);
            SecurityGroup sg = getOrCreateSecurityGroup(appNetworkName, networkName, sgEditor);
            // Goes through the overridable getNetworkRule; by default it allows all traffic from
            // the group itself, letting members of the same network reach each other.
            Collection<IpPermission> rule = getNetworkRule(sgRules, networkName, sg);
            sgEditor.addPermissions(sg, rule);
            // The actual group name is stored rather than the configured network name, because
            // release deletes groups by the stored names.
            entityNetworks.add(sg.getName());
            viz.addEntityToGroup(networkName, entity);
        }

        Collection<EntitySecurityInput.IngressRule> services = input.getExposedServices();
        if (!services.isEmpty()) {
            // The name is unique per entity and application, for example ingress-networks-E1-A1.
            // It is created directly rather than looked up first.
            String groupName = "ingress-networks-" + entity.getId() + "-" + entity.getApplicationId();
            SecurityGroup sg = sgEditor.createSecurityGroup(groupName);
            entityNetworks.add(sg.getName());

            for (EntitySecurityInput.IngressRule ingress : services) {
                addIngressNetwork(entity, ingressNetworks, sgEditor, sgRules, sg, ingress, viz);
            }
        }

        // These two sensors are what removeSecurityGroups reads later to decide which groups to
        // release.
        entity.sensors().set(NetworkSecurityCustomizer.ENTITY_NETWORKS, ImmutableSet.copyOf(entityNetworks));
        entity.sensors().set(NetworkSecurityCustomizer.INGRESS_NETWORKS, ImmutableSet.copyOf(ingressNetworks));

        addNetworksToApplicationReferences(entity, entityNetworks, ingressNetworks);

        return entityNetworks;
    }

    /**
     * For a source of "public", allows any address (Cidr.UNIVERSAL) on the exported port. Any
     * other name resolves to the source network's group, created if needed, which is recorded in
     * ingressNetworks so it is counted and can be deleted later. For example, source db on port
     * 5432 lets the db group reach this entity's ingress group on 5432.
     */
    private void addIngressNetwork(Entity entity, Set<String> ingressNetworks, SecurityGroupEditor editor,
                                   SecurityGroupRules sgRules, SecurityGroup sg, EntitySecurityInput.IngressRule ingress, NetworkSecurityVisualizerDelegate viz) {
        String name = ingress.getSourceNetwork();
        int portValue = ingress.getExportedPort();
        Collection<IpPermission> rule;
        if ("public".equals(name)) {
            rule = sgRules.allFromOnPort(Cidr.UNIVERSAL, portValue);
        } else {
            String targetNetworkName = Utils.getAppNetworkName(name, entity);
            SecurityGroup securityGroup = getOrCreateSecurityGroup(targetNetworkName, name, editor);
            ingressNetworks.add(securityGroup.getName());
            rule = sgRules.allFromOnPort(securityGroup, portValue);
        }
        editor.addPermissions(sg, rule);
        viz.publishGroupAccess(name, entity, rule);
    }

    /**
     * Adds one occurrence per group name to the application multiset, starting from empty when the
     * sensor is unset. If two entities both use group web, its count becomes 2.
     */
    private void addNetworksToApplicationReferences(final Entity entity, final Set<String> entityNetworks, final Set<String> ingressNetworks) {
        entity.getApplication()
                .sensors()
                .modify(NetworkSecurityCustomizer.APPLICATION_NETWORKS, new Function<Multiset<String>, Maybe<Multiset<String>>>() {
                    @Nullable
                    @Override
                    public Maybe<Multiset<String>> apply(@Nullable Multiset<String> input) {
                        // The sensor value is copied into a new multiset and returned, rather than
                        // being modified in place.
                        Multiset<String> multiset = HashMultiset.create(null == input ? ImmutableSet.<String>of() : input);
                        for (String network : Iterables.concat(entityNetworks, ingressNetworks)) {
                            multiset.add(network);
                        }
                        return Maybe.of(multiset);
                    }
                });


    }

    /**
     * Removes one occurrence of each of the entity's group names. A deletion is scheduled only
     * when the name was present and its count has just reached zero: 2 to 1 deletes nothing, 1 to
     * 0 deletes. A name that was never counted makes remove return false, so nothing is scheduled
     * for it.
     */
    private void removeNetworksFromApplicationReferences(final Entity entity, final Set<String> entityNetworks, final Set<String> ingressNetworks,
                                                         final SecurityGroupEditor editor, final Duration deleteTimeout) {
        final List<TaskAdaptable<Boolean>> removals = MutableList.of();
        entity.getApplication()
                .sensors()
                .modify(NetworkSecurityCustomizer.APPLICATION_NETWORKS, new Function<Multiset<String>, Maybe<Multiset<String>>>() {
                    @Nullable
                    @Override
                    public Maybe<Multiset<String>> apply(@Nullable Multiset<String> input) {
                        Multiset<String> multiset = HashMultiset.create(null == input ? ImmutableSet.<String>of() : input);
                        for (String network : Iterables.concat(entityNetworks, ingressNetworks)) {
                            boolean removed = multiset.remove(network);
                            if (removed && multiset.count(network) == 0) {
                                removals.add(removeSecurityGroup(entity, editor, network, deleteTimeout));
                            }
                        }
                        return Maybe.of(multiset);
                    }
                });

        // The deletion tasks are collected inside the modify function but run only after it
        // returns, all in parallel under a single task tagged with the entity.
        if (!removals.isEmpty()) {
            Task<Object> deleteGroups = Tasks.builder()
                    .parallel(true)
                    .displayName("Delete security groups")
                    .description("Deleting " + removals)
                    .tag(BrooklynTaskTags.tagForCallerEntity(entity))
                    .addAll(removals).build();
            // Marked inessential, so a failed deletion does not fail the enclosing task.
            TaskTags.markInessential(deleteGroups);
            // Queued in the current dynamic task context when there is one, otherwise submitted
            // against the entity; either way this waits for the deletions to succeed.
            DynamicTasks.queueIfPossible(deleteGroups).orSubmitAsync(entity).andWaitForSuccess();
        }
    }

    /**
     * Looks the group up by name first and creates it only if none exists, so entities that share
     * a network share one group.
     */
    private SecurityGroup getOrCreateSecurityGroup(String networkName, String shortName, SecurityGroupEditor editor) {
        Optional<SecurityGroup> sg = editor.findSecurityGroupByName(networkName);
        if (sg.isPresent()) {
            return sg.get();
        }

        return editor.createSecurityGroup(networkName);
    }

    /**
     * A protected hook that subclasses can override to change the permissions granted within a
     * network group.
     */
    protected Collection<IpPermission> getNetworkRule(SecurityGroupRules sgRules, String networkName, SecurityGroup sg) {
        return sgRules.allFrom(sg); // default all from self
    }

    /**
     * Searches the entity's locations, including ancestors, for exactly one JcloudsLocation. If
     * none is found, the error depends on what is there: no locations at all, one non-null
     * location that is not a JcloudsLocation, or otherwise an ambiguous set.
     */
    protected JcloudsLocation inferLocation(@Nullable final Entity entity) {
        Collection<? extends org.apache.brooklyn.api.location.Location> locations = Locations.getLocationsCheckingAncestors(null, entity);
        Maybe<JcloudsLocation> result = Machines.findUniqueElement(locations, JcloudsLocation.class);
        if (result.isPresent()) {
            return result.get();
        } else if (locations == null || locations.isEmpty()) {
            throw new IllegalArgumentException("No locations specified when starting " + this);
        } else if (locations.size() == 1 && Iterables.getOnlyElement(locations) != null) {
            throw new IllegalArgumentException("No matching JcloudsLocation when starting " + this + ": " + locations);
        } else {
            throw new IllegalArgumentException("Ambiguous locations detected when starting " + this + ": " + locations);
        }
    }

    /**
     * Gives up with a warning, and without touching the application counts, when there is no
     * entity, no security group extension or no stored domain location.
     */
    private void removeSecurityGroups(final Entity entity, final Duration deleteTimeout) {
        if (entity == null) {
            LOG.warn("Unable to remove security groups, no context entity available to {}", this);
            return;
        }

        JcloudsLocation location = inferLocation(entity);
        ComputeService computeService = location.getComputeService();
        Optional<SecurityGroupExtension> securityApi = computeService.getSecurityGroupExtension();
        if (!securityApi.isPresent()) {
            LOG.warn("Unable to remove security groups, no security group extension found in {}", location);
            return;
        }

        Location domainLocation = entity.sensors().get(DOMAIN_LOCATION);
        if (null == domainLocation) {
            LOG.warn("Unable to remove security groups, no domain location found on {}", entity);
            return;
        }

        SecurityGroupEditor editor = new SecurityGroupEditor(domainLocation, securityApi.get());
        Set<String> entityNetworks = entity.sensors().get(NetworkSecurityCustomizer.ENTITY_NETWORKS);
        Set<String> ingressNetworks = entity.sensors().get(NetworkSecurityCustomizer.INGRESS_NETWORKS);

        removeNetworksFromApplicationReferences(entity, entityNetworks, ingressNetworks, editor, deleteTimeout);
    }

    /**
     * Only builds the task; it runs in the parallel batch assembled in
     * removeNetworksFromApplicationReferences.
     */
    private Task<Boolean> removeSecurityGroup(Entity entity, SecurityGroupEditor editor, String groupName, Duration deleteTimeout) {
        LOG.info("Removing security group {}", groupName);
        return Tasks.create(groupName, new SecurityGroupDeleter(editor, groupName, deleteTimeout));
    }

    @Override
    public void release(JcloudsMachineLocation machine, Entity entity) {
        Duration deleteTimeout = io.synora.amp.networking.utils.Utils.getConfig(entity, machine.getParent(),
                NetworkSecurityCustomizer.NETWORK_DELETE_TIMEOUT);
        NetworkSecurityVisualizerDelegate viz = NetworkSecurityVisualizerDelegate.getInstance(entity);
        viz.removeEntity(entity);

        removeSecurityGroups(entity, deleteTimeout);
        managementNetworkHandler.onPostRelease(machine);
    }

    @Override
    public HaStatePoller.StateChangeCallback getHaStateChangeListener() {
        return managementNetworkHandler;
    }

    @Override
    public void registerLocation(JcloudsMachineLocation location) {
        managementNetworkHandler.registerEntityMachineLocation(location);
    }

}
