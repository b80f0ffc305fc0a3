package io.synora.amp.networking.stubs;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.brooklyn.location.jclouds.JcloudsLocationConfig;
import org.apache.brooklyn.location.jclouds.JcloudsStubTemplateBuilder;
import org.apache.brooklyn.location.jclouds.StubbedComputeServiceRegistry;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.apache.brooklyn.util.text.Strings;
import org.jclouds.Context;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.HardwareBuilder;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.ImageBuilder;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.compute.stub.extensions.StubSecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.openstack.nova.v2_0.compute.options.NovaTemplateOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the clouds (not part of the plug-in; on the test and start classpath only).
 * <p>
 * Set as a location's {@code jclouds.computeServiceRegistry}. Machines come from Brooklyn's own
 * {@link StubbedComputeServiceRegistry} and templates from {@link JcloudsStubTemplateBuilder}.
 * aws-ec2 and openstack-nova get jclouds' in-memory {@link StubSecurityGroupExtension}; any other
 * provider (e.g. softlayer) has no security group extension. As those clouds do, a group is made
 * once per name and region (asked again, the existing group is returned), and a group is not
 * deleted while a node still in existence is in it or another group's rule names it. A node joins
 * the groups its template names and leaves them when destroyed. Each group and rule made or
 * deleted, and each refused delete, is logged at INFO. The context unwraps the network API
 * of {@link StubAzureCloud} for azurecompute-arm and of {@link StubGceCloud} for
 * google-compute-engine. The groups live in this object, which Brooklyn persists with the location.
 */
