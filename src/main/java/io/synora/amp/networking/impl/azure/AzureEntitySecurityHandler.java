/*
 * Prepares Azure network isolation for an entity before its virtual machine boots, and undoes it
 * afterwards. Setup makes sure a resource group, a virtual network and one subnet per named
 * network exist, reusing cached or existing ones and creating the rest. It then builds a
 * permission set, turns it into an Azure security group and writes the subnets, group and resource
 * group into the template options. The permission set is kept in an entity sensor so HA member
 * changes can rebuild the group; teardown clears that sensor, deletes the group, then releases
 * reference-counted subnets, virtual networks and resource groups in that order.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import io.synora.amp.networking.EntitySecurityHandler;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.azure.resource.EntityResourceFacade;
import io.synora.amp.networking.entity.NetworkSecurityVisualizerDelegate;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.api.location.MachineLocation;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.location.Locations;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.guava.Maybe;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.time.CountdownTimer;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.azurecompute.arm.compute.domain.ResourceGroupAndName;
import org.jclouds.azurecompute.arm.compute.options.AzureTemplateOptions;
import org.jclouds.azurecompute.arm.compute.options.IpOptions;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityGroup;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityGroupProperties;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityRule;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityRuleProperties;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.azurecompute.arm.features.NetworkSecurityGroupApi;
import org.jclouds.azurecompute.arm.features.ResourceGroupApi;
import org.jclouds.azurecompute.arm.features.SubnetApi;
import org.jclouds.azurecompute.arm.features.VirtualNetworkApi;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines and attaches NetworkSecurityGroups to entities deployed to Azure virtual machines.
 */
