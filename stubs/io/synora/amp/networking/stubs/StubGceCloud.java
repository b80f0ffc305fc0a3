/*
 * Serves an in-memory GoogleComputeEngineApi through dynamic proxies: api() hands out network,
 * firewall and operation sub-APIs, firewall changes go through save and operation, and each
 * recorded operation can be fetched by its self link.
 */
package io.synora.amp.networking.stubs;

import static io.synora.amp.networking.stubs.StubCloudComputeServiceRegistry.proxy;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.brooklyn.util.collections.MutableList;
import org.jclouds.googlecloud.domain.ForwardingListPage;
import org.jclouds.googlecomputeengine.GoogleComputeEngineApi;
import org.jclouds.googlecomputeengine.domain.Firewall;
import org.jclouds.googlecomputeengine.domain.Network;
import org.jclouds.googlecomputeengine.domain.Operation;
import org.jclouds.googlecomputeengine.features.FirewallApi;
import org.jclouds.googlecomputeengine.features.NetworkApi;
import org.jclouds.googlecomputeengine.features.OperationApi;
import org.jclouds.googlecomputeengine.options.FirewallOptions;
import org.jclouds.googlecomputeengine.options.ListOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the GCE network API (not part of the plug-in; test and start classpath only).
 * <p>
 * In memory: the "default" network and firewall rules. Each call that changes something returns
 * an operation that is already DONE, carrying an error when the call could not be done (a rule
 * created twice, or updated or deleted when missing), as GCE reports it. A list takes the
 * {@code name eq <regular expression>} filter. Each change is logged at INFO.
 */
class StubGceCloud {

    private static final Logger LOG = LoggerFactory.getLogger(StubGceCloud.class);
    private static final String PROJECT = "https://www.googleapis.com/compute/v1/projects/stub-project/global/";

    private final Map<String, Firewall> firewalls = new ConcurrentHashMap<>();
    private final Map<URI, Operation> operations = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    GoogleComputeEngineApi api() {
        return proxy(GoogleComputeEngineApi.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "networks": return networkApi();
                case "firewalls": return firewallApi();
                case "operations": return operationApi();
                // Any other sub-API, such as instances, throws here, whereas jclouds serves it.
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private NetworkApi networkApi() {
        return proxy(NetworkApi.class, (proxy, method, args) -> {
            // Only get is served, and listing or changing networks throws, unlike the jclouds
            // NetworkApi, which offers those calls.
            if (!method.getName().equals("get")) throw new UnsupportedOperationException(method.getName());
            return "default".equals(args[0])
                    ? Network.create("0", new Date(), URI.create(PROJECT + "networks/default"), "default", null,
                            "10.240.0.0/16", "10.240.0.1", false, ImmutableList.of())
                    : null;
        });
    }

    private OperationApi operationApi() {
        return proxy(OperationApi.class, (proxy, method, args) -> {
            if (!method.getName().equals("get")) throw new UnsupportedOperationException(method.getName());
            return operations.get((URI) args[0]);
        });
    }

    private FirewallApi firewallApi() {
        return proxy(FirewallApi.class, (proxy, method, args) -> {
            synchronized (this) {
                switch (method.getName()) {
                    case "get":
                        return firewalls.get((String) args[0]);
                    case "list":
                        // Only the filter option is read and page size and page token are ignored,
                        // so a list always gives one page holding every match, where jclouds pages
                        // through GCE results.
                        String filter = args == null ? "name eq .*"
                                : ((ListOptions) args[0]).buildQueryParameters().get("filter").iterator().next();
                        List<Firewall> matching = MutableList.of();
                        for (Firewall firewall : firewalls.values()) {
                            if (firewall.name().matches(filter.replaceFirst("^name eq ", ""))) matching.add(firewall);
                        }
                        return ImmutableList.of(ForwardingListPage.create(matching, null)).iterator();
                    case "createInNetwork":
                        return save((String) args[0], (URI) args[1], (FirewallOptions) args[2], false);
                    case "update":
                        return save((String) args[0], null, (FirewallOptions) args[1], true);
                    case "delete":
                        String name = (String) args[0];
                        if (firewalls.remove(name) == null) return operation("delete", name, "RESOURCE_NOT_FOUND");
                        LOG.info("Stand-in google-compute-engine: deleted firewall rule {}", name);
                        return operation("delete", name, null);
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    private Operation save(String name, URI network, FirewallOptions options, boolean update) {
        Firewall existing = firewalls.get(name);
        if (update ? existing == null : existing != null) {
            return operation(update ? "update" : "insert", name, update ? "RESOURCE_NOT_FOUND" : "RESOURCE_ALREADY_EXISTS");
        }
        Firewall firewall = Firewall.create(String.valueOf(ids.incrementAndGet()), URI.create(PROJECT + "firewalls/" + name),
                new Date(), name, null, update ? existing.network() : network, options.sourceRanges(),
                options.sourceTags(), options.targetTags(), options.getAllowed());
        firewalls.put(name, firewall);
        LOG.info("Stand-in google-compute-engine: {} firewall rule {}: allow {} from ranges {} and tags {} to tags {}",
                update ? "updated" : "created", name, firewall.allowed(), firewall.sourceRanges(),
                firewall.sourceTags(), firewall.targetTags());
        return operation(update ? "update" : "insert", name, null);
    }

    private Operation operation(String type, String target, String errorCode) {
        String id = String.valueOf(ids.incrementAndGet());
        URI selfLink = URI.create(PROJECT + "operations/operation-" + id);
        Operation.Error error = errorCode == null ? Operation.Error.empty()
                : Operation.Error.create(ImmutableList.of(Operation.Error.Entry.create(errorCode, target, errorCode + ": " + target)));
        if (errorCode != null) {
            LOG.info("Stand-in google-compute-engine: {} of firewall rule {} failed: {}", type, target, errorCode);
        }
        Date now = new Date();
        Operation operation = Operation.create(id, now, selfLink, "operation-" + id, null, URI.create(PROJECT + "firewalls/" + target),
                id, null, Operation.Status.DONE, null, "stub", 100, now, now, now,
                errorCode == null ? null : 400, null, type, error, ImmutableList.of(), null, null);
        operations.put(selfLink, operation);
        return operation;
    }
}
