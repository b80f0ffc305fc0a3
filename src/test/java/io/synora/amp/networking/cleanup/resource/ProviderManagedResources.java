/*
 * Holds one shared checker per cloud. Amazon and OpenStack reuse the security-group check and
 * differ only in the delimiter after "jclouds".
 */
package io.synora.amp.networking.cleanup.resource;

public class ProviderManagedResources {
    public static final ManagedResources AZURE_ARM = new AzureArmManagedResources();
    public static final ManagedResources AMAZON = new SecurityGroupManagedResources("#");
    public static final ManagedResources GCE = new GceManagedResources();
    public static final ManagedResources OPENSTACK = new SecurityGroupManagedResources("-");
}