public class AzureEntitySecurityHandler implements
        EntitySecurityHandler,
        HaStatePoller.StateChangeCallback {

    /**
     * Azure provisioning states: each creation loop keeps polling while a resource reports the
     * first, and fails unless the resource ends in the second.
     */
    private static final String PROVISIONING_STATE_UPDATING = "Updating";
    private static final String PROVISIONING_STATE_SUCCEEDED = "Succeeded";

    private static final Logger LOG = LoggerFactory.getLogger(AzureEntitySecurityHandler.class);

    static ConfigKey<String> RESOURCE_GROUP_NAME = ConfigKeys.newStringConfigKey(
            "network.security.azure.resourceGroup.name",
            "The name of the resource group where all network security related resources will be created. Default is " +
                    "'network-security-group-<application id>'.");

    static ConfigKey<String> VIRTUAL_NETWORK_NAME = ConfigKeys.newStringConfigKey(
            "network.security.azure.virtualNetwork.name",
            "The name of the virtual network to add secured subnets to; by default is " +
                    "'network-security-vnet-<app id>'");

    /**
     * Address space given to a newly created virtual network; SubnetRange also splits it into
     * candidate subnet ranges, using the length from SUBNET_NETMASK_PREFIX_LENGTH.
     */
    static ConfigKey<Cidr> VIRTUAL_NETWORK_PREFIX = ConfigKeys.newConfigKey(Cidr.class,
            "network.security.azure.virtualNetwork.prefix",
            "The virtual network address prefix", new Cidr("172.17.0.0/16"));

    /**
     * Used only when no management subnet is found in Azure. With the defaults this /24 lies
     * inside the /16 virtual network prefix, so a candidate subnet range equal to it is skipped
     * during allocation.
     */
    static ConfigKey<Cidr> MANAGEMENT_NETWORK_PREFIX = ConfigKeys.newConfigKey(Cidr.class,
            "network.security.azure.managementNetwork.prefix",
            "The address space for the management network", new Cidr("172.17.255.0/24"));


    static ConfigKey<Integer> SUBNET_NETMASK_PREFIX_LENGTH = ConfigKeys.newIntegerConfigKey(
            "network.security.azure.subnet.maskPrefixLength",
            "The network mask for each subnet in the virtual network", 24);

    /**
     * Copied into the IpOptions of every secured subnet, so the same setting applies to all
     * networks of the entity.
     */
    static ConfigKey<Boolean> ALLOCATE_PUBLIC_IP = ConfigKeys.newBooleanConfigKey("network.security.azure.publicIp",
            "Should we add public IPs to the machines in the secured subnets", true);

    // TODO: At the moment manage only a single security group on each entity.
    static AttributeSensor<SecurityGroupDefinition> SECURITY_GROUP = Sensors.newSensor(SecurityGroupDefinition.class,
            "network.security.azure.internal.securityGroup.definition");

    /**
     * Serializes whole HA update passes, so two member changes arriving together rewrite each
     * entity's security group one pass after the other rather than interleaved.
     */
    private final Object membersUpdateMutex = new Object();

    /**
     * One lock per resource kind, held across the check-then-create sequence of each getOrCreate
     * method. The locks belong to the handler instance, so entities set up concurrently through it
     * cannot both create the same resource group, virtual network or subnet range.
     */
    private final Object resourceGroupMutex = new Object();
    private final Object vnetMutex = new Object();
    private final Object subnetMutex = new Object();

    /**
     * Latest HA member addresses. onMembersChange replaces the set as a whole, and
     * buildHaMembersPermissions reads it during both setup and HA updates. It starts empty, so no
     * member rules are added before the first callback.
     */
    private volatile Set<String> haMembers = ImmutableSet.of();

    /**
     * Obtain permission to communicate between subnets and with external resources.
     * This method provisions all required resources.
     * Once the method invocation is completed it is expected that we have permission to communicate
     * with the allowed outside resources and export services.
     * The machine won't be booted at that point though.
     *
     * @param input The input describing which networks and exposed services to manage.
     */
    @Override
    public void obtain(EntitySecurityInput input) {
        // Any failure in setup triggers a teardown of whatever was already recorded for the
        // entity. Partially created resources and references are released before the original
        // exception is rethrown.
        try {
            setUpNetworkSecurity(input);
        }
        catch (Exception e) {
            LOG.debug("Initializing network security for entity {} and location {} failed, trying to tear down allocated resources.",
                    input.getEntity(), input.getLocation(), e);
            try {
                tearDownNetworkSecurity(input.getLocation(), input.getEntity());
            } catch (Exception tearDownException) {
                // Only fatal teardown errors escape here; other errors are dropped so the caller
                // sees the setup failure rather than the cleanup one.
                Exceptions.propagateIfFatal(tearDownException);
            }
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Release the resources allocated for network security, previously allocated using
     * {@link #obtain(EntitySecurityInput)}.
     * @param machine The machine whose resources to release.
     * @param entity The entity the resources were allocated for.
     */
    @Override
    public void release(JcloudsMachineLocation machine, Entity entity) {
        // Resources were obtained against the jclouds location rather than the machine, so the
        // machine's parent is the location handed to teardown.
        tearDownNetworkSecurity(machine.getParent(), entity);
    }

    /**
     * Get a listener for HA state changes which should be called with the actual HA member addresses whenever they change.
     * @return the listener
     */
    @Override
    public HaStatePoller.StateChangeCallback getHaStateChangeListener() {
        // The handler is its own callback, so member changes land in this instance's haMembers
        // field and act on the groups it built.
        return this;
    }

    @Override
    public void registerLocation(JcloudsMachineLocation location) {
        // Nothing to register.
    }

    @Override
    public void onMembersChange(ManagementContext mgmt, Set<String> haMembers) {
        // The field is written before the lock is taken, so a setup running at the same time
        // builds its group from the new members even while an earlier pass still holds the lock.
        this.haMembers = haMembers;
        synchronized (membersUpdateMutex) {
            // Every entity known to the management context is checked; only those with a stored
            // definition are touched.
            for (Entity entity : mgmt.getEntityManager().getEntities()) {
                // The sensor is set during setup and cleared by teardown, so it marks the entities
                // whose group can be refreshed.
                if (entity.sensors().get(SECURITY_GROUP) != null) {
                    updateEntityHaMembers(entity);
                }
            }
        }
    }

    /**
     * The bulk of the logic for requesting the network security on VMs. This method builds up the
     * resource names appropriate for the {@link EntitySecurityInput}, creating the resource group, virtual network
     * and subnets as necessary. It also creates the security group with rules for the networks, exposed services
     * and HA members, and sets the subnets and security group on the template options.
     */
    private void setUpNetworkSecurity(EntitySecurityInput input) {

        // Per-entity record of the resources in use and their references. Teardown reads the same
        // record to decide what to release and delete.
        EntityResourceFacade resources = EntityResourceFacade.getInstance(input.getEntity());

        // Make sure the resource group exists
        String resourceGroupName = getOrCreateResourceGroup(input, resources);

        // Make sure the virtual network exists
        getOrCreateVnet(input, resources);

        // Records group membership and access for display; teardown removes the entity from it
        // again.
        NetworkSecurityVisualizerDelegate viz = NetworkSecurityVisualizerDelegate.getInstance(input.getEntity());

        // Use the address prefix of an existing management network, or else the configured one
        String managementNetworkName = AzureUtils.getManagementNetworkName(input);
        // The management prefix must be known before any subnet is created, because
        // getOrCreateSubnet skips candidate ranges that overlap it.
        Cidr managementNetworkCidr = getManagementNetworkPrefix(input, managementNetworkName);

        // Whether the machines in the secured subnets get a public IP.
        boolean allocatePublicIp = Utils.getConfig(input.getEntity(), input.getLocation(), ALLOCATE_PUBLIC_IP);

        // Collects one IpOptions per network, in input order, later handed to the template.
        List<IpOptions> subnets = Lists.newArrayList();

        // Prepare security group // TODO: Only a single security group is supported at the moment.
        SecurityGroupRules sgr = SecurityGroupRules.newInstance(input.getRegion());
        SecurityGroupDefinition sgDef = new SecurityGroupDefinition();
        sgDef.name(AzureUtils.getSecurityGroupName(input));
        // The first permissions allow all traffic from the management network's prefix, so
        // management access is in place whatever networks follow.
        sgDef.permissions(sgr.allFrom(managementNetworkCidr));
        viz.addEntityToGroup(managementNetworkName, input.getEntity());

        // Each named network gets its own subnet, and traffic on all ports from that subnet's
        // whole prefix is allowed, so machines sharing a network can reach each other.
        for (String networkName : input.getNetworks()) {
            String appNetworkName = Utils.getAppNetworkName(networkName, input.getEntity());
            Subnet subnet = getOrCreateSubnet(input, appNetworkName, managementNetworkCidr, resources);
            // Every IpOptions gets the same public IP flag, so either all networks of the machine
            // get a public address or none does.
            subnets.add(IpOptions.builder()
                    .subnet(subnet.id())
                    .allocateNewPublicIp(allocatePublicIp)
                    .build());
            // The subnet's actual prefix is used, which for an existing subnet may differ from any
            // configured range.
            sgDef.permissions(sgr.allFrom(new Cidr(subnet.properties().addressPrefix())));
            viz.addEntityToGroup(networkName, input.getEntity());
        }

        // Special handling of public network.
        for (EntitySecurityInput.IngressRule service : input.getExposedServices()) {
            String sourceNetwork = service.getSourceNetwork();
            Cidr sourceCidr;
            // The source name "public" means any address. Any other name is a network whose subnet
            // is looked up or created here, so exposing a service to a network the entity does not
            // join still provisions that subnet and takes a reference on it.
            if ("public".equals(sourceNetwork)) {
                sourceCidr = Cidr.UNIVERSAL;
            } else {
                String appSourceNetworkName = Utils.getAppNetworkName(sourceNetwork, input.getEntity());
                Subnet subnet = getOrCreateSubnet(input, appSourceNetworkName, managementNetworkCidr, resources);
                sourceCidr = new Cidr(subnet.properties().addressPrefix());
            }
            // Unlike the network permissions above, these allow only the exported port from the
            // source range.
            Collection<IpPermission> permissions = sgr.allFromOnPort(sourceCidr, service.getExportedPort());
            sgDef.permissions(permissions);
            // Access is recorded under the source name as given, such as "public", not under the
            // application-scoped network name.
            viz.publishGroupAccess(sourceNetwork, input.getEntity(), permissions);
        }

        // Each current HA member address becomes a single-host rule on all traffic.
        sgDef.permissions(buildHaMembersPermissions(sgr)); // TODO: Now this allows all traffic from any ha member, only allow the relevant ports.

        // Create/Update the security group object and store it into the sensor so it can be updated if some network changes.
        input.getEntity().sensors().set(SECURITY_GROUP, sgDef);
        // The sensor is set before the group is created, so if creation fails, the teardown in
        // obtain finds the definition and tries to delete the group. From this point an HA update
        // may also refresh this entity.
        ResourceGroupAndName sgName  = getOrCreateSecurityGroup(input.getEntity(), input.getLocation(), sgDef);

        LOG.debug("Attaching entity {} on location {} to networks: {}; securityGroups: {}", input.getEntity(), input.getLocation(), subnets, sgName.slashEncode());
        // The template is changed in place: the machine is later provisioned with these subnets
        // and this one group, which is passed in its slash-encoded resource group and name form.
        AzureTemplateOptions templateOptions = input.getTemplate().getOptions().as(AzureTemplateOptions.class);
        templateOptions.ipOptions(subnets);
        templateOptions.securityGroups(sgName.slashEncode());
        // A resource group already chosen in the template is kept; only an unset one is filled in
        // with the group found or created above.
        if (templateOptions.getResourceGroup() == null) {
            templateOptions.resourceGroup(resourceGroupName);
        }
    }

    /**
     * Finds the group in three steps under resourceGroupMutex: first the entity's record, then
     * Azure by name, and otherwise by creating it in the input's region. The name returned is that
     * of the Azure object.
     */
    private String getOrCreateResourceGroup(EntitySecurityInput input, EntityResourceFacade resources) {
        ResourceGroupApi resourceGroupApi = RetryableAzureApi.getResourceGroupApi(input.getEntity(), input.getLocation());

        String resourceGroupName = AzureUtils.getResourceGroupName(input.getEntity(), input.getLocation());
        synchronized (resourceGroupMutex) {
            ResourceGroup resourceGroup = resources.getResourceGroup(resourceGroupName);
            if (resourceGroup != null) {
                LOG.debug("getOrCreateResourceGroup: Found cached resource group {} ({}); for entity {}.", resourceGroupName, resourceGroup, input.getEntity());
                return resourceGroup.name();
            }

            // Present in Azure but not in the entity's record, for example after another entity's
            // setup or creation outside this code.
            resourceGroup = resourceGroupApi.get(resourceGroupName);
            if (resourceGroup != null) {
                LOG.debug("getOrCreateResourceGroup: Found existing resource group {} ({}); for entity {}", resourceGroupName, resourceGroup, input.getEntity());
                // A non-negative count is taken to mean the group is one this code created, now
                // with one more reference; a negative one means it was created elsewhere.
                int refCount = resources.addResourceGroupIfExists(resourceGroupName, resourceGroup);
                if (refCount >= 0) {
                    LOG.debug("getOrCreateResourceGroup: Resource group {} is created by us so incrementing reference count ({}); for entity {}",
                            resourceGroupName, refCount, input.getEntity());
                } else {
                    LOG.debug("getOrCreateResourceGroup: Using externally created resource group {}; for entity {}",
                            resourceGroupName, input.getEntity());
                }
                return resourceGroup.name();
            }


            LOG.debug("getOrCreateResourceGroup: Creating resource group{}, no existing instance found; for entity {}", resourceGroupName, input.getEntity());
            // Created with no tags.
            resourceGroup = resourceGroupApi.create(resourceGroupName, input.getRegion().getId(), ImmutableMap.of());

            // Record it in the entity's shared state right away so it gets released on teardown.
            int refCount = resources.addResourceGroup(resourceGroupName, resourceGroup);

            // Make sure it is in "Succeeded" state.
            CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
            // Polls once a second for at most an hour, fetching the group again each time. The
            // loop ends as soon as the state is anything other than "Updating".
            while (PROVISIONING_STATE_UPDATING.equals(resourceGroup.properties().provisioningState())) {
                if (timeout.isExpired()) {
                    throw new IllegalStateException("Creating resource group " + resourceGroup + " stuck in the updating state, aborting.");
                }
                LOG.debug("getOrCreateResourceGroup: Just created virtual network {} is still in updating state ({}), waiting for it to complete; for entity {}",
                        resourceGroupName, resourceGroup, input.getEntity());
                Duration.sleep(Duration.ONE_SECOND);
                resourceGroup = resourceGroupApi.get(resourceGroupName);
            }

            // Any state other than "Succeeded" after the loop aborts setup; the reference recorded
            // above lets obtain's teardown release the group.
            String lastProvisioningState = resourceGroup.properties().provisioningState();
            if (!lastProvisioningState.equals(PROVISIONING_STATE_SUCCEEDED)) {
                LOG.debug("getOrCreateResourceGroup: Timed out while creating resource group {} ({}), not in the expected '{}' state; {} references; for entity {}",
                        resourceGroupName, resourceGroup, PROVISIONING_STATE_SUCCEEDED, refCount, input.getEntity());
                throw new IllegalStateException("The resource group " + resourceGroupName + " just created is with state " + lastProvisioningState + " instead of the expected '" +
                        PROVISIONING_STATE_SUCCEEDED + "' state");
            }
            LOG.debug("getOrCreateResourceGroup: Completed the creation of resource group {} ({}); {} references; for entity {}",
                    resourceGroupName, resourceGroup, refCount, input.getEntity());

            return resourceGroup.name();
        }
    }

    private Set<IpPermission> buildHaMembersPermissions(SecurityGroupRules sgr) {
        Set<IpPermission> haMemberPermissions = MutableSet.of();
        for (String haMember : haMembers) {
            haMemberPermissions.addAll(sgr.allFrom(new Cidr(haMember + "/32")));
        }
        return haMemberPermissions;
    }

    /**
     * Clears resources related to the entity on the provided location.
     */
    private void tearDownNetworkSecurity(JcloudsLocation loc, Entity entity) {
        // Setting returns the previous value, so reading and clearing happen in one step. A second
        // teardown finds null and deletes no security group, and onMembersChange no longer touches
        // this entity. The rest is released even without it, as setup may fail before it is set.
        SecurityGroupDefinition sgDef = entity.sensors().set(SECURITY_GROUP, null);
        LOG.debug("Releasing NetworkSecurityCustomizer resources for entity {}.", entity);
        // Holds the first failure. Later failures are only logged, and the held one is rethrown
        // after every release has been tried.
        Exception tothrow = null;
        if (sgDef != null) {
            try {
                deleteSecurityGroup(entity, loc, sgDef.getName());
            } catch (Exception e) {
                LOG.error("Problem deleting security group " + sgDef.getName() + "; for entity "+ entity + "; ignoring and continuing, will throw subsequently: " + e, e);
                tothrow = e;
            }
        }

        // Display bookkeeping is cleared whether or not the group delete succeeded.
        NetworkSecurityVisualizerDelegate viz = NetworkSecurityVisualizerDelegate.getInstance(entity);
        viz.removeEntity(entity);

        // Release the subnets, virtual networks and resource groups, deleting those with no references left.
        // Each release drops one shared reference and returns true only when none are left;
        // only then is the resource deleted. A failed delete is logged and the loops go on, so
        // every release is attempted.
        EntityResourceFacade resources = EntityResourceFacade.getInstance(entity);
        // Subnets go first, then virtual networks, then resource groups, so each resource is
        // deleted before the container it lives in.
        for (Subnet subnet : resources.getSubnets()) {
            if (resources.releaseSubnet(subnet.id())) {
                try {
                    deleteSubnet(entity, loc, subnet);
                } catch (Exception e) {
                    LOG.error("Problem deleting subnet " + subnet.name() + "; for entity "+ entity + "; ignoring and continuing, " +
                                    (tothrow == null ? "will throw subsequently" : "swallowing due to previous error") + ": " + e, e);
                    tothrow = (tothrow != null ? tothrow : e);
                }
            } else {
                LOG.debug("Released reference to subnet {} but still not deleting it because of existing references; for entity {}",
                        subnet, entity);
            }
        }

        for (VirtualNetwork vnet : resources.getVirtualNetworks()) {
            if (resources.releaseVirtualNetwork(vnet.id())) {
                try {
                    deleteVirtualNetwork(entity, loc, vnet);
                } catch (Exception e) {
                    LOG.error("Problem deleting virtual network " + vnet.name() + "; for entity "+ entity + "; ignoring and continuing, " +
                            (tothrow == null ? "will throw subsequently" : "swallowing due to previous error") + ": " + e, e);
                    tothrow = (tothrow != null ? tothrow : e);
                }
            } else {
                LOG.debug("Released reference to virtual network {} but still not deleting it because of existing references; for entity {}",
                        vnet, entity);
            }
        }

        for (ResourceGroup resourceGroup : resources.getResourceGroups()) {
            if (resources.releaseResourceGroup(resourceGroup.id())) {
                try {
                    deleteResourceGroup(entity, loc, resourceGroup);
                } catch (Exception e) {
                    LOG.error("Problem deleting resourceGroup " + resourceGroup.name() + "; for entity "+ entity + "; ignoring and continuing, " +
                            (tothrow == null ? "will throw subsequently" : "swallowing due to previous error") + ": " + e, e);
                    tothrow = (tothrow != null ? tothrow : e);
                }
            } else {
                LOG.debug("Released reference to resource group {} but still not deleting it because of existing references; for entity {}",
                        resourceGroup, entity);
            }
        }

        // The first failure surfaces only here, after the remaining deletions were attempted.
        if (tothrow != null) throw Exceptions.propagate(tothrow);
    }

    /**
     * Deletes by name; the resource group object is used only for that name and for logging.
     */
    private void deleteResourceGroup(Entity entity, JcloudsLocation location, ResourceGroup resourceGroup) {
        ResourceGroupApi resourceGroupApi = RetryableAzureApi.getResourceGroupApi(entity, location);
        LOG.debug("Deleting resource group {}; for entity {}", resourceGroup, entity);
        resourceGroupApi.delete(resourceGroup.name());
        LOG.trace("Deleted resource group {}; for entity {}", resourceGroup, entity);
    }

    private void deleteVirtualNetwork(Entity entity, JcloudsLocation location, VirtualNetwork vnet) {
        VirtualNetworkApi vnetApi = RetryableAzureApi.getVirtualNetworkApi(entity, location);
        LOG.debug("Deleting virtual network {}; for entity {}", vnet, entity);
        vnetApi.delete(vnet.name());
        LOG.trace("Deleted virtual network {}; for entity {}", vnet, entity);
    }

    /**
     * Non-fatal delete failures are logged and swallowed, so a subnet that cannot be removed does
     * not fail teardown. The virtual network or resource group deletion that follows is relied on
     * to remove it.
     */
    private void deleteSubnet(Entity entity, JcloudsLocation location, Subnet subnet) {
        SubnetApi subnetApi = RetryableAzureApi.getSubnetApi(entity, location);
        LOG.debug("Deleting subnet {}; for entity {}", subnet, entity);
        try {
            subnetApi.delete(subnet.name());
        } catch (Exception e) {
            Exceptions.propagateIfFatal(e);
            LOG.debug("Failed to delete subnet {}; Ignoring because the subnet will get deleted later as part of the virtual network or resource group deletion.", subnet.name(), e);
        }

        LOG.trace("Deleted subnet {}; for entity {}", subnet, entity);
    }

    /**
     * Deletes by the name stored in the definition. Unlike the subnet delete, a failure here
     * propagates to teardown, which holds it to rethrow.
     */
    private void deleteSecurityGroup(Entity entity, JcloudsLocation location, String name) {
        NetworkSecurityGroupApi sgApi = RetryableAzureApi.getSecurityGroupApi(entity, location);
        LOG.debug("Deleting security group {}; for entity {}", name, entity);
        sgApi.delete(name);
        LOG.trace("Deleted security group {}; for entity {}", name, entity);
    }

    /**
     * Update the HA members that can access the entity on the security group.
     * Existing HA member permissions will be cleaned up and a new set of permissions will be computed based on the
     * given HA members.
     */
    private void updateEntityHaMembers(Entity entity) {
        // Without a jclouds location there is nothing to build the API calls from, so the entity
        // is skipped.
        JcloudsLocation loc = getEntityLocation(entity);
        if (loc == null) return;

        LOG.debug("Updating entity {} on location {} with new HA members", entity, loc);

        SecurityGroupDefinition sgDef = entity.sensors().get(SECURITY_GROUP);
        // A teardown since the caller's check has cleared it; there is no group left to update.
        if (sgDef == null) return;

        // Works on a copy, so the definition's permissions stay unchanged until the new set is
        // written back below.
        Set<IpPermission> permissions = MutableSet.copyOf(sgDef.getPermissions());

        // TODO: This could be in a generic SGRules class.
        // Collect previous HA member permissions and delete them
        Iterator<IpPermission> permissionIterator = permissions.iterator();
        while (permissionIterator.hasNext()) {
            IpPermission permission = permissionIterator.next();
            if (containsHost(permission.getCidrBlocks())) {
                permissionIterator.remove();
            }
        }

        // Add the new set of HA members
        permissions.addAll(buildHaMembersPermissions(SecurityGroupRules.newInstance(loc)));
        sgDef.permissions().permissions(permissions);
        // The whole rule list is rebuilt from the updated definition and sent again, replacing the
        // group's rules in Azure with those for the new member set.
        getOrCreateSecurityGroup(entity, loc, sgDef);
    }

    /**
     * Prefers the parent of the entity's single machine location. If there is no such machine
     * location, it falls back to the first jclouds location among the entity's own or its
     * ancestors' locations. It returns null when neither yields one, or when the machine's parent
     * is not a jclouds location.
     */
    public JcloudsLocation getEntityLocation(Entity entity) {
        Maybe<MachineLocation> machineLocMaybe = Locations.findUniqueMachineLocation(entity.getLocations());
        if (machineLocMaybe.isAbsent()) {
            // If absent then try to find a location in the entity's hierarchy. Maybe the entity is already
            // reported offline so no provisioned location exists.
            Collection<? extends Location> loc = Locations.getLocationsCheckingAncestors(entity.getLocations(), entity);
            // When several jclouds locations are found, the first one wins.
            Optional<JcloudsLocation> jcloudsLocationFallback = FluentIterable.from(loc).filter(JcloudsLocation.class).first();
            if (jcloudsLocationFallback.isPresent()) {
                LOG.debug("Request to update SG HA members for entity {} but no provisioned location found (still provisioning " +
                        "or just stopped). Instead will use location {}.", entity, jcloudsLocationFallback.get());
                return jcloudsLocationFallback.get();
            } else {
                LOG.debug("Request to update SG HA members for entity {} but no provisioned location found (still provisioning " +
                        "or just stopped). No location found in entity hierarchy. Skipping update.", entity);
                return null;
            }
        } else if (!(machineLocMaybe.get().getParent() instanceof JcloudsLocation)) {
            LOG.debug("Entity {} is marked as NetworkSecurityCustomizer managed (has {} sensor), " +
                            "but location {} is not a JcloudsLocation. Skipping.",
                    entity, SECURITY_GROUP.getName(), machineLocMaybe.get().getParent());
            return null;
        }
        return (JcloudsLocation) machineLocMaybe.get().getParent();
    }

    /**
     * True when any block is a single-host /32; an empty set gives false.
     */
    private boolean containsHost(Set<String> cidrBlocks) {
        for (String cidr : cidrBlocks) {
            if (cidr.endsWith("/32")) return true;
        }
        return false;
    }

    /**
     * Under subnetMutex, looks the subnet up by name in the entity's record, then in Azure.
     * Otherwise it creates the subnet in the first free candidate range. Holding the lock across
     * the range choice keeps two setups from picking the same range.
     */
    private Subnet getOrCreateSubnet(EntitySecurityInput input, String networkName, Cidr mgmtPrefix, EntityResourceFacade resources) {
        SubnetApi subnetApi = RetryableAzureApi.getSubnetApi(input);
        synchronized (subnetMutex) {
            Subnet subnet = resources.getSubnet(networkName);
            if (subnet != null) {
                LOG.debug("getOrCreateSubnet: Found cached subnet {} ({}); for entity {}.",
                        networkName, subnet, input.getEntity());
                return subnet;
            }
            // An existing subnet is recorded with a new reference and used with whatever prefix it
            // already has.
            subnet = subnetApi.get(networkName);
            if (subnet != null) {
                int refCount = resources.addSubnet(networkName, subnet);
                LOG.debug("getOrCreateSubnet: Found existing subnet {} ({}) with {} references in the application; for entity {}.",
                        networkName, subnet, refCount, input.getEntity());
                return subnet;
            }

            // Split the virtual network address space into candidate subnet ranges.
            Cidr vnetCidr = AzureUtils.getConfig(input, VIRTUAL_NETWORK_PREFIX);
            int subnetMask = AzureUtils.getConfig(input, SUBNET_NETMASK_PREFIX_LENGTH);

            SubnetRange availableRanges = new SubnetRange(vnetCidr, subnetMask);

            // Candidates are tried in SubnetRange's iteration order, so the first free range wins.
            for (Cidr subnetCidr : availableRanges) {

                // Skip the range if it overlaps the management network or is already allocated by us.
                if (subnetCidr.contains(mgmtPrefix) || mgmtPrefix.contains(subnetCidr) || resources.isRangeAllocated(subnetCidr)) {
                    continue;
                }

                // Only the address prefix is set; the subnet name is passed separately to the API.
                Subnet.SubnetProperties subnetConfig = Subnet.SubnetProperties.builder().addressPrefix(subnetCidr.toString()).build();
                LOG.debug("getOrCreateSubnet: Creating new subnet {} ({}); for entity {}.",
                        networkName, subnetConfig, input.getEntity());
                try {
                    // Only an IllegalArgumentException from this block moves on to the next range.
                    // A stuck or failed provisioning state throws IllegalStateException, which
                    // leaves the loop and fails setup.
                    subnet = subnetApi.createOrUpdate(networkName, subnetConfig);

                    // The reference is recorded right after creation and before waiting, so a
                    // failed wait still leaves the subnet to be released on teardown.
                    int refCount = resources.addSubnet(networkName, subnet);

                    // Make sure it is in "Succeeded" state.
                    CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
                    while (PROVISIONING_STATE_UPDATING.equals(subnet.properties().provisioningState())) {
                        if (timeout.isExpired()) {
                            throw new IllegalStateException("Creating subnet " + networkName + " stuck in the updating state, aborting.");
                        }
                        LOG.debug("getOrCreateSubnet: Just created subnet {} is still in updating state ({}), waiting for it to complete; for entity {}",
                                networkName, subnet, input.getEntity());
                        Duration.sleep(Duration.ONE_SECOND);
                        subnet = subnetApi.get(networkName);
                    }

                    String lastProvisioningState = subnet.properties().provisioningState();
                    if (!lastProvisioningState.equals(PROVISIONING_STATE_SUCCEEDED)) {
                        LOG.debug("getOrCreateSubnet: Timed out while creating subnet {} ({}), not in the expected '{}' state; {} references; for entity {}",
                                networkName, subnet, PROVISIONING_STATE_SUCCEEDED, refCount, input.getEntity());
                        throw new IllegalStateException("The subnet " + subnet + " just created is with state " + lastProvisioningState + " instead of the expected '" +
                                PROVISIONING_STATE_SUCCEEDED + "' state");
                    }

                    LOG.debug("getOrCreateSubnet: Created subnet {} ({}); for entity {}.",
                            networkName, subnet, input.getEntity());

                    return subnet;
                } catch (IllegalArgumentException e) {
                    // Creation with this prefix failed; retry with the next range.
                    LOG.debug("getOrCreateSubnet: Failed to create subnet {} ({}): {}; for entity {}. Will retry with another prefix.",
                            networkName, subnetConfig, e.getMessage(), input.getEntity());
                    LOG.trace("getOrCreateSubnet: Failed to create subnet {} ({}); for entity {}. Will retry with another prefix.",
                            networkName, subnetConfig, input.getEntity(), e);
                }
            }
            // Reached when every candidate was skipped or rejected.
            LOG.debug("getOrCreateSubnet: Exhausted available subnet ranges ({}) while trying to create subnet {} in virtual network {}.",
                    availableRanges, networkName, AzureUtils.getVirtualNetworkName(input));

            throw new IllegalStateException("Failed to create a subnet, out of address ranges for address range " + availableRanges);
        }
    }

    /**
     * Uses the same three-step lookup as resource groups, under vnetMutex: first the entity's
     * record, then Azure, and otherwise creation. Setup ignores the returned name.
     */
    private String getOrCreateVnet(EntitySecurityInput input, EntityResourceFacade resources) {
        String vnetName = AzureUtils.getVirtualNetworkName(input);

        VirtualNetworkApi vnetApi = RetryableAzureApi.getVirtualNetworkApi(input.getEntity(), input.getLocation());

        synchronized (vnetMutex) {
            VirtualNetwork vnet = resources.getVirtualNetwork(vnetName);
            if (vnet == null) {
                vnet = vnetApi.get(vnetName);
                if (vnet != null) {
                    LOG.debug("getOrCreateVnet: Found existing virtual network {} ({}); for entity {}", vnetName, vnet, input.getEntity());
                    // A non-negative count is taken as a network this code created, now with
                    // another reference; a negative one as a network created elsewhere.
                    int refCount = resources.addVirtualNetworkIfExists(vnetName, vnet);
                    if (refCount >= 0) {
                        LOG.debug("getOrCreateVnet: Virtual network {} is created by Brooklyn so incrementing reference count ({}); for entity {}",
                                vnetName, refCount, input.getEntity());
                    } else {
                        LOG.debug("getOrCreateVnet: Using externally created virtual network {}; for entity {}",
                                vnetName, input.getEntity());
                    }
                    return vnet.name();
                } else {
                    Cidr vnetCidr = AzureUtils.getConfig(input, VIRTUAL_NETWORK_PREFIX);
                    VirtualNetwork.VirtualNetworkProperties vnetConfig = VirtualNetwork.VirtualNetworkProperties.builder()
                            .addressSpace(VirtualNetwork.AddressSpace.create(ImmutableList.of(vnetCidr.toString())))
                            .build();
                    LOG.debug("getOrCreateVnet: Creating virtual network {}, no existing instance found ({}); for entity {}",
                            vnetName, vnetConfig, input.getEntity());
                    // Created in the region of the input's location, with the configured prefix as
                    // its only address space.
                    VirtualNetwork newVnet = vnetApi.createOrUpdate(vnetName, AzureUtils.getRegion(input.getLocation()), vnetConfig);

                    // Record it in the entity's shared state right away so it gets released on teardown.
                    int refCount = resources.addVirtualNetwork(vnetName, newVnet);

                    // Make sure it is in "Succeeded" state.
                    CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
                    // Polls each second for up to an hour. A final state other than "Succeeded"
                    // fails setup, and obtain's teardown then releases the reference recorded
                    // above.
                    while (PROVISIONING_STATE_UPDATING.equals(newVnet.properties().provisioningState())) {
                        if (timeout.isExpired()) {
                            throw new IllegalStateException("Creating virtual network " + vnetName + " stuck in the updating state, aborting.");
                        }
                        LOG.debug("getOrCreateVnet: Just created virtual network {} is still in updating state ({}), waiting for it to complete; for entity {}",
                                vnetName, newVnet, input.getEntity());
                        Duration.sleep(Duration.ONE_SECOND);
                        newVnet = vnetApi.get(vnetName);
                    }

                    String lastProvisioningState = newVnet.properties().provisioningState();
                    if (!lastProvisioningState.equals(PROVISIONING_STATE_SUCCEEDED)) {
                        LOG.debug("getOrCreateVnet: Timed out while creating virtual network {} ({}), not in the expected '{}' state; {} references; for entity {}",
                                vnetName, newVnet, PROVISIONING_STATE_SUCCEEDED, refCount, input.getEntity());
                        throw new IllegalStateException("The virtual network " + vnetName + " just created is with state " + lastProvisioningState + " instead of the expected '" +
                                PROVISIONING_STATE_SUCCEEDED + "' state");
                    }
                    LOG.debug("getOrCreateVnet: Completed the creation of virtual network {} ({}); {} references; for entity {}",
                            vnetName, newVnet, refCount, input.getEntity());

                    return newVnet.name();
                }
            } else {
                LOG.debug("getOrCreateVnet: Found cached virtual network {} ({}); for entity {}.", vnetName, vnet, input.getEntity());
                return vnet.name();
            }
        }
    }

    /**
     * Asks Azure on every call rather than the entity's record, so an existing management subnet's
     * real prefix wins over the configured one. The lock keeps this lookup from running alongside
     * subnet creation.
     */
    private Cidr getManagementNetworkPrefix(EntitySecurityInput input, String managementNetworkName) {
        SubnetApi subnetApi = RetryableAzureApi.getSubnetApi(input);

        synchronized (subnetMutex) {
            Subnet mgmtSubnet = subnetApi.get(managementNetworkName);
            if (mgmtSubnet != null) {
                LOG.debug("getManagementNetworkPrefix: Found existing management network {} ({}); for entity {}",
                        managementNetworkName, mgmtSubnet, input.getEntity());
                return new Cidr(mgmtSubnet.properties().addressPrefix());
            } else {
                Cidr prefix = AzureUtils.getConfig(input, MANAGEMENT_NETWORK_PREFIX);
                LOG.debug("getManagementNetworkPrefix: Management network {} not found, using configured address space: {}; for entity {}",
                        managementNetworkName, prefix, input.getEntity());
                return prefix;
            }
        }
    }

    private ResourceGroupAndName getOrCreateSecurityGroup(Entity entity, JcloudsLocation location, SecurityGroupDefinition sgDef) {
        // TODO: Only a single security group per entity at the moment.
        Set<String> sources = MutableSet.of();

        List<NetworkSecurityRule> rules = Lists.newArrayList();
        // Each rule created below, allow or deny, takes the current number and then advances it.
        int nextPriority = 100;
        for (IpPermission perm : sgDef.getPermissions()) {
            for (String cidr : perm.getCidrBlocks()) {
                // The range runs from the permission's from-port to its to-port, so a single port
                // gives "22-22", and it is repeated in the rule name.
                String portRange = perm.getFromPort() + "-" + perm.getToPort();
                String ruleName = nextPriority + "-ingress-" + perm.getIpProtocol().name().toLowerCase() + "-" + portRange;
                NetworkSecurityRule rule = NetworkSecurityRule.create(ruleName, null, null,
                        NetworkSecurityRuleProperties.builder()
                                .protocol(NetworkSecurityRuleProperties.Protocol.fromValue(perm.getIpProtocol().name()))
                                .sourceAddressPrefix(cidr.toString())
                                .sourcePortRange("*")
                                .destinationAddressPrefix("*")
                                .destinationPortRange(portRange)
                                .direction(NetworkSecurityRuleProperties.Direction.Inbound)
                                .access(NetworkSecurityRuleProperties.Access.Allow)
                                .priority(nextPriority)
                                .build());
                rules.add(rule);
                nextPriority++;
                // Sources are collected in a set, so a range named by several permissions gets
                // only one all-protocol rule below.
                sources.add(cidr.toString());
            }
        }

        // Deny the remaining inbound TCP and UDP traffic.
        NetworkSecurityRule denyTcpRule = NetworkSecurityRule.create(nextPriority + "-deny-remaining-tcp", null, null,
                NetworkSecurityRuleProperties.builder()
                        .protocol(NetworkSecurityRuleProperties.Protocol.Tcp)
                        .sourceAddressPrefix("*")
                        .sourcePortRange("*")
                        .destinationAddressPrefix("*")
                        .destinationPortRange("*")
                        .direction(NetworkSecurityRuleProperties.Direction.Inbound)
                        .access(NetworkSecurityRuleProperties.Access.Deny)
                        .priority(nextPriority)
                        .build());
        rules.add(denyTcpRule);
        nextPriority++;

        NetworkSecurityRule denyUdpRule = NetworkSecurityRule.create(nextPriority + "-deny-remaining-udp", null, null,
                NetworkSecurityRuleProperties.builder()
                        .protocol(NetworkSecurityRuleProperties.Protocol.Udp)
                        .sourceAddressPrefix("*")
                        .sourcePortRange("*")
                        .destinationAddressPrefix("*")
                        .destinationPortRange("*")
                        .direction(NetworkSecurityRuleProperties.Direction.Inbound)
                        .access(NetworkSecurityRuleProperties.Access.Deny)
                        .priority(nextPriority)
                        .build());
        rules.add(denyUdpRule);
        nextPriority++;

        for (String source : sources) {
            // With TCP and UDP denied above, this lets the remaining protocols (e.g. ICMP) through from known sources.
            String ruleName = nextPriority + "-ingress-icmp";
            NetworkSecurityRule rule = NetworkSecurityRule.create(ruleName, null, null,
                    NetworkSecurityRuleProperties.builder()
                            .protocol(NetworkSecurityRuleProperties.Protocol.All)
                            .sourceAddressPrefix(source)
                            .sourcePortRange("*")
                            .destinationAddressPrefix("*")
                            .destinationPortRange("*")
                            .direction(NetworkSecurityRuleProperties.Direction.Inbound)
                            .access(NetworkSecurityRuleProperties.Access.Allow)
                            .priority(nextPriority)
                            .build());
            rules.add(rule);
            nextPriority++;
        }

        // Closes the list: any inbound traffic not matched by an earlier allow is denied.
        NetworkSecurityRule denyIcmpRule = NetworkSecurityRule.create(nextPriority + "-deny-remaining-icmp", null, null,
                NetworkSecurityRuleProperties.builder()
                        .protocol(NetworkSecurityRuleProperties.Protocol.All)
                        .sourceAddressPrefix("*")
                        .sourcePortRange("*")
                        .destinationAddressPrefix("*")
                        .destinationPortRange("*")
                        .direction(NetworkSecurityRuleProperties.Direction.Inbound)
                        .access(NetworkSecurityRuleProperties.Access.Deny)
                        .priority(nextPriority)
                        .build());
        rules.add(denyIcmpRule);
        nextPriority++;

        NetworkSecurityGroupApi sgApi = RetryableAzureApi.getSecurityGroupApi(entity, location);

        NetworkSecurityGroupProperties config = NetworkSecurityGroupProperties.builder()
                .securityRules(rules)
                .build();

        LOG.debug("getOrCreateSecurityGroup: Creating security group {} with configuration {}; for entity {}.",
                sgDef.getName(), config, entity);
        // The full rule list is sent on every call, with no tags. This is how an HA update
        // replaces the previous rules of the same group.
        NetworkSecurityGroup sg = sgApi.createOrUpdate(sgDef.getName(), AzureUtils.getRegion(location), ImmutableMap.of(), config);

        // Make sure it is in "Succeeded" state.
        CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
        // Waits up to an hour, polling each second; a final state other than "Succeeded" fails the
        // call and, during setup, triggers teardown.
        while (PROVISIONING_STATE_UPDATING.equals(sg.properties().provisioningState())) {
            if (timeout.isExpired()) {
                throw new IllegalStateException("Creating security group " + sgDef.getName() + " stuck in the updating state, aborting.");
            }
            LOG.debug("getOrCreateVnet: Just created security group {} is still in updating state, waiting for it to complete; for entity {}",
                    sgDef.getName(), entity);
            Duration.sleep(Duration.ONE_SECOND);
            sg = sgApi.get(sgDef.getName());
        }

        String lastProvisioningState = sg.properties().provisioningState();
        if (!PROVISIONING_STATE_SUCCEEDED.equals(lastProvisioningState)) {
            LOG.debug("getOrCreateVnet: Timed out while creating security group {} ({}), not in the expected '{}' state; for entity {}",
                    sgDef.getName(), sg, PROVISIONING_STATE_SUCCEEDED, entity);
            throw new IllegalStateException("The security group " + sgDef.getName() + " just created is with state " + lastProvisioningState + " instead of the expected '" +
                            PROVISIONING_STATE_SUCCEEDED + "' state");
        }

        LOG.debug("getOrCreateSecurityGroup: Created security group {} with {} rules; for entity {}.",
                sgDef.getName(), sgDef.getPermissions().size(), entity);
        // The returned value pairs the computed resource group with the group's Azure name; setup
        // slash-encodes it for the template.
        return ResourceGroupAndName.fromResourceGroupAndName(AzureUtils.getResourceGroupName(entity, location), sg.name());
    }
}
