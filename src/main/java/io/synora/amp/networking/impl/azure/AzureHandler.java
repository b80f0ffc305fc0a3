/*
 * Azure implementation of EntitySecurityHandler that ties an entity's provisioning lifecycle to
 * the initializer, the cleanup and the HA management network handler. obtain waits for the HA
 * member set, takes the named lock for the entity's id, and runs AzureInitializer. It does not
 * release the lock; postObtain on success or postReleaseOnObtainError on failure must follow to
 * unlock it. The same NamedReentrantLock instance is given to AzureManagementNetworkHandler, so HA
 * rule updates for an entity are held off while that entity is being provisioned.
 */
package io.synora.amp.networking.impl.azure;

import io.synora.amp.networking.EntitySecurityHandler;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.resource.ResourceRegistry;

import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.util.net.Cidr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureHandler implements EntitySecurityHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AzureHandler.class);

    public static ConfigKey<String> RESOURCE_GROUP_NAME = ConfigKeys.newStringConfigKey(
            "network.security.azure.resourceGroup.name",
            "The name of the resource group where all network security related resources will be created. Default is 'network-security-group-<application id>'.");

    public static ConfigKey<String> VIRTUAL_NETWORK_NAME = ConfigKeys.newStringConfigKey(
            "network.security.azure.virtualNetwork.name", "The name of the virtual network to add secured subnets to; by default is 'network-security-vnet-<app id>'");

    public static ConfigKey<Cidr> VIRTUAL_NETWORK_PREFIX = ConfigKeys.newConfigKey(Cidr.class,
            "network.security.azure.virtualNetwork.prefix", "The virtual network address prefix", new Cidr("172.17.0.0/16"));

    public static ConfigKey<Cidr> MANAGEMENT_NETWORK_PREFIX = ConfigKeys.newConfigKey(Cidr.class,
            "network.security.azure.managementNetwork.prefix", "The address space for the management network", new Cidr("172.17.255.0/24"));

    public static ConfigKey<Integer> SUBNET_NETMASK_PREFIX_LENGTH = ConfigKeys.newIntegerConfigKey(
            "network.security.azure.subnet.maskPrefixLength",
            "The network mask for each subnet in the virtual network",
            24);

    public static ConfigKey<Boolean> ALLOCATE_PUBLIC_IP = ConfigKeys.newBooleanConfigKey(
            "network.security.azure.publicIp",
            "Should we add public IPs to the machines in the secured subnets", true);

    /**
     * Non-null only for entities that have a security group; AzureCleanup clears it, and the
     * management network handler skips entities where it is null.
     */
    static AttributeSensor<SecurityGroupDefinition> SECURITY_GROUP = Sensors.newSensor(SecurityGroupDefinition.class,
            "network.security.azure.internal.securityGroup.definition");


    /**
     * Lock keyed by entity id, shared with the management network handler through its constructor.
     */
    private final NamedReentrantLock namedLock = new NamedReentrantLock();

    private AzureManagementNetworkHandler managementNetworkHandler;

    public AzureHandler(ManagementContext mgmt) {
        managementNetworkHandler = new AzureManagementNetworkHandler(mgmt, namedLock);
    }


    @Override
    public void obtain(EntitySecurityInput input) {
        LOG.debug("Initializing amp-networking NetworkSecurityCustomizer for entity {}.", input.getEntity());
        // Blocks until at least one HA member is known (up to an hour) before taking the lock, so
        // the initializer always receives a non-empty member set.
        Set<String> haMembers = managementNetworkHandler.waitForHaMembersPopulated();
        namedLock.lock(input.getEntity().getId());
        AzureInitializer initializer = new AzureInitializer(input, namedLock, haMembers);
        initializer.apply();
    }

    @Override
    public void postObtain(JcloudsMachineLocation machine, Entity entity) {
        namedLock.unlock(entity.getId());
    }

    @Override
    public void postReleaseOnObtainError(JcloudsLocation location, Entity entity) {
        LOG.debug("Rolling back changes done by amp-networking NetworkSecurityCustomizer for entity {} due to a previou serror.", entity);
        try {
            new AzureCleanup(location, entity).apply();
        } finally {
            namedLock.unlock(entity.getId());
        }
    }

    /**
     * Takes no lock; cleanup here may run at the same time as an HA member update for the same
     * entity.
     */
    @Override
    public void release(JcloudsMachineLocation machine, Entity entity) {
        LOG.debug("Tearing down amp-networking NetworkSecurityCustomizer for entity {}.", entity);
        // The machine's parent is passed as the JcloudsLocation that the cleanup's API lookups
        // use.
        new AzureCleanup(machine.getParent(), entity).apply();
    }

    @Override
    public HaStatePoller.StateChangeCallback getHaStateChangeListener() {
        return managementNetworkHandler;
    }

    @Override
    public void registerLocation(JcloudsMachineLocation location, Entity entity) {
        LOG.debug("Rebinding amp-networking NetworkSecurityCustomizer for entity {}.", entity);
        ResourceRegistry.getInstance(entity).rebind();
    }
}
