/*
 * Provisions jclouds security groups for an entity when its machine is obtained, and removes them
 * on release or after a failed obtain, through a new SecurityGroupInitializer or
 * SecurityGroupCleanup on each call. One ManagementNetworkHandler, built from the management
 * context, is shared by all of these objects and also serves as the HA state change listener. On
 * rebind, registerLocation rebuilds the shared counts from the entity's own registry map and
 * registers the machine's parent location with the management handler. It then moves values from
 * deprecated sensors into the registry and clears those sensors.
 */
package io.synora.amp.networking.impl.securitygroup;

import com.google.common.collect.Multiset;
import com.google.common.reflect.TypeToken;

import io.synora.amp.networking.EntitySecurityHandler;
import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.HaStatePoller;
import io.synora.amp.networking.NetworkSecurityCustomizer;
import io.synora.amp.networking.resource.ResourceRegistry;

import java.net.URI;
import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.SecurityGroupBuilder;
import org.jclouds.domain.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityGroupHandler implements EntitySecurityHandler {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkSecurityCustomizer.class);

    /**
     * Registry key under which the initializer stores the name of the management ingress group
     * that the management network handler returns.
     */
    static final String MANAGEMENT_INGRESS_GROUP_NAME_RESOURCE = "managementIngressGroupName";
    /**
     * Registry key for the region location; updateSensorsToResourceRegistry checks it to decide
     * whether the deprecated domain location sensor still needs moving.
     */
    static final String REGION_RESOURCE = "region";

    public static final ConfigKey<Duration> NETWORK_DELETE_TIMEOUT = ConfigKeys.newConfigKey(
            Duration.class, "delete.timeout",
            "Maximum allowable time to try to retry deleting networks upon host stop",
            Duration.ONE_MINUTE);

    /**
     * The four deprecated sensors are read only by updateSensorsToResourceRegistry, which clears
     * each one once it has been handled.
     */
    @Deprecated
    public static final AttributeSensor<Multiset<String>> APPLICATION_NETWORKS = Sensors.newSensor(
            new TypeToken<Multiset<String>>() {}, "network.security.application",
            "network security groups in the application, each one mapped to a reference count of entities in that network");

    @Deprecated
    public static final AttributeSensor<Set<String>> ENTITY_NETWORKS = Sensors.newSensor(
            new TypeToken<Set<String>>() {}, "network.security", "networks this entity belongs to");

    @Deprecated
    public static final AttributeSensor<Set<String>> INGRESS_NETWORKS = Sensors.newSensor(
            new TypeToken<Set<String>>() {}, "network.security.ingress",
            "networks this entity has granted some ingress to");

    @Deprecated
    public static final AttributeSensor<Location> DOMAIN_LOCATION = Sensors.newSensor(Location.class,
            "domain.location", "The jclouds domain location where security is applied");

    private ManagementNetworkHandler managementNetworkHandler;

    public SecurityGroupHandler(ManagementContext mgmt) {
        // Built once per handler, so every obtain, release and rollback works against the same
        // management network state.
        managementNetworkHandler = new ManagementNetworkHandler(mgmt);
    }

    @Override
    public void obtain(EntitySecurityInput input) {
        LOG.debug("Initializing amp-networking NetworkSecurityCustomizer for entity {}.", input.getEntity());
        // A new initializer per call keeps its collected group names and editor from leaking into
        // another entity's obtain.
        new SecurityGroupInitializer(input, managementNetworkHandler).apply();
    }

    @Override
    public void release(JcloudsMachineLocation machine, Entity entity) {
        LOG.debug("Tearing down amp-networking NetworkSecurityCustomizer for entity {}.", entity);
        // Cleanup receives the machine's parent location rather than the machine, the same kind of
        // location that postReleaseOnObtainError passes directly.
        new SecurityGroupCleanup(machine.getParent(), entity, managementNetworkHandler).apply();
    }

    @Override
    public void postObtain(JcloudsMachineLocation machine, Entity entity) {

    }

    @Override
    public void postReleaseOnObtainError(JcloudsLocation location, Entity entity) {
        LOG.debug("Rolling back changes made by {} due to previous failure for entity {}.",
                SecurityGroupInitializer.class.getSimpleName(), entity);
        // Runs the same cleanup as release, undoing whatever the interrupted obtain had already
        // acquired for the entity.
        new SecurityGroupCleanup(location, entity, managementNetworkHandler).apply();
    }

    @Override
    public HaStatePoller.StateChangeCallback getHaStateChangeListener() {
        return managementNetworkHandler;
    }

    @Override
    public void registerLocation(JcloudsMachineLocation location, Entity entity) {
        LOG.debug("Rebinding amp-networking NetworkSecurityCustomizer for entity {}.", entity);
        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(entity);
        // Must run before the sensor migration below. Migration acquires names that are new to the
        // entity map and counts them in the global registry. If rebind ran afterwards, it would
        // count those names a second time.
        resourceRegistry.rebind();
        managementNetworkHandler.registerEntityMachineLocation(location.getParent(), entity);
        updateSensorsToResourceRegistry(entity, resourceRegistry);
    }

    public void updateSensorsToResourceRegistry(Entity entity, ResourceRegistry resourceRegistry) {
        // Transformation steps, moving legacy sensors to new resource map/tag name.
        transformDeprecatedSensors(entity, resourceRegistry, SecurityGroupHandler.ENTITY_NETWORKS);
        transformDeprecatedSensors(entity, resourceRegistry, SecurityGroupHandler.INGRESS_NETWORKS);
        // Application network counts are dropped, not moved.
        entity.sensors().set(SecurityGroupHandler.APPLICATION_NETWORKS, null);
        // A region already in the registry is kept. The sensor is cleared only when it held a
        // value that was moved.
        if (resourceRegistry.getForEntity(REGION_RESOURCE) == null) {
            Location region = entity.sensors().get(SecurityGroupHandler.DOMAIN_LOCATION);
            if (region != null) {
                resourceRegistry.acquire(REGION_RESOURCE, region);
                entity.sensors().set(SecurityGroupHandler.DOMAIN_LOCATION, null);
            }
        }
    }

    /**
     * Each stored name becomes a SecurityGroup whose id, name and URI are that name, so that the
     * cleanup can delete it by name. It is registered without its leading "jclouds" and the next
     * character, so "jclouds-web" becomes "web".
     * URI.create throws IllegalArgumentException for a name that is not a valid URI.
     */
    public void transformDeprecatedSensors(Entity entity, ResourceRegistry resourceRegistry,
                                           AttributeSensor<Set<String>> networkSensor) {
        Set<String> entityNetworks = entity.sensors().get(networkSensor);
        // With no value in the sensor, nothing is moved and the sensor is left untouched.
        if (entityNetworks != null) {
            for (String jcloudsName : entityNetworks) {
                SecurityGroup sg = new SecurityGroupBuilder()
                        .ids(jcloudsName)
                        .name(jcloudsName)
                        .uri(URI.create(jcloudsName))
                        .build();
                String name = jcloudsName.replaceAll("^jclouds.", "");
                // Acquiring a name the entity already holds only returns the current count, so
                // running this twice does not count a group twice.
                resourceRegistry.acquire(name, sg);
            }
            // Cleared after all names are acquired, so a later call finds null and does nothing.
            entity.sensors().set(networkSensor, null);
        }
    }
}
