/*
 * Gives a provisioned machine membership of the declared network groups, and opens only the
 * declared ingress ports, through a handler chosen for each jclouds location. Before provisioning,
 * customize(template) gathers the context entity, the management group name, the networks and the
 * exposed ports into an EntitySecurityInput. It passes that input to the handler's obtain,
 * publishes it to the visualizer and then clears the template's inbound ports. Later hooks call
 * the same handler: postObtain once the machine exists, a release on obtain errors, and release in
 * postRelease. Each hook finds its entity from the current task, so all of them must run inside a
 * task tied to an entity.
 */
package io.synora.amp.networking;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.reflect.TypeToken;

import io.synora.amp.networking.entity.NetworkSecurityVisualizerDelegate;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntityInitializer;
import org.apache.brooklyn.api.entity.EntityLocal;
import org.apache.brooklyn.api.location.PortRange;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.api.sensor.EnricherSpec;
import org.apache.brooklyn.api.sensor.Sensor;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.entity.BrooklynConfigKeys;
import org.apache.brooklyn.core.mgmt.BrooklynTaskTags;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.location.jclouds.BasicJcloudsLocationCustomizer;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsLocationConfig;
import org.apache.brooklyn.location.jclouds.JcloudsLocationCustomizer;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.apache.brooklyn.util.core.flags.TypeCoercions;
import org.apache.brooklyn.util.core.task.Tasks;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.text.Strings;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.Template;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies network security (security groups/subnets) to provisioned machines, based on the
 * networks declared with the NETWORKS and NETWORKS_INGRESS config keys.
 */
public class NetworkSecurityCustomizer extends BasicJcloudsLocationCustomizer implements EntityInitializer {
    
    private final static Logger LOG = LoggerFactory.getLogger(NetworkSecurityCustomizer.class);

    /**
     * DISABLED makes the template customize return at once; when the location has no handler,
     * MANDATORY throws and OPTIONAL only logs a warning.
     */
    public static enum Enforcement { DISABLED, OPTIONAL, MANDATORY }
    
    /**
     * The name 'public' is special: it turns the template's inbound ports into exposed services
     * rather than naming a group to join.
     */
    public static final ConfigKey<Collection<String>> NETWORKS = ConfigKeys.newConfigKey(new TypeToken<Collection<String>>() {},
            "networks", "A list of network groups to attach the entity to");
    /**
     * Each map needs a non-blank "network" and a non-null "exposing", which is one port reference
     * or a collection of them.
     */
    public static final ConfigKey<Collection<? extends Map<String,?>>> NETWORKS_INGRESS = ConfigKeys.newConfigKey(new TypeToken<Collection<? extends Map<String,?>>>() {},
            "networks-ingress", "A list of network groups to define the access permitted to this entity");

    /**
     * Built from the lowercased enum names, so the text reads 'disabled', 'optional' and
     * 'mandatory'.
     */
    public static final String ENFORCEMENT_DESCRIPTIONS = "'" + Enforcement.DISABLED.toString().toLowerCase() + "' (disable entirely, for clouds where not supported), "
            + "'" + Enforcement.OPTIONAL.toString().toLowerCase() + "' (apply security on supported clouds, silently do nothing otherwise), "
            + "'" + Enforcement.MANDATORY.toString().toLowerCase() + "' (always apply security, fail if cloud does not support it)";
    /**
     * Defaults to MANDATORY, so a location with no handler fails unless this is relaxed.
     */
    public static final ConfigKey<Enforcement> ENFORCEMENT = ConfigKeys.newConfigKey(Enforcement.class,
            "enforcement", "Enforcement policy for the customizer, one of "+ENFORCEMENT_DESCRIPTIONS, Enforcement.MANDATORY);

    /**
     * Read from the entity's config first and then from the location's; stays null if neither sets
     * it.
     */
    public static final ConfigKey<String> MANAGEMENT_GROUP_NAME = ConfigKeys.newStringConfigKey("network.security.managementGroupName",
            "The name of the security group/subnet that's applied on HA members. " +
                    "Default is 'management-<planeId>' for security groups and 'management' for Azure subnets.");
    
    /**
     * Both deprecated fields are set to null at the start of each template customize, so they drop
     * out of persisted state; the ENFORCEMENT config replaces them.
     */
    @Deprecated
    private Enforcement enforcement;
    @Deprecated
    private Boolean restrictManagement;
    
    public NetworkSecurityCustomizer(ConfigBag config) {
        super(config);
    }

