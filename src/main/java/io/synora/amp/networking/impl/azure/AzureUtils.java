/*
 * Builds the Azure resource names used for an entity. Network and resource group names come from
 * config when it is set, and otherwise default to a prefix plus the application id. Security group
 * names are unique per entity.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.base.MoreObjects;

import io.synora.amp.networking.EntitySecurityInput;
import io.synora.amp.networking.utils.Utils;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;

class AzureUtils {
    private static final ConfigKey<String> VIRTUAL_NETWORK_NAME = AzureHandler.VIRTUAL_NETWORK_NAME;
    private static final ConfigKey<String> RESOURCE_GROUP_NAME = AzureHandler.RESOURCE_GROUP_NAME;

    static String getVirtualNetworkName(EntitySecurityInput input) {
        return getVirtualNetworkName(input.getEntity(), input.getLocation());
    }

    static String getVirtualNetworkName(Entity entity, JcloudsLocation location) {
        // Example: with no config and application id "a1", the name is "network-security-vnet-a1";
        // the resource group would be "network-security-group-a1".
        return Utils.getConfig(entity, location, VIRTUAL_NETWORK_NAME,
                "network-security-vnet-" + entity.getApplicationId());
    }

    static String getResourceGroupName(Entity entity, JcloudsLocation location) {
        return Utils.getConfig(entity, location, RESOURCE_GROUP_NAME,
                "network-security-group-" + entity.getApplicationId());
    }

    static String getSecurityGroupName(EntitySecurityInput input) {
        // Example: application id "a1" and entity id "e9" give "network-security-ingress-a1-e9".
        return "network-security-ingress-" + input.getApplicationId() + "-" + input.getEntity().getId();
    }

    static String getManagementNetworkName(EntitySecurityInput input) {
        // A null management network name falls back to "management".
        return MoreObjects.firstNonNull(input.getManagementNetwork(), "management");
    }

    static <T> T getConfig(EntitySecurityInput input, ConfigKey<T> key) {
        return Utils.getConfig(input.getEntity(), input.getLocation(), key);
    }

}