public class StubCloudComputeServiceRegistry extends StubbedComputeServiceRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(StubCloudComputeServiceRegistry.class);

    private static final Set<String> SECURITY_GROUP_PROVIDERS = ImmutableSet.of("aws-ec2", "openstack-nova");

    private final ConcurrentMap<String, SecurityGroup> securityGroups;
    private final SetMultimap<String, SecurityGroup> nodeGroups;
    private final AtomicInteger securityGroupIds = new AtomicInteger();
    private final StubAzureCloud azure = new StubAzureCloud();
    private final StubGceCloud gce = new StubGceCloud();

    public StubCloudComputeServiceRegistry() throws Exception {
        this(new ConcurrentHashMap<>(), Multimaps.synchronizedSetMultimap(LinkedHashMultimap.create()));
    }

    private StubCloudComputeServiceRegistry(ConcurrentMap<String, SecurityGroup> securityGroups,
            SetMultimap<String, SecurityGroup> nodeGroups) throws Exception {
        super(new GroupJoiningNodeCreator(securityGroups, nodeGroups), false);
        this.securityGroups = securityGroups;
        this.nodeGroups = nodeGroups;
    }

    /**
     * A new node joins the security groups that its template names.
     */
    private static class GroupJoiningNodeCreator extends BasicNodeCreator {
        private final ConcurrentMap<String, SecurityGroup> securityGroups;
        private final SetMultimap<String, SecurityGroup> nodeGroups;

        GroupJoiningNodeCreator(ConcurrentMap<String, SecurityGroup> securityGroups,
                SetMultimap<String, SecurityGroup> nodeGroups) {
            this.securityGroups = securityGroups;
            this.nodeGroups = nodeGroups;
        }

        @Override
        protected NodeMetadata newNode(String group, Template template) {
            NodeMetadata node = super.newNode(group, template);
            Set<String> names = template.getOptions().getGroups();
            for (SecurityGroup securityGroup : securityGroups.values()) {
                if (names.contains(securityGroup.getName())) {
                    nodeGroups.put(node.getId(), securityGroup);
                }
            }
            LOG.info("Stand-in: node {} joins security groups {}", node.getId(), names);
            return node;
        }

        @Override
        public void destroyNode(String id) {
            super.destroyNode(id);
            nodeGroups.removeAll(id);
            LOG.info("Stand-in: node {} destroyed, it leaves its security groups", id);
        }

        /**
         * Brooklyn releases a machine through this; the nodes destroyed are those that match.
         */
        @Override
        public Set<? extends NodeMetadata> destroyNodesMatching(Predicate<? super NodeMetadata> filter) {
            Set<NodeMetadata> nodes = ImmutableSet.copyOf(Iterables.filter(created, filter));
            for (NodeMetadata node : nodes) {
                destroyNode(node.getId());
            }
            return nodes;
        }
    }

    @Override
    public ComputeService findComputeService(ConfigBag conf, boolean allowReuse) {
        ComputeService machines = super.findComputeService(conf, allowReuse);
        String provider = conf.get(JcloudsLocationConfig.CLOUD_PROVIDER);
        String region = conf.get(JcloudsLocationConfig.CLOUD_REGION_ID);
        return proxy(ComputeService.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "templateBuilder":
                    return new StubTemplateBuilder(provider, region).createTemplateBuilder();
                case "getSecurityGroupExtension":
                    return securityGroupExtension(provider);
                case "getContext":
                    return context(provider);
                default:
                    return invoke(machines, method, args);
            }
        });
    }

    /**
     * Brooklyn reads the provider id from the context; the cloud APIs are unwrapped from it.
     */
    private ComputeServiceContext context(String provider) {
        Context unwrapped = proxy(Context.class, (proxy, method, args) -> {
            if (method.getName().equals("getId")) return provider;
            throw new UnsupportedOperationException(method.getName());
        });
        return proxy(ComputeServiceContext.class, (proxy, method, args) -> {
            if (method.getName().equals("unwrap")) return unwrapped;
            if (method.getName().equals("unwrapApi") && args[0] == AzureComputeApi.class && "azurecompute-arm".equals(provider)) {
                return azure.api();
            }
            if (method.getName().equals("unwrapApi") && args[0] == GoogleComputeEngineApi.class && "google-compute-engine".equals(provider)) {
                return gce.api();
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    private Optional<SecurityGroupExtension> securityGroupExtension(String provider) {
        if (!SECURITY_GROUP_PROVIDERS.contains(provider)) {
            return Optional.absent();
        }
        SecurityGroupExtension groups = new StubSecurityGroupExtension(securityGroups, Suppliers.ofInstance(null),
                securityGroupIds::incrementAndGet, nodeGroups);
        return Optional.of(proxy(SecurityGroupExtension.class, (proxy, method, args) -> {
            // A rule is added to, or removed from, the group as the cloud holds it, not as the
            // caller last saw it (jclouds' stub rebuilds the group from the caller's copy).
            int last = args == null ? -1 : args.length - 1;
            // One call at a time, as the cloud applies them.
            synchronized (securityGroups) {
                if (last >= 0 && args[last] instanceof SecurityGroup) {
                    args[last] = securityGroups.getOrDefault(((SecurityGroup) args[last]).getId(), (SecurityGroup) args[last]);
                }
                if (method.getName().equals("createSecurityGroup")) {
                    for (SecurityGroup group : groups.listSecurityGroupsInLocation((Location) args[1])) {
                        if (group.getName().equals(args[0])) {
                            LOG.info("Stand-in {}: createSecurityGroup({}) -> {}, which exists", provider, args[0], describe(group));
                            return group;
                        }
                    }
                }
                if (method.getName().equals("removeSecurityGroup")) {
                    String dependent = dependentOf((String) args[0]);
                    if (dependent != null) {
                        LOG.info("Stand-in {}: removeSecurityGroup({}) refused, {} depends on it", provider, args[0], dependent);
                        throw new IllegalStateException(provider.equals("openstack-nova")
                                ? "Security Group " + args[0] + " in use"
                                : "DependencyViolation: resource " + args[0] + " has a dependent object");
                    }
                }
                Object result = invoke(groups, method, args);
                if (method.getName().matches("(create|remove|add).*")) {
                    LOG.info("Stand-in {}: {}({}) -> {}", provider, method.getName(), describe(args), describe(result));
                }
                return result;
            }
        }));
    }

    /**
     * What keeps the group from being deleted: a node in it, or another group with a rule from it.
     */
    private String dependentOf(String groupId) {
        synchronized (nodeGroups) {
            for (Map.Entry<String, SecurityGroup> entry : nodeGroups.entries()) {
                if (entry.getValue().getId().equals(groupId)) return "node " + entry.getKey();
            }
        }
        for (SecurityGroup group : securityGroups.values()) {
            for (IpPermission permission : group.getIpPermissions()) {
                if (!group.getId().equals(groupId) && permission.getGroupIds().contains(groupId)) {
                    return describe(group);
                }
            }
        }
        return null;
    }

    /**
     * A stand-in for an interface; it answers Object's own methods itself.
     */
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(StubCloudComputeServiceRegistry.class.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "toString": return "stand-in " + type.getSimpleName();
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return handler.invoke(proxy, method, args);
                    }
                }));
    }

    /**
     * Brooklyn's stub templates; a provider it has no stub image or hardware for gets those of
     * aws-ec2, in its own region, and the hardware serves the image of any region.
     */
    private static class StubTemplateBuilder extends JcloudsStubTemplateBuilder {
        StubTemplateBuilder(String provider, String region) {
            super(provider, region);
        }

        @Override
        protected Image getImage() {
            try {
                return super.getImage();
            } catch (UnsupportedOperationException e) {
                Image image = new StubTemplateBuilder("aws-ec2", regionName).getImage();
                return ImageBuilder.fromImage(image).location(jcloudsDomainLocation).build();
            }
        }

        @Override
        protected Hardware getHardware() {
            HardwareBuilder hardware;
            try {
                hardware = HardwareBuilder.fromHardware(super.getHardware());
            } catch (UnsupportedOperationException e) {
                hardware = HardwareBuilder.fromHardware(new StubTemplateBuilder("aws-ec2", regionName).getHardware())
                        .location(jcloudsDomainLocation);
            }
            return hardware.supportsImage(Predicates.alwaysTrue()).build();
        }

        @Override
        protected TemplateOptions newTemplateOptions() {
            return providerName.equals("openstack-nova") ? new NovaTemplateOptions() : super.newTemplateOptions();
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String describe(Object... values) {
        StringBuilder result = new StringBuilder();
        for (Object value : values) {
            if (result.length() > 0) result.append(", ");
            result.append(value instanceof SecurityGroup
                    ? "group " + ((SecurityGroup) value).getName() + " (id " + ((SecurityGroup) value).getId() + ")"
                    : Strings.toString(value));
        }
        return result.toString();
    }
}
