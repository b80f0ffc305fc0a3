/*
 * Returns one shared EntitySecurityHandler per management context, picking its type from the
 * location's cloud provider. Azure and GCE providers get their own handlers. Any other provider
 * whose compute service offers a security group extension gets the generic security-group handler,
 * and otherwise there is no handler. Each handler is kept in the management context's scratchpad.
 * It is subscribed to the HaStatePoller only when it is first created, so its HA listener is
 * registered once per context.
 */
package io.synora.amp.networking;

import com.google.common.base.Optional;

import io.synora.amp.networking.impl.azure.AzureHandler;
import io.synora.amp.networking.impl.gce.GceHandler;
import io.synora.amp.networking.impl.securitygroup.SecurityGroupHandler;

import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.Scratchpad;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsLocationConfig;
import org.jclouds.compute.extensions.SecurityGroupExtension;

public class EntitySecurityHandlerFactory {

    /**
     * Provider ids are matched exactly with equals. A null or unknown provider falls through to
     * the security-group-extension check.
     */
    private static final String AZURE_PROVIDER_ID = "azurecompute-arm";
    private static final String GCE_PROVIDER_ID = "google-compute-engine";

    /**
     * Scratchpad keys are named after each handler class, so each handler type has one slot per
     * management context.
     */
    private static ConfigKey<EntitySecurityHandler> AZURE_INSTANCE = ConfigKeys.newConfigKey(
            EntitySecurityHandler.class, AzureHandler.class.getName());

    private static ConfigKey<EntitySecurityHandler> GCE_INSTANCE = ConfigKeys.newConfigKey(
            EntitySecurityHandler.class, GceHandler.class.getName());

    private static ConfigKey<EntitySecurityHandler> SG_INSTANCE = ConfigKeys.newConfigKey(
            EntitySecurityHandler.class, SecurityGroupHandler.class.getName());

    /**
     * Callers must handle null, which is returned when the provider is neither Azure nor GCE and
     * jclouds exposes no security group extension.
     */
    public static EntitySecurityHandler getInstance(JcloudsLocation location) {
        String provider = location.config().get(JcloudsLocationConfig.CLOUD_PROVIDER);
        if (AZURE_PROVIDER_ID.equals(provider)) {
            return getOrCreateAzureHandler(location.getManagementContext());
        } else if (GCE_PROVIDER_ID.equals(provider)) {
            return getOrCreateGceHandler(location.getManagementContext());
        }
        Optional<SecurityGroupExtension> sge = location.getComputeService().getSecurityGroupExtension();
        if (sge.isPresent()) {
            return getOrCreateSecurityGroupHandler(location);
        }
        return null;
    }

    /**
     * Static synchronized locks the factory class, so two threads can't both see an empty slot and
     * create, store and subscribe two handlers.
     */
    private static synchronized EntitySecurityHandler getOrCreateGceHandler(ManagementContext mgmt) {
        Scratchpad props = mgmt.getScratchpad();
        EntitySecurityHandler instance = props.get(GCE_INSTANCE);
        if (instance == null) {
            instance = new GceHandler(mgmt);
            props.put(GCE_INSTANCE, instance);
            HaStatePoller.getInstance(mgmt).subscribe(instance.getHaStateChangeListener());
        }
        return instance;
    }

    private static synchronized EntitySecurityHandler getOrCreateAzureHandler(ManagementContext mgmt) {
        Scratchpad props = mgmt.getScratchpad();
        EntitySecurityHandler instance = props.get(AZURE_INSTANCE);
        if (instance == null) {
            instance = new AzureHandler(mgmt);
            props.put(AZURE_INSTANCE, instance);
            HaStatePoller.getInstance(mgmt).subscribe(instance.getHaStateChangeListener());
        }
        return instance;
    }

    /**
     * Only the location's management context is used here, exactly as in the other two creators.
     */
    private static synchronized EntitySecurityHandler getOrCreateSecurityGroupHandler(JcloudsLocation location) {
        ManagementContext mgmt = location.getManagementContext();
        Scratchpad props = mgmt.getScratchpad();
        EntitySecurityHandler instance = props.get(SG_INSTANCE);
        if (instance == null) {
            instance = new SecurityGroupHandler(mgmt);
            props.put(SG_INSTANCE, instance);
            HaStatePoller.getInstance(mgmt).subscribe(instance.getHaStateChangeListener());
        }
        return instance;
    }
}
