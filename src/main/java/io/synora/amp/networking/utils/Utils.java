package io.synora.amp.networking.utils;

import com.google.common.base.Supplier;

import io.synora.amp.networking.NetworkSecurityCustomizer;

import java.util.List;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.location.MachineLocation;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.entity.Attributes;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.core.entity.lifecycle.Lifecycle;
import org.apache.brooklyn.core.location.Locations;
import org.apache.brooklyn.core.location.geo.LocalhostExternalIpLoader;
import org.apache.brooklyn.core.objs.BrooklynObjectInternal;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.guava.Maybe;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;

public class Utils {

    /**
     * This server's external address, as a /32. Not final, so that a test can put a fixed
     * address in its place.
     */
    public static Supplier<Cidr> LOCALHOST_ADDRESS_SUPPLIER = new Supplier<Cidr>() {
        @Override
        public Cidr get() {
            return new Cidr(LocalhostExternalIpLoader.getLocalhostIpWaiting() + "/32");
        }
    };

    /**
     * The name of a network shared by the application's entities, e.g. "web-<app id>".
     */
    public static String getAppNetworkName(String name, Entity entity) {
        return name + "-" + entity.getApplicationId();
    }

    /**
     * The name of a network of this entity alone, e.g. "ingress-networks-<entity id>-<app id>".
     */
    public static String getEntityNetworkName(String name, Entity entity) {
        return getAppNetworkName(name + "-" + entity.getId(), entity);
    }

    public static <T> T getConfig(Entity entity, JcloudsLocation location, ConfigKey<T> key) {
        return getConfig(entity, location, key, key.getDefaultValue());
    }

    /**
     * The entity's value wins over the location's; the default is used when neither sets the key.
     */
    public static <T> T getConfig(Entity entity, JcloudsLocation location, ConfigKey<T> key, T defaultValue) {
        if (((BrooklynObjectInternal) entity).config().getRaw(key).isPresent()) {
            return entity.config().get(key);
        }
        if (location != null && ((BrooklynObjectInternal) location).config().getRaw(key).isPresent()) {
            return location.config().get(key);
        }
        return defaultValue;
    }

    /**
     * The managed entities that carry a {@link NetworkSecurityCustomizer}.
     */
    public static List<Entity> getCustomizedEntities(ManagementContext mgmt) {
        List<Entity> result = MutableList.of();
        for (Entity entity : mgmt.getEntityManager().getEntities()) {
            if (NetworkSecurityCustomizer.findCustomizer(entity) != null) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * The application's entities that carry a {@link NetworkSecurityCustomizer} and are running.
     */
    public static List<Entity> getRunningCustomizedEntities(Application app) {
        List<Entity> result = MutableList.of();
        for (Entity entity : Entities.descendantsAndSelf(app)) {
            if (NetworkSecurityCustomizer.findCustomizer(entity) != null
                    && entity.sensors().get(Attributes.SERVICE_STATE_ACTUAL) == Lifecycle.RUNNING) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * The jclouds location of the entity's machine, or null when it has no jclouds machine.
     */
    public static JcloudsLocation getEntityLocation(Entity entity) {
        Maybe<MachineLocation> machine = Locations.findUniqueMachineLocation(entity.getLocations());
        if (machine.isPresent() && machine.get() instanceof JcloudsMachineLocation) {
            return ((JcloudsMachineLocation) machine.get()).getParent();
        }
        return null;
    }

    /**
     * The location's jclouds region, under its provider; null when the location names no region.
     */
    public static Location getRegion(JcloudsLocation location) {
        String region = location.getRegion();
        if (region == null) {
            return null;
        }
        String provider = location.getProvider();
        return new LocationBuilder()
                .scope(LocationScope.REGION)
                .id(region)
                .description(region)
                .parent(new LocationBuilder()
                        .scope(LocationScope.PROVIDER)
                        .id(provider)
                        .description(provider)
                        .build())
                .build();
    }
}
