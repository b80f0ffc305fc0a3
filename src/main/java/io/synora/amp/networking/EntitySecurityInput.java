/*
 * Mutable parameter holder handed to EntitySecurityHandler.obtain and read by the
 * EntitySecurityInitializer steps. Callers fill it through setters before obtain.
 */
package io.synora.amp.networking;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.jclouds.compute.domain.Template;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;

public class EntitySecurityInput {

    private JcloudsLocation location;
    private Entity entity;
    private Template template;
    private Location region;
    private String applicationId;
    private String managementNetwork;
    /**
     * Starts empty so that a caller that never sets networks gets an initializer loop that joins
     * nothing.
     */
    private Set<String> networks = Sets.newHashSet();
    /**
     * Keyed by source network name, with the permissions to expose to that network as values. As a
     * HashMultimap it holds an identical permission only once per network.
     */
    private Multimap<String, IpPermission> exposedServices = HashMultimap.create();

    public Multimap<String, IpPermission> getExposedServices() {
        return exposedServices;
    }

    public void setExposedServices(Multimap<String, IpPermission> exposedServices) {
        this.exposedServices = exposedServices;
    }

    public String getManagementNetwork() {
        return managementNetwork;
    }

    public void setManagementNetwork(String managementNetwork) {
        this.managementNetwork = managementNetwork;
    }

    public Set<String> getNetworks() {
        return networks;
    }

    /**
     * Stores the caller's set reference as-is, so later changes the caller makes to that set are
     * seen here. Passing null replaces the empty default.
     */
    public void setNetworks(Set<String> networks) {
        this.networks = networks;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Location getRegion() {
        return region;
    }

    public void setRegion(Location region) {
        this.region = region;
    }

    public JcloudsLocation getLocation() {
        return location;
    }

    public void setLocation(JcloudsLocation location) {
        this.location = location;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }
}