    @Override
    public void apply(EntityLocal entity) {
        super.apply(entity);

        // The enricher registers the entity's existing jclouds machine with the handler as soon as
        // it is attached, including after a rebind.
        entity.enrichers().add(EnricherSpec.create(NetworkSecurityEnricher.class));
    }

    private Enforcement getEnforcementPolicy() {
        return config().get(ENFORCEMENT);
    }
    
    public void setEnforcement(Enforcement enforcement) {
        config().set(ENFORCEMENT, enforcement);
    }

    @Override
    public void customize(JcloudsLocation location, ComputeService computeService, Template template) {
        removeDeprecatedFieldsFromPersistence();
        // Returns before any handler call, visualizer update or template change.
        if (getEnforcementPolicy() == Enforcement.DISABLED) {
            return;
        }
        // The finally block clears the blocking details even when obtain or the enforcement check
        // throws.
        Tasks.setBlockingDetails("Initializing network accessibility");
        try {
            EntitySecurityInput input = collectEntitySecurityInput(location, template);
            EntitySecurityHandler entitySecurityHandler = getSecurityHandler(location);
            if( entitySecurityHandler != null) {
                entitySecurityHandler.obtain(input);
                updateNetworkSecurityVisualizer(input);
                // Must come after collectEntitySecurityInput, which reads these inbound ports for
                // the 'public' network; emptying them keeps the template from also asking the
                // provider to open the ports.
                input.getTemplate().getOptions().inboundPorts(new int[0]);
            } else {
                // The return value is ignored; this call either throws for MANDATORY or logs a
                // warning.
                checkEnforcementPolicyAllowsUnsupportedLocation(location);
            }
        } finally {
            Tasks.resetBlockingDetails();
        }
    }

    private void removeDeprecatedFieldsFromPersistence() {
        enforcement = null;
        restrictManagement = null;
    }

    /**
     * Every entity joins the "management" group whatever managementNetwork is set to, then each
     * network collected as a subnet; 'public' shows up only as a key of the access map.
     */
    public void updateNetworkSecurityVisualizer(EntitySecurityInput input) {
        Entity entity = input.getEntity();
        NetworkSecurityVisualizerDelegate viz = NetworkSecurityVisualizerDelegate.getInstance(entity);
        viz.addEntityToGroup("management", entity);
        for (String network : input.getNetworks()) {
            viz.addEntityToGroup(network, entity);
        }
        Multimap<String, IpPermission> services = input.getExposedServices();
        for (String network : services.keySet()) {
            viz.publishGroupAccess(network, entity, services.get(network));
        }
    }

    @Override
    public void customize(JcloudsLocation location, ComputeService computeService, JcloudsMachineLocation machine) {
        // Unlike the template customize, this skips the enforcement check, so a missing handler is
        // passed over silently.
        EntitySecurityHandler entitySecurityHandler = getSecurityHandler(location);
        if( entitySecurityHandler != null) {
            entitySecurityHandler.postObtain(machine, getContextEntity());
        }
    }

    /**
     * Releases the security resources when obtaining failed before a machine was created.
     */
    @Override
    public void preReleaseOnObtainError(JcloudsLocation jcloudsLocation, JcloudsMachineLocation machineLocation, Exception cause) {
        // Acts only when no machine was created, while postReleaseOnObtainError acts only when one
        // was, so a failed obtain triggers one release.
        if (machineLocation == null) {
            releaseOnError(jcloudsLocation);
        }
    }

    /**
     * Releases the security resources when obtaining failed after a machine was created.
     */
    @Override
    public void postReleaseOnObtainError(JcloudsLocation jcloudsLocation, @Nullable JcloudsMachineLocation machineLocation, Exception cause) {
        // Acts only for a created machine, the mirror image of preReleaseOnObtainError.
        if (machineLocation != null) {
            releaseOnError(jcloudsLocation);
        }
    }

    public void releaseOnError(JcloudsLocation jcloudsLocation) {
        EntitySecurityHandler entitySecurityHandler = getSecurityHandler(jcloudsLocation);
        if (entitySecurityHandler != null) {
            entitySecurityHandler.postReleaseOnObtainError(jcloudsLocation, getContextEntity());
        }
    }

