/*
 * Keeps Azure ARM resource groups, virtual networks, subnets and network security groups in maps
 * keyed by path. It serves them through interface proxies that StubCloudComputeServiceRegistry
 * returns as the azurecompute-arm API.
 */
package io.synora.amp.networking.stubs;

import static io.synora.amp.networking.stubs.StubCloudComputeServiceRegistry.proxy;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityGroup;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityGroupProperties;
import org.jclouds.azurecompute.arm.domain.NetworkSecurityRule;
import org.jclouds.azurecompute.arm.domain.ResourceGroup;
import org.jclouds.azurecompute.arm.domain.Subnet;
import org.jclouds.azurecompute.arm.domain.VirtualNetwork;
import org.jclouds.azurecompute.arm.features.NetworkSecurityGroupApi;
import org.jclouds.azurecompute.arm.features.ResourceGroupApi;
import org.jclouds.azurecompute.arm.features.SubnetApi;
import org.jclouds.azurecompute.arm.features.VirtualNetworkApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the Azure ARM network API (not part of the plug-in; test and start classpath only).
 * <p>
 * In memory: resource groups, and in each of them virtual networks with their subnets, and network
 * security groups. What it makes is at once in provisioning state "Succeeded". As Azure does, it
 * refuses (IllegalArgumentException) a resource in a missing container, and a subnet outside its
 * virtual network's address space or overlapping another subnet of it; deleting a container deletes
 * what it holds. Each change is logged at INFO.
 */
class StubAzureCloud {

    private static final Logger LOG = LoggerFactory.getLogger(StubAzureCloud.class);
    private static final String SUCCEEDED = "Succeeded";

    /** Keyed by path: resource group, "group/network", "group/network/subnet", "group/securityGroup". */
    private final Map<String, ResourceGroup> resourceGroups = new ConcurrentHashMap<>();
    private final Map<String, VirtualNetwork> virtualNetworks = new ConcurrentHashMap<>();
    private final Map<String, Subnet> subnets = new ConcurrentHashMap<>();
    private final Map<String, NetworkSecurityGroup> securityGroups = new ConcurrentHashMap<>();

