/*
 * Prepares Azure networking for one entity before its node is provisioned: a resource group, a
 * virtual network, one subnet per joined network, and a network security group built from
 * collected permissions. init sets every field the other hooks read, so it must run first.
 * updateManagementAccess, joinNetwork and exposeServicesOnNetwork then add permissions to sgDef
 * and IP options to subnets. applyOnNode turns that state into a security group and writes the
 * result into the jclouds template options. Get-or-create steps share the EntityResourceFacade
 * cache and the injected NamedReentrantLock, and rollback hands removal to AzureCleanup.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.synora.amp.networking.EntitySecurityInitializer;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.SecurityGroupRules;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.time.CountdownTimer;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.azurecompute.arm.compute.domain.ResourceGroupAndName;
import org.jclouds.azurecompute.arm.compute.options.AzureTemplateOptions;
import org.jclouds.azurecompute.arm.compute.options.IpOptions;
import org.jclouds.azurecompute.arm.domain.AddressSpace;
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
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds per-entity state across the hook calls, so one instance serves one entity's
 * provisioning.
 */
public class AzureInitializer extends EntitySecurityInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(AzureInitializer.class);
    /**
     * Provisioning states compared against Azure's reply: the blockOn methods wait while a
     * resource reports Updating, and creation counts as done only on Succeeded.
     */
    private static final String PROVISIONING_STATE_UPDATING = "Updating";
    private static final String PROVISIONING_STATE_SUCCEEDED = "Succeeded";

    /**
     * Addresses passed to AzureManagementNetworkHandler.buildHaMembersPermissions when management
     * access is granted.
     */
    private Set<String> haMembers;
    /**
     * Shared lock registry; the names taken below serialise get-or-create of the same kind of
     * resource between initializers holding this registry, so two callers cannot both create it.
     */
    private NamedReentrantLock namedLock;

    /**
     * Filled by init from the existing management subnet or from config; used both as a permission
     * source and as a range that new subnets must not overlap.
     */
    private Cidr managementNetworkCidr;
    /**
     * Per-entity facade that caches found or created Azure resources, counts references and
     * records which address ranges are taken.
     */
    private EntityResourceFacade resources;
    /**
     * One IpOptions per joined network, in join order; applyOnNode hands the whole list to the
     * template.
     */
    private List<IpOptions> subnets;
    private boolean allocatePublicIp;
    /**
     * Permissions collected by the hooks; applyOnNode turns them into security rules and publishes
     * this object as a sensor.
     */
    private SecurityGroupDefinition sgDef;
    private SecurityGroupRules sgr;
    /**
     * Name returned by getOrCreateResourceGroup; applyOnNode uses it only when the template names
     * no resource group.
     */
    private String resourceGroupName;

    public AzureInitializer(EntitySecurityInput input, NamedReentrantLock namedLock, Set<String> haMembers) {
        super(input);
        this.namedLock = namedLock;
        this.haMembers = haMembers;
    }

    @Override
    protected void init() {
        // The resource group and virtual network are made ready up front, so later subnet and
        // security group calls have something to attach to.
        resources = EntityResourceFacade.getInstance(input.getEntity());
        resourceGroupName = getOrCreateResourceGroup(input, resources);
        getOrCreateVnet(input, resources);

        String managementNetworkName = AzureUtils.getManagementNetworkName(input);
        // Must be known before any subnet is allocated, because getOrCreateSubnet skips candidate
        // ranges that overlap it.
        managementNetworkCidr = getManagementNetworkPrefix(input, managementNetworkName);
        allocatePublicIp = Utils.getConfig(input.getEntity(), input.getLocation(), AzureHandler.ALLOCATE_PUBLIC_IP);
        // Reset on every init, so IP options from an earlier run on this instance are not carried
        // over.
        subnets = Lists.newArrayList();
        sgr = SecurityGroupRules.newInstance(input.getRegion());
        sgDef = new SecurityGroupDefinition();
        sgDef.name(AzureUtils.getSecurityGroupName(input));
        resources.setRegion(input.getRegion());
    }

    @Override
    protected void updateManagementAccess() {
        // Admits all traffic from the management network, then from each HA member through the
        // rules that buildHaMembersPermissions returns.
        sgDef.permissions(sgr.allFrom(managementNetworkCidr));
        sgDef.permissions(AzureManagementNetworkHandler.buildHaMembersPermissions(sgr, haMembers));
    }

    @Override
    protected void joinNetwork(String networkName) {
        // The network name is made application-specific first, so the same logical name in two
        // applications maps to two separate subnets.
        String appNetworkName = Utils.getAppNetworkName(networkName, input.getEntity());
        Subnet subnet = getOrCreateSubnet(input, appNetworkName, managementNetworkCidr, resources);
        // Each joined network adds one IP configuration; every one gets the same public IP choice
        // read in init.
        subnets.add(IpOptions.builder().subnet(subnet.id()).allocateNewPublicIp(allocatePublicIp).build());

        // Lets hosts on the joined subnet reach this node on every port, using the prefix Azure
        // reports for the subnet.
        sgDef.permissions(sgr.allFrom(new Cidr(subnet.properties().addressPrefix())));
    }

    @Override
    protected void exposeServicesOnNetwork(String sourceNetwork,
                                           Collection<IpPermission> networkPermissions) {
        Cidr sourceCidr;
        // The literal network name public means any source, via Cidr.UNIVERSAL, and no subnet is
        // looked up or created for it.
        if ("public".equals(sourceNetwork)) {
            sourceCidr = Cidr.UNIVERSAL;
        } else {
            String appSourceNetworkName = Utils.getAppNetworkName(sourceNetwork, input.getEntity());
            // The source subnet is created here if it is missing, even though this entity does not
            // join it, so its address prefix can be used as a rule source.
            Subnet subnet = getOrCreateSubnet(input, appSourceNetworkName, managementNetworkCidr, resources);
            sourceCidr = new Cidr(subnet.properties().addressPrefix());
        }

        for (IpPermission perm : networkPermissions) {
            // Each service permission keeps its protocol and ports but takes sourceCidr as its
            // source, so exposing a service on network a admits only a's prefix.
            Collection<IpPermission> permissions = sgr.overridingSource(sourceCidr, perm);
            sgDef.permissions(permissions);
        }
    }

    @Override
    protected void applyOnNode(TemplateOptions jcloudsTemplateOptions) {
        // Published before the security group call, so the sensor holds the definition even if the
        // creation below throws.
        input.getEntity().sensors().set(AzureHandler.SECURITY_GROUP, sgDef);

        // Creation happens here, after all hooks have added permissions, so the group gets the
        // full rule set in one request.
        ResourceGroupAndName sgName = getOrCreateSecurityGroup(input.getEntity(), input.getLocation(), input.getRegion(), sgDef);
        LOG.debug("Attaching entity {} on location {} to networks: {}; securityGroups: {}",
                input.getEntity(), input.getLocation(), subnets, sgName.slashEncode());
        AzureTemplateOptions templateOptions = jcloudsTemplateOptions.as(AzureTemplateOptions.class);
        templateOptions.ipOptions(subnets);
        // slashEncode gives the group as resource group and name joined by a slash, which is the
        // form this option is set with here.
        templateOptions.securityGroups(new String[]{sgName.slashEncode()});
        // A resource group already set on the template wins; the one prepared in init is only a
        // default.
        if (templateOptions.getResourceGroup() == null) {
            templateOptions.resourceGroup(resourceGroupName);
        }
    }

    @Override
    protected void rollback() {
        LOG.debug("Rolling back changes made by \u00c5zureInitializer due to previous failure for entity {}.", input.getEntity());
        // Cleanup is delegated wholly to AzureCleanup, which is given only the location and
        // entity, not this instance's state.
        new AzureCleanup(input.getLocation(), input.getEntity()).apply();
    }

    private String getOrCreateResourceGroup(EntitySecurityInput input, EntityResourceFacade resources) {
        ResourceGroupApi resourceGroupApi = RetryableAzureApi.getResourceGroupApi(input.getEntity(), input.getLocation());
        final String resourceGroupName = AzureUtils.getResourceGroupName(input.getEntity(), input.getLocation());

        // Held across lookup, creation and waiting, so concurrent initializers see one consistent
        // outcome for the group name.
        try (NamedReentrantLock.LockCloseableReference resourceGroupLock = namedLock.lock("azure-resource-group")) {
            // The facade cache is checked first; a hit returns without any Azure call and without
            // changing reference counts.
            ResourceGroup resourceGroup = resources.getResourceGroup(resourceGroupName);
            if (resourceGroup != null) {
                LOG.debug("getOrCreateResourceGroup: Found cached resource group {} ({}); for entity {}.", resourceGroupName, resourceGroup, input.getEntity());
                return resourceGroup.name();
            }

            // A group found in Azure is registered with the facade; a negative count from
            // addResourceGroupIfExists is logged as an externally created group, while zero or
            // more is logged as one of ours whose count went up.
            resourceGroup = resourceGroupApi.get(resourceGroupName);

            if (resourceGroup != null) {
                LOG.debug("getOrCreateResourceGroup: Found existing resource group {} ({}); for entity {}", resourceGroupName, resourceGroup, input.getEntity());
                int refCount = resources.addResourceGroupIfExists(resourceGroupName, resourceGroup);
                if (refCount >= 0) {
                    LOG.debug("getOrCreateResourceGroup: Resource group {} is created by us so incrementing reference count ({}); for entity {}", resourceGroupName, refCount, input.getEntity());
                } else {
                    LOG.debug("getOrCreateResourceGroup: Using externally created resource group {}; for entity {}", resourceGroupName, input.getEntity());
                }
            } else {

                LOG.debug("getOrCreateResourceGroup: Creating resource group{}, no existing instance found; for entity {}", resourceGroupName, input.getEntity());
                resourceGroup = resourceGroupApi.create(resourceGroupName, input.getRegion().getId(), ImmutableMap.of());
                // Recorded in the facade before waiting, so the new group is known even when the
                // wait or the state check below throws.
                int refCount = resources.addResourceGroup(resourceGroupName, resourceGroup);
                // Waits while Azure still reports Updating; any other reply ends the wait, and
                // anything but Succeeded is then rejected.
                resourceGroup = blockOnResourceGroupState(input.getEntity(), resourceGroupApi, resourceGroup, PROVISIONING_STATE_UPDATING);

                String lastProvisioningState = resourceGroup.properties().provisioningState();
                // A group left in a state such as Failed makes init throw, so provisioning does
                // not continue on a half-made group.
                if (!lastProvisioningState.equals(PROVISIONING_STATE_SUCCEEDED)) {
                    LOG.debug("getOrCreateResourceGroup: Timed out while creating resource group {} ({}), not in the expected '{}' state; {} references; for entity {}",
                            resourceGroupName, resourceGroup, PROVISIONING_STATE_SUCCEEDED, refCount, input.getEntity());
                    throw new IllegalStateException("The resource group " + resourceGroupName + " just created is with state " +
                            lastProvisioningState + " instead of the expected '" + PROVISIONING_STATE_SUCCEEDED + "' state");
                }
                LOG.debug("getOrCreateResourceGroup: Completed the creation of resource group {} ({}); {} references; for entity {}",
                        resourceGroupName, resourceGroup, refCount, input.getEntity());
            }
            return resourceGroup.name();
        }
    }

    /**
     * Polls once a second for up to one hour while the resource group reports blockingState,
     * re-reading it by name each time; a null input or null re-read ends the loop and null is
     * returned, and past the hour it throws.
     */
    public static ResourceGroup blockOnResourceGroupState(Entity entity, ResourceGroupApi resourceGroupApi, ResourceGroup resourceGroup, String blockingState) {
        CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
        while (resourceGroup != null && blockingState.equals(resourceGroup.properties().provisioningState())) {
            if (timeout.isExpired()) {
                throw new IllegalStateException("Creating resource group " + resourceGroup + " stuck in the updating state, aborting.");
            }
            LOG.debug("Virtual network {} is still in updating state ({}), waiting for it to complete; for entity {}",
                    resourceGroup.name(), resourceGroup, entity);
            Duration.sleep(Duration.ONE_SECOND);
            resourceGroup = resourceGroupApi.get(resourceGroup.name());
        }
        // The returned object may be in any state other than blockingState, so callers check the
        // final state themselves.
        return resourceGroup;
    }

    private Subnet getOrCreateSubnet(EntitySecurityInput input, String networkName, Cidr mgmtPrefix, EntityResourceFacade resources) {
        SubnetApi subnetApi = RetryableAzureApi.getSubnetApi(input);
        // One shared lock name for all subnets, so range selection for different networks cannot
        // pick the same free prefix at once.
        try (NamedReentrantLock.LockCloseableReference subnetLock = namedLock.lock("azure-subnet")) {
            Subnet subnet = resources.getSubnet(networkName);
            if (subnet != null) {
                LOG.debug("getOrCreateSubnet: Found cached subnet {} ({}); for entity {}.", networkName, subnet, input.getEntity());
                return subnet;
            }

            // A subnet that already exists in Azure is reused as it is and only counted in the
            // facade; no range is allocated for it.
            subnet = subnetApi.get(networkName);
            if (subnet != null) {
                int refCount = resources.addSubnet(networkName, subnet);
                LOG.debug("getOrCreateSubnet: Found existing subnet {} ({}) with {} references in the application; for entity {}.",
                        networkName, subnet, refCount, input.getEntity());
                return subnet;
            }

            // New subnets are carved from the same prefix used as the virtual network's address
            // space in getOrCreateVnet.
            Cidr vnetCidr = AzureUtils.getConfig(input, AzureHandler.VIRTUAL_NETWORK_PREFIX);
            int subnetMask = AzureUtils.getConfig(input, AzureHandler.SUBNET_NETMASK_PREFIX_LENGTH);

            // Candidate prefixes of length subnetMask within vnetCidr; for example a /16 with mask
            // 24 yields /24 ranges, tried in the order SubnetRange iterates them.
            SubnetRange availableRanges = new SubnetRange(vnetCidr, subnetMask);
            for (Cidr subnetCidr : availableRanges) {

                if (subnetCidr.contains(mgmtPrefix) || mgmtPrefix.contains(subnetCidr)) {
                    continue;
                }

                // Ranges the facade already records as allocated are passed over without asking
                // Azure.
                if (!resources.isRangeAllocated(subnetCidr)) {
                    Subnet.SubnetProperties subnetConfig = Subnet.SubnetProperties.builder()
                            .addressPrefix(subnetCidr.toString())
                            .build();

                    LOG.debug("getOrCreateSubnet: Creating new subnet {} ({}); for entity {}.", networkName, subnetConfig, input.getEntity());
                    try {
                        // Only IllegalArgumentException moves on to the next candidate; the
                        // IllegalStateException from a bad final state is not caught and ends the
                        // search.
                        subnet = subnetApi.createOrUpdate(networkName, subnetConfig);
                        // Counted in the facade before waiting, as for resource groups, so the
                        // subnet is recorded even when the wait throws.
                        int refCount = resources.addSubnet(networkName, subnet);
                        subnet = blockOnSubnetState(input.getEntity(), subnetApi, subnet, PROVISIONING_STATE_UPDATING);
                        String lastProvisioningState = subnet.properties().provisioningState();
                        if (lastProvisioningState.equals(PROVISIONING_STATE_SUCCEEDED)) {
                            LOG.debug("getOrCreateSubnet: Created subnet {} ({}); for entity {}.", networkName, subnet, input.getEntity());
                            return subnet;
                        } else {
                            LOG.debug("getOrCreateSubnet: Timed out while creating subnet {} ({}), not in the expected '{}' state; {} references; for entity {}",
                                    networkName, subnet, PROVISIONING_STATE_SUCCEEDED, refCount, input.getEntity());
                            throw new IllegalStateException("The subnet " + subnet + " just created is with state " +
                                    lastProvisioningState + " instead of the expected '" + PROVISIONING_STATE_SUCCEEDED + "' state");
                        }
                    } catch (IllegalArgumentException e) {
                        // The full exception goes to trace level only; debug keeps the message so
                        // a retry on each prefix does not flood the log.
                        LOG.debug("getOrCreateSubnet: Failed to create subnet {} ({}): {}; for entity {}. Will retry with another prefix.",
                                networkName, subnetConfig, e.getMessage(), input.getEntity());
                        LOG.trace("getOrCreateSubnet: Failed to create subnet {} ({}); for entity {}. Will retry with another prefix.",
                                networkName, subnetConfig, input.getEntity(), e);
                    }
                }
            }

            // Reached when every candidate overlapped management, was already allocated, or was
            // rejected by Azure.
            LOG.debug("getOrCreateSubnet: Exhausted available subnet ranges ({}) while trying to create subnet {} in virtual network {}.",
                    availableRanges, networkName, AzureUtils.getVirtualNetworkName(input));
            throw new IllegalStateException("Failed to create a subnet, out of address ranges for address range " + availableRanges);
        }
    }

    /**
     * Same polling as for resource groups: once a second for up to an hour while blockingState
     * holds, re-reading by name; it returns the latest subnet or null and throws on timeout.
     */
    public static Subnet blockOnSubnetState(Entity entity, SubnetApi subnetApi, Subnet subnet, String blockingState) {
        CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
        while (subnet != null && blockingState.equals(subnet.properties().provisioningState())) {
            if (timeout.isExpired()) {
                throw new IllegalStateException("Updating subnet " + subnet.name() + " timed out, aborting.");
            }
            LOG.debug("Subnet {} is still in updating state ({}), waiting for it to complete; for entity {}", subnet.name(), subnet, entity);
            Duration.sleep(Duration.ONE_SECOND);
            subnet = subnetApi.get(subnet.name());
        }
        return subnet;
    }

    private String getOrCreateVnet(EntitySecurityInput input, EntityResourceFacade resources) {
        String vnetName = AzureUtils.getVirtualNetworkName(input);

        VirtualNetworkApi vnetApi = RetryableAzureApi.getVirtualNetworkApi(input.getEntity(), input.getLocation());
        // Lookup follows the same order as for resource groups: facade cache, then Azure, then
        // creation, all under one lock name.
        try (NamedReentrantLock.LockCloseableReference virtualNetworkLock = namedLock.lock("azure-virtual-network")) {
            VirtualNetwork vnet = resources.getVirtualNetwork(vnetName);
            if (vnet != null) {
                LOG.debug("getOrCreateVnet: Found cached virtual network {} ({}); for entity {}.", vnetName, vnet, input.getEntity());
                return vnet.name();
            }

            vnet = vnetApi.get(vnetName);

            if (vnet != null) {
                LOG.debug("getOrCreateVnet: Found existing virtual network {} ({}); for entity {}", vnetName, vnet, input.getEntity());
                // As with resource groups, a negative count is logged as an externally created
                // network and zero or more as one whose count went up; both are used the same way.
                int refCount = resources.addVirtualNetworkIfExists(vnetName, vnet);
                if (refCount >= 0) {
                    LOG.debug("getOrCreateVnet: Virtual network {} is created by Brooklyn so incrementing reference count ({}); for entity {}", vnetName, refCount, input.getEntity());
                } else {
                    LOG.debug("getOrCreateVnet: Using externally created virtual network {}; for entity {}", vnetName, input.getEntity());
                }
            } else {
                // The configured prefix becomes the network's single address space; subnets are
                // later allocated inside it.
                Cidr vnetCidr = AzureUtils.getConfig(input, AzureHandler.VIRTUAL_NETWORK_PREFIX);

                VirtualNetwork.VirtualNetworkProperties vnetConfig = VirtualNetwork.VirtualNetworkProperties.builder()
                        .addressSpace(AddressSpace.create(ImmutableList.of(vnetCidr.toString())))
                        .build();

                LOG.debug("getOrCreateVnet: Creating virtual network {}, no existing instance found ({}); for entity {}", vnetName, vnetConfig, input.getEntity());
                // Created in the entity's region with no tags and recorded before the wait, so a
                // failed wait still leaves it known to the facade.
                VirtualNetwork newVnet = vnetApi.createOrUpdate(vnetName, input.getRegion().getId(), Maps.newHashMap(), vnetConfig);
                int refCount = resources.addVirtualNetwork(vnetName, newVnet);
                newVnet = blockOnVnetState(input.getEntity(), vnetApi, newVnet, PROVISIONING_STATE_UPDATING);
                String lastProvisioningState = newVnet.properties().provisioningState();
                if (!lastProvisioningState.equals(PROVISIONING_STATE_SUCCEEDED)) {
                    LOG.debug("getOrCreateVnet: Timed out while creating virtual network {} ({}), not in the expected '{}' state; {} references; for entity {}",
                            vnetName, newVnet, PROVISIONING_STATE_SUCCEEDED, refCount, input.getEntity());
                    throw new IllegalStateException("The virtual network " + vnetName + " just created is with state " +
                            lastProvisioningState + " instead of the expected '" + PROVISIONING_STATE_SUCCEEDED + "' state");
                }
                LOG.debug("getOrCreateVnet: Completed the creation of virtual network {} ({}); {} references; for entity {}",
                        vnetName, newVnet, refCount, input.getEntity());
                return newVnet.name();
            }
            // Reached only for a network found in Azure; the cached and newly created cases return
            // earlier.
            return vnet.name();
        }
    }

    /**
     * Polls once a second for up to an hour while the network reports blockingState, re-reading by
     * name; it returns the latest network or null and throws on timeout.
     */
    public static VirtualNetwork blockOnVnetState(Entity entity, VirtualNetworkApi vnetApi, VirtualNetwork vnet, String blockingState) {
        CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
        while (vnet != null && blockingState.equals(vnet.properties().provisioningState())) {
            if (timeout.isExpired()) {
                throw new IllegalStateException("Virtual network " + vnet.name() + " stuck in the updating state, aborting.");
            }
            LOG.debug("Virtual network {} is still in updating state ({}), waiting for it to complete; for entity {}",
                    vnet.name(), vnet, entity);
            Duration.sleep(Duration.ONE_SECOND);
            vnet = vnetApi.get(vnet.name());
        }
        return vnet;
    }

    /**
     * Never creates anything and never touches the facade; it only reads the prefix to avoid and
     * to admit.
     */
    private Cidr getManagementNetworkPrefix(EntitySecurityInput input, String managementNetworkName) {
        SubnetApi subnetApi = RetryableAzureApi.getSubnetApi(input);
        // The lock is per management network name, so lookups for different management networks do
        // not wait on each other.
        String lockName = "subnet=" + managementNetworkName;
        try (NamedReentrantLock.LockCloseableReference virtualNetworkLock = namedLock.lock(lockName)) {
            // An existing management subnet's real prefix wins over the configured one, so rules
            // and overlap checks match what Azure holds.
            Subnet mgmtSubnet = subnetApi.get(managementNetworkName);
            if (mgmtSubnet != null) {
                LOG.debug("getManagementNetworkPrefix: Found existing management network {} ({}); for entity {}", managementNetworkName, mgmtSubnet, input.getEntity());
                return new Cidr(mgmtSubnet.properties().addressPrefix());
            }

            // Without such a subnet the configured MANAGEMENT_NETWORK_PREFIX is used as is.
            Cidr prefix = AzureUtils.getConfig(input, AzureHandler.MANAGEMENT_NETWORK_PREFIX);
            LOG.debug("getManagementNetworkPrefix: Management network {} not found, using configured address space: {}; for entity {}",
                    managementNetworkName, prefix, input.getEntity());
            return prefix;
        }
    }

    /**
     * Turns sgDef's permissions into an ordered inbound rule list, sends it to Azure in one
     * createOrUpdate call, waits while the group is updating, and returns it addressed by the
     * configured resource group name.
     */
    static ResourceGroupAndName getOrCreateSecurityGroup(Entity entity, JcloudsLocation location, Location region, SecurityGroupDefinition sgDef) {

        Set<String> sources = MutableSet.of();
        List<NetworkSecurityRule> rules = Lists.newArrayList();

        // Azure evaluates lower priority numbers first, and each rule takes the next number, so
        // the order rules are added here is the order they apply in.
        int nextPriority = 100;
        for (IpPermission perm : sgDef.getPermissions()) {
            for (String cidr : perm.getCidrBlocks()) {
                // The rule name starts with its priority, which keeps names unique; for example
                // priority 100, TCP, ports 22 to 22 gives 100-ingress-tcp-22-22.
                String portRange = perm.getFromPort() + "-" + perm.getToPort();
                String ruleName = nextPriority + "-ingress-" + perm.getIpProtocol().name().toLowerCase() + "-" + portRange;
                NetworkSecurityRule rule = NetworkSecurityRule.create(
                        ruleName, null, null,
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

                // A set, so a CIDR used by several permissions later gets one all-protocol rule,
                // not one per permission.
                sources.add(cidr.toString());
            }
        }

        // Deny the remaining TCP and UDP traffic not matched by the allow rules above.
        NetworkSecurityRule denyTcpRule = NetworkSecurityRule.create(
                nextPriority + "-deny-remaining-tcp",
                null, null,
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
        // Placed after every allow rule, so TCP from any source or on any port not allowed above
        // is refused before the all-protocol rules below are reached.
        rules.add(denyTcpRule);
        nextPriority++;

        NetworkSecurityRule denyUdpRule = NetworkSecurityRule.create(
                nextPriority + "-deny-remaining-udp",
                null, null,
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
        // For example permissions for ports 22 from two CIDRs and 80 from one use 100 to 102; deny
        // TCP is 103 and deny UDP 104, so the numbers continue at 105.
        rules.add(denyUdpRule);
        nextPriority++;

        // Allow the other protocols, such as ICMP, from every source allowed above.
        for (String source : sources) {
            // Protocol All, but TCP and UDP were already decided at lower numbers, so in practice
            // these rules admit only other protocols; the fixed name text is made unique by the
            // priority prefix.
            String ruleName = nextPriority + "-ingress-icmp";
            NetworkSecurityRule rule = NetworkSecurityRule.create(
                    ruleName, null, null,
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

        // Deny all remaining inbound traffic.
        NetworkSecurityRule denyIcmpRule = NetworkSecurityRule.create(
                nextPriority + "-deny-remaining-icmp",
                null, null,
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
        // Closes the list: with the example above and two distinct sources at 105 and 106, this
        // rule takes 107, so n source-permission pairs and s sources use n+s+3 numbers from 100.
        rules.add(denyIcmpRule);
        nextPriority++;

        NetworkSecurityGroupApi sgApi = RetryableAzureApi.getSecurityGroupApi(entity, location);
        // The complete rule list is sent in one request with the name from sgDef, in the given
        // region and with no tags.
        NetworkSecurityGroupProperties config = NetworkSecurityGroupProperties.builder().securityRules(rules).build();

        LOG.debug("getOrCreateSecurityGroup: Creating security group {} with configuration {}; for entity {}.",
                sgDef.getName(), config, entity);
        // Each call sends the full rule list for this name, so calling it again after more
        // permissions are added sends the larger list.
        NetworkSecurityGroup sg = sgApi.createOrUpdate(sgDef.getName(), region.getId(), ImmutableMap.of(), config);

        sg = blockOnSecurityGroupState(entity, sgApi, sg, PROVISIONING_STATE_UPDATING);
        String lastProvisioningState = sg.properties().provisioningState();

        // Only Succeeded counts as done; any other state after waiting throws, while the returned
        // value is built from configuration rather than from sg.
        if (PROVISIONING_STATE_SUCCEEDED.equals(lastProvisioningState)) {
            LOG.debug("getOrCreateSecurityGroup: Created security group {} with {} rules; for entity {}.",
                    sgDef.getName(), sgDef.getPermissions().size(), entity);
            return ResourceGroupAndName.fromResourceGroupAndName(AzureUtils.getResourceGroupName(entity, location), sg.name());
        } else {
            LOG.debug("getOrCreateVnet: Timed out while creating security group {} ({}), not in the expected '{}' state; for entity {}",
                    sgDef.getName(), sg, PROVISIONING_STATE_SUCCEEDED, entity);
            throw new IllegalStateException("The security group " + sgDef.getName() + " just created is with state " +
                    lastProvisioningState + " instead of the expected '" + PROVISIONING_STATE_SUCCEEDED + "' state");
        }
    }

    /**
     * Polls once a second for up to an hour while the group reports blockingState, re-reading it
     * by name; it returns the latest group or null and throws on timeout.
     */
    public static NetworkSecurityGroup blockOnSecurityGroupState(Entity entity, NetworkSecurityGroupApi sgApi, NetworkSecurityGroup sg, String blockingState) {
        CountdownTimer timeout = CountdownTimer.newInstanceStarted(Duration.ONE_HOUR);
        while (sg != null && blockingState.equals(sg.properties().provisioningState())) {
            if (timeout.isExpired()) {
                throw new IllegalStateException("Security group " + sg.name() + " stuck in the updating state, aborting.");
            }
            LOG.debug("Security group {} is still in updating state, waiting for it to complete; for entity {}", sg.name(), entity);
            Duration.sleep(Duration.ONE_SECOND);
            sg = sgApi.get(sg.name());
        }
        return sg;
    }
}