    private EntitySecurityInput collectEntitySecurityInput(JcloudsLocation location, Template template) {
        Entity entity = getContextEntity();
        // Throws when the current task carries no target or context entity.
        Asserts.assertNotNull(entity, "No context entity found, cannot proceed");

        EntitySecurityInput securityInput = new EntitySecurityInput();
        securityInput.setLocation(location);
        securityInput.setEntity(entity);
        securityInput.setTemplate(template);
        securityInput.setRegion(template.getLocation());
        securityInput.setApplicationId(entity.getApplicationId());

        // management network
        String managementNetworkName = entity.config().get(MANAGEMENT_GROUP_NAME);
        // The entity's setting wins; if the location lacks one too, null is passed to the handler.
        if (managementNetworkName == null) {
            managementNetworkName = location.config().get(MANAGEMENT_GROUP_NAME);
        }

        securityInput.setManagementNetwork(managementNetworkName);

        // other networks &c
        Multimap<String, IpPermission> exportedServices = HashMultimap.create();
        // A set, so a network listed twice gives a single membership.
        Set<String> subnets = MutableSet.of();
        Collection<String> networks = config().get(NETWORKS);
        if (networks != null) {
            for (String network : networks) {
                // Template inbound ports [22, 8080] give two permissions for group 'public', 22 to
                // 22 and 8080 to 8080, with protocol ALL; 'public' itself is not added to subnets.
                if ("public".equals(network)) {
                    LOG.warn("Using the 'public' network to open entities to internet traffic is deprecated since AMP 4.7." +
                            " Use 'public' network in 'networks-ingress' config with explicit 'exposing' ports.");
                    for (int port : template.getOptions().getInboundPorts()) {
                        IpPermission perm = IpPermission.builder()
                                .groupId(network)
                                .ipProtocol(IpProtocol.ALL)
                                .fromPort(port)
                                .toPort(port)
                                .build();
                        exportedServices.put(network, perm);
                    }
                } else {
                    subnets.add(network);
                }
            }
        }
        securityInput.setNetworks(subnets);

        Collection<? extends Map<String,?>> networkIngress = config().get(NETWORKS_INGRESS);
        // Each ingress map adds its rules to the same multimap, so 'public' rules from both keys
        // end up together.
        if( networkIngress != null && !networkIngress.isEmpty()) {
            for( Map<String,?> ingress : networkIngress) {
                exportedServices.putAll(getExportedServicesForNetwork(entity, ingress));
            }    
        }
        securityInput.setExposedServices(exportedServices);

        return securityInput;
    }

    private boolean checkEnforcementPolicyAllowsUnsupportedLocation(JcloudsLocation location) {
        // Returns only when the policy is not MANDATORY, and then always true.
        if (getEnforcementPolicy() == Enforcement.MANDATORY) {
            throw Exceptions.create("Security customizations are mandatory but not supported on this cloud", 
                ImmutableList.of());
        }
        LOG.warn("Unable to manage security groups, no extension found in {}", location);
        return true;
    }

    /**
     * Turns one ingress map into permissions keyed by its network name. Each port reference is
     * tried in turn as a sensor name, then as a config key name, then as a literal integer. For
     * example, "http.port" with that sensor at 8080 gives one permission from 8080 to 8080, and
     * 443 gives a permission for 443.
     */
    private Multimap<String, IpPermission> getExportedServicesForNetwork(Entity entity, Map<String, ?> ingress) {
        String name = (String) ingress.get("network");
        Object exposing = ingress.get("exposing");
        if( Strings.isBlank(name)) {
            throw new IllegalArgumentException("Network name must not be blank");    
        }
        if( exposing == null) {
            throw new IllegalArgumentException("Exposed ports must not be null");    
        }
        
        Iterable<?> ports;
        // A single String or Integer is wrapped in a list; any other non-Iterable value is coerced
        // to a collection.
        if( exposing instanceof String || exposing instanceof Integer) {
            ports = ImmutableList.of(exposing);
        } else if( exposing instanceof Iterable<?>) {
            ports = (Iterable<?>) exposing;
        } else {
            TypeToken<Collection<Object>> collectionType = new TypeToken<Collection<Object>>() {};
            ports = TypeCoercions.coerce(exposing, collectionType);
        }
        
        Multimap<String, IpPermission> rules = HashMultimap.create();
        if( name != null && ports != null) {
            for( Object port : ports) {
                Integer portValue = getSensorValue(entity, port);
                if( portValue == null) {
                    portValue = getConfigValue(entity, port);
                }
                if( portValue == null) {
                    portValue = getCoercedValue(port);
                }
                
                if( portValue != null) {
                    // The permission's groupId is the network name, the same name used as its key.
                    rules.putAll(ImmutableListMultimap.of(name, IpPermission.builder()
                            .groupId(name)
                            .ipProtocol(IpProtocol.ALL)
                            .fromPort(portValue)
                            .toPort(portValue)
                            .build()));
                } else {
                    // An unresolved port is skipped with a warning and does not fail provisioning.
                    LOG.warn("Entity "+entity+" requests port "+port+" to be exposed to network "+name+" but the sensor is not populated yet. Ignoring.");
                }
            }
        }
        
        return rules;
    }