    /**
     * Only these four feature getters are answered; any other AzureComputeApi method throws
     * UnsupportedOperationException, whereas jclouds' AzureComputeApi offers many more feature
     * APIs.
     */
    AzureComputeApi api() {
        return proxy(AzureComputeApi.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getResourceGroupApi": return resourceGroupApi();
                case "getVirtualNetworkApi": return virtualNetworkApi((String) args[0]);
                case "getSubnetApi": return subnetApi((String) args[0], (String) args[1]);
                case "getNetworkSecurityGroupApi": return securityGroupApi((String) args[0]);
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private ResourceGroupApi resourceGroupApi() {
        return proxy(ResourceGroupApi.class, (proxy, method, args) -> {
            String name = (String) args[0];
            synchronized (this) {
                switch (method.getName()) {
                    case "get":
                        return resourceGroups.get(name);
                    case "create":
                        @SuppressWarnings("unchecked")
                        ResourceGroup group = ResourceGroup.create(id(name), name, (String) args[1],
                                (Map<String, String>) args[2], ResourceGroup.ResourceGroupProperties.create(SUCCEEDED));
                        resourceGroups.put(name, group);
                        LOG.info("Stand-in azurecompute-arm: created resource group {} in {}", name, args[1]);
                        return group;
                    case "delete":
                        if (resourceGroups.remove(name) == null) return null;
                        removeUnder(name + "/");
                        LOG.info("Stand-in azurecompute-arm: deleted resource group {} and all it held", name);
                        return URI.create(id(name));
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    private VirtualNetworkApi virtualNetworkApi(String group) {
        return proxy(VirtualNetworkApi.class, (proxy, method, args) -> {
            String name = (String) args[0];
            String path = group + "/" + name;
            synchronized (this) {
                switch (method.getName()) {
                    case "get":
                        return virtualNetworks.get(path);
                    case "createOrUpdate":
                        require(resourceGroups.containsKey(group), "resource group " + group);
                        VirtualNetwork.VirtualNetworkProperties properties = (VirtualNetwork.VirtualNetworkProperties) args[3];
                        @SuppressWarnings("unchecked")
                        VirtualNetwork network = VirtualNetwork.create(name, id(path), "1", (String) args[1],
                                properties.toBuilder().provisioningState(SUCCEEDED).build(), (Map<String, String>) args[2]);
                        virtualNetworks.put(path, network);
                        LOG.info("Stand-in azurecompute-arm: created virtual network {} with address space {}", path,
                                properties.addressSpace().addressPrefixes());
                        return network;
                    case "delete":
                        if (virtualNetworks.remove(path) == null) return false;
                        removeUnder(path + "/");
                        LOG.info("Stand-in azurecompute-arm: deleted virtual network {}", path);
                        return true;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    private SubnetApi subnetApi(String group, String network) {
        return proxy(SubnetApi.class, (proxy, method, args) -> {
            String name = (String) args[0];
            String path = group + "/" + network + "/" + name;
            synchronized (this) {
                switch (method.getName()) {
                    case "get":
                        return subnets.get(path);
                    case "createOrUpdate":
                        VirtualNetwork vnet = virtualNetworks.get(group + "/" + network);
                        require(vnet != null, "virtual network " + group + "/" + network);
                        Subnet.SubnetProperties properties = (Subnet.SubnetProperties) args[1];
                        Cidr prefix = new Cidr(properties.addressPrefix());
                        // Only the first prefix of the network's address space is checked, whereas
                        // Azure accepts a subnet inside any of the network's prefixes.
                        if (!new Cidr(vnet.properties().addressSpace().addressPrefixes().get(0)).contains(prefix)) {
                            throw new IllegalArgumentException("Subnet " + name + " prefix " + prefix + " is outside the address space of " + network);
                        }
                        for (Map.Entry<String, Subnet> other : subnets.entrySet()) {
                            Cidr otherPrefix = new Cidr(other.getValue().properties().addressPrefix());
                            if (other.getKey().startsWith(group + "/" + network + "/") && !other.getKey().equals(path)
                                    && (otherPrefix.contains(prefix) || prefix.contains(otherPrefix))) {
                                LOG.info("Stand-in azurecompute-arm: refused subnet {} with prefix {}, it overlaps {}", path, prefix, other.getKey());
                                throw new IllegalArgumentException("Subnet " + name + " prefix " + prefix + " overlaps " + other.getValue().name());
                            }
                        }
                        // The etag is always 1 here, whereas Azure gives a resource a new etag
                        // each time it changes.
                        Subnet subnet = Subnet.builder().name(name).id(id(path)).etag("1")
                                .properties(properties.toBuilder().provisioningState(SUCCEEDED).build()).build();
                        subnets.put(path, subnet);
                        LOG.info("Stand-in azurecompute-arm: created subnet {} with prefix {}", path, prefix);
                        return subnet;
                    case "delete":
                        if (subnets.remove(path) == null) return false;
                        LOG.info("Stand-in azurecompute-arm: deleted subnet {}", path);
                        return true;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    private NetworkSecurityGroupApi securityGroupApi(String group) {
        return proxy(NetworkSecurityGroupApi.class, (proxy, method, args) -> {
            String name = (String) args[0];
            String path = group + "/" + name;
            synchronized (this) {
                switch (method.getName()) {
                    case "get":
                        return securityGroups.get(path);
                    case "createOrUpdate":
                        require(resourceGroups.containsKey(group), "resource group " + group);
                        NetworkSecurityGroupProperties properties = (NetworkSecurityGroupProperties) args[3];
                        @SuppressWarnings("unchecked")
                        NetworkSecurityGroup securityGroup = NetworkSecurityGroup.create(id(path), name, (String) args[1],
                                (Map<String, String>) args[2], properties.toBuilder().provisioningState(SUCCEEDED).build(), "1");
                        securityGroups.put(path, securityGroup);
                        List<String> rules = MutableList.of();
                        for (NetworkSecurityRule rule : properties.securityRules()) {
                            rules.add(rule.name() + " " + rule.properties().access() + " " + rule.properties().protocol()
                                    + " from " + rule.properties().sourceAddressPrefix());
                        }
                        LOG.info("Stand-in azurecompute-arm: network security group {} now has rules {}", path, rules);
                        return securityGroup;
                    case "delete":
                        if (securityGroups.remove(path) == null) return null;
                        LOG.info("Stand-in azurecompute-arm: deleted network security group {}", path);
                        return URI.create(id(path));
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    private void removeUnder(String prefix) {
        virtualNetworks.keySet().removeIf(key -> key.startsWith(prefix));
        subnets.keySet().removeIf(key -> key.startsWith(prefix));
        securityGroups.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static void require(boolean exists, String what) {
        if (!exists) throw new IllegalArgumentException("Not found: " + what);
    }

    private static String id(String path) {
        return "/subscriptions/stub/resourceGroups/" + path;
    }
}