    private Integer getConfigValue(Entity entity, Object port) {
        String portStr = port.toString();
        // Uses the config key declared on the entity type under that name when there is one;
        // otherwise it reads an ad hoc PortRange key of the same name.
        ConfigKey<?> portConfig = entity.getEntityType().getConfigKey(portStr);
        if( portConfig == null) {
            portConfig = ConfigKeys.newConfigKey(PortRange.class, portStr);
        }
        
        Object portValue = entity.config().get(portConfig);
        PortRange portRange = TypeCoercions.tryCoerce(portValue, PortRange.class).orNull();
        if( portRange != null) {
            // Takes the first port of the range, such as 8000 for 8000-8010.
            return portRange.iterator().next();
        }
        
        return null;
    }

    private Integer getCoercedValue(Object port) {
        // Literal fallback: 22 or "22" gives 22, while a string that is not a number gives null.
        return TypeCoercions.tryCoerce(port, Integer.class).orNull();
    }

    protected Integer getSensorValue(Entity entity, Object port) {
        String portStr = port.toString();
        // A declared sensor is read through an unchecked cast; an undeclared name is read through
        // an ad hoc Integer sensor of that name, so attributes added at runtime are still found.
        Sensor<?> portSensor = entity.getEntityType().getSensor(portStr);
        final AttributeSensor<Integer> attrSensor;
        if( portSensor != null) {
            @SuppressWarnings("unchecked")
            AttributeSensor<Integer> castedSensor = (AttributeSensor<Integer>) portSensor;
            attrSensor = castedSensor;
        } else {
            attrSensor = Sensors.newIntegerSensor(portStr);
        }
        return entity.sensors().get(attrSensor);
    }

    @Override
    public void postRelease(JcloudsMachineLocation machine) {
        Entity entity = getContextEntity();
        // The entity leaves the visualizer before the handler releases anything, and does so even
        // when the location has no handler.
        NetworkSecurityVisualizerDelegate viz = NetworkSecurityVisualizerDelegate.getInstance(entity);
        viz.removeEntity(entity);
        EntitySecurityHandler entitySecurityHandler = getSecurityHandler(machine.getParent());
        if( entitySecurityHandler != null) {
            entitySecurityHandler.release(machine, entity);
        }
    }

    protected static Entity getContextEntity() {
        // Every hook depends on this, so it has to be called on a task carrying the target or
        // context entity.
        return BrooklynTaskTags.getTargetOrContextEntity(Tasks.current());
    }

    @Nullable
    public EntitySecurityHandler getSecurityHandler(final JcloudsLocation location) {
        // A null result means the location is unsupported; every caller checks for it.
        return EntitySecurityHandlerFactory.getInstance(location);
    }

    public void registerLocation(JcloudsMachineLocation location, Entity entity) {
        // The handler is looked up from the machine's parent jclouds location; used by
        // NetworkSecurityEnricher.
        EntitySecurityHandler entitySecurityHandler = getSecurityHandler(location.getParent());
        if (entitySecurityHandler != null) {
            entitySecurityHandler.registerLocation(location, entity);
        }
    }

    @Nullable
    public static NetworkSecurityCustomizer findCustomizer(Entity entity) {
        // Returns the first NetworkSecurityCustomizer in the entity's provisioning customizers, or
        // null when the list is absent or holds none.
        ConfigBag provisioningProperties = ConfigBag.newInstance(entity.config().get(BrooklynConfigKeys.PROVISIONING_PROPERTIES));
        Collection<JcloudsLocationCustomizer> customizers = provisioningProperties.get(JcloudsLocationConfig.JCLOUDS_LOCATION_CUSTOMIZERS);
        if( customizers != null) {
            for( JcloudsLocationCustomizer customizer : customizers) {
                if( customizer instanceof NetworkSecurityCustomizer) {
                    return (NetworkSecurityCustomizer) customizer;
                }
            }
        }
        return null;
    }
}
