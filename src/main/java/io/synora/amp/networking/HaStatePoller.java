/*
 * On the master management node, every ten seconds, builds the set of public IPs that form the
 * management plane and hands it to subscribed callbacks. The set is made of this instance's own
 * external address, the configured extra addresses, and the resolved public addresses of member
 * nodes that are neither FAILED nor TERMINATED. getInstance creates one poller per management
 * context, stores it in the scratchpad and schedules it. Callbacks run as separate tasks on the
 * execution manager whenever the set changes. A callback subscribing after a poll immediately
 * receives the last set. Non-master nodes clear the set, so getMembers then returns empty.
 */
package io.synora.amp.networking;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;

import io.synora.amp.networking.impl.securitygroup.ManagementNetworkHandler;
import io.synora.amp.networking.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.Scratchpad;
import org.apache.brooklyn.api.mgmt.Task;
import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityManager;
import org.apache.brooklyn.api.mgmt.ha.ManagementNodeState;
import org.apache.brooklyn.api.mgmt.ha.ManagementNodeSyncRecord;
import org.apache.brooklyn.api.mgmt.ha.ManagementPlaneSyncRecord;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.util.collections.MutableMap;
import org.apache.brooklyn.util.core.task.BasicTask;
import org.apache.brooklyn.util.core.task.ScheduledTask;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.net.Cidr;
import org.apache.brooklyn.util.net.Networking;
import org.apache.brooklyn.util.time.CountdownTimer;
import org.apache.brooklyn.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaStatePoller implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ManagementNetworkHandler.class);
    private static final ConfigKey<HaStatePoller> INSTANCE = ConfigKeys.newConfigKey(HaStatePoller.class, HaStatePoller.class.getName());
    /**
     * Read from the management context config on every poll and added verbatim, with no DNS
     * resolution or public-IP filtering, unlike member hosts.
     */
    public static final ConfigKey<Set<String>> EXTRA_MANAGEMENT_ADDRESSES = ConfigKeys.newConfigKey(
            new TypeToken<Set<String>>() {}, "network.security.extraManagementAddresses",
            "A list of additional public IP addresses to let in the management network.", ImmutableSet.<String>of());

    /**
     * Used as both the period and the initial delay, so the first poll happens ten seconds after
     * scheduling.
     */
    private static final Duration CLUSTER_POLL_PERIOD = Duration.TEN_SECONDS;
    /**
     * Minimum gap between info logs about failing external address lookups, so repeated failures
     * don't log on every ten-second poll.
     */
    private static final Duration EXTERNAL_ADDRESS_FAILURE_QUIET_PERIOD = Duration.FIVE_MINUTES;

    /**
     * Scheduling happens only on the path that creates the instance, so each management context
     * gets a single polling task.
     */
    public static synchronized HaStatePoller getInstance(ManagementContext mgmt) {
        Scratchpad scratchpad = mgmt.getScratchpad();
        HaStatePoller instance = scratchpad.get(INSTANCE);
        if (instance == null) {
            // The localhost address lookup is cached for one hour, so polls every ten seconds
            // don't repeat it each time.
            Supplier<Cidr> addressSupplier = Suppliers.memoizeWithExpiration(Utils.LOCALHOST_ADDRESS_SUPPLIER, 1L, TimeUnit.HOURS);
            instance = new HaStatePoller(mgmt, addressSupplier);
            scratchpad.put(INSTANCE, instance);
            instance.schedule();
        }
        return instance;
    }

    /**
     * Each callback runs as its own task, so a slow or throwing listener doesn't hold up the poll
     * or the other listeners.
     */
    private static final class ListenerNotifier implements Runnable {
        private ManagementContext mgmt;
        private StateChangeCallback listener;
        private Set<String> hosts;

        ListenerNotifier(ManagementContext mgmt, StateChangeCallback listener, Set<String> hosts) {
            this.mgmt = mgmt;
            this.listener = listener;
            this.hosts = hosts;
        }

        @Override
        public void run() {
            listener.onMembersChange(mgmt, hosts);
        }
    }

    public interface StateChangeCallback {
        void onMembersChange(ManagementContext mgmt, Set<String> hosts);
    }

    /**
     * null means not master, or not yet polled since becoming master. An empty set is a real
     * result. Volatile, as getMembers reads it without the lock that the poll writes it under.
     */
    private volatile Set<String> lastMemberHosts = null;
    /**
     * Iterated in notifyListeners under its own monitor, the same monitor subscribe takes to add a
     * listener.
     */
    private final Collection<StateChangeCallback> listeners = new CopyOnWriteArrayList<>();
    private final Supplier<Cidr> addressSupplier;
    private final ManagementContext mgmt;
    private String lastExternalAddress;
    private CountdownTimer lastExternalAddressFailure;

    public HaStatePoller(ManagementContext mgmt, Supplier<Cidr> addressSupplier) {
        this.mgmt = Preconditions.checkNotNull(mgmt, "mgmt");
        this.addressSupplier = Preconditions.checkNotNull(addressSupplier, "addressSupplier");
    }

    /**
     * Adding and replaying under the listeners lock means a listener is never missed. If subscribe
     * reads the old set, the poll's notifyListeners, which waits for this lock, then includes it.
     * It may be notified twice. Nothing is replayed while not master, because the set is null
     * then.
     */
    public void subscribe(StateChangeCallback listener) {
        // to prevent two threads from running at the same time
        synchronized (listeners) {
            listeners.add(listener);
            if (lastMemberHosts != null) {
                notifyListenerAsync(listener, lastMemberHosts);
            }
        }
    }

    /**
     * Each period the factory wraps this poller in a fresh BasicTask. With cancelOnException
     * false, one failed run does not stop later polls. Calling this again would start a second
     * polling task.
     */
    public void schedule() {
        MutableMap<?, ?> flags = MutableMap.of(
                "period", CLUSTER_POLL_PERIOD,
                "delay", CLUSTER_POLL_PERIOD,
                "cancelOnException", Boolean.FALSE,
                "displayName", "HA cluster listener for " + NetworkSecurityCustomizer.class.getSimpleName());
        Callable<Task<?>> factory = new Callable<Task<?>>() {
            @Override
            public Task<?> call() throws Exception {
                return new BasicTask(HaStatePoller.this);
            }
        };
        ScheduledTask task = new ScheduledTask(flags, factory);
        mgmt.getExecutionManager().submit(task);
    }

    @Override
    public synchronized void run() {
        if (updateMemberList()) {
            notifyListeners(lastMemberHosts);
        }
    }

    private void notifyListeners(Set<String> hosts) {
        // we're already in (this) sync block when calling this
        synchronized (listeners) {
            log.info("HA members updated to {}. Notifying listeners {}.", hosts, listeners);
            for (StateChangeCallback listener : listeners) {
                notifyListenerAsync(listener, hosts);
            }
        }
    }

    public void notifyListenerAsync(StateChangeCallback listener, Set<String> hosts) {
        mgmt.getExecutionManager().submit("Notify of HA hosts", new ListenerNotifier(mgmt, listener, hosts));
    }

    /**
     * Returns true when listeners should be told. On a master node this happens when the freshly
     * built set differs from the last one, or when the node has just been promoted. On a
     * non-master node the last set is cleared and false is returned.
     */
    private boolean updateMemberList() {
        HighAvailabilityManager ha = mgmt.getHighAvailabilityManager();
        boolean isMaster = ha.getNodeState() == ManagementNodeState.MASTER;
        boolean isPromoted = isMaster && lastMemberHosts == null;
        if (isMaster) {
            ManagementPlaneSyncRecord plane = ha.getLastManagementPlaneSyncRecord();
            // A new set is built on each poll and the old one is never modified afterwards, so a
            // set given to listeners or getMembers stays stable.
            Set<String> memberHosts = Sets.newHashSet();
            // Falls back to the last resolved external address if resolution fails
            String lastExternalAddress = getLastKnownExternalAddress();
            if (lastExternalAddress != null) {
                memberHosts.add(lastExternalAddress);
            }
            // Append additional user-specified addresses, if any
            memberHosts.addAll(mgmt.getConfig().getConfig(EXTRA_MANAGEMENT_ADDRESSES));
            if (plane != null) {
                for (ManagementNodeSyncRecord node : plane.getManagementNodes().values()) {
                    ManagementNodeState status = node.getStatus();
                    // Nodes in any state other than FAILED or TERMINATED count as live, standby
                    // nodes included.
                    boolean isAlive = !ManagementNodeState.FAILED.equals(status) && !ManagementNodeState.TERMINATED.equals(status);
                    if (node.getUri() != null && isAlive) {
                        String host = node.getUri().getHost();
                        try {
                            // Resolved on every poll. Only public addresses are kept, so a host
                            // resolving to a private or loopback address, or not resolving at all,
                            // is skipped without failing the poll.
                            String hostAddress = InetAddress.getByName(host).getHostAddress();
                            if (Networking.isPublicIp(hostAddress)) {
                                memberHosts.add(hostAddress);
                            } else {
                                log.trace("Host name {} resolves to a local address {}, skipping.", host, hostAddress);
                            }
                        } catch (UnknownHostException e) {
                            log.trace("Host name {} cannot be resolved, skipping", host, e);
                        }
                    }
                }
            }
            // If the member list has changed then update, and return true to trigger a notification
            if (!memberHosts.equals(lastMemberHosts)) {
                lastMemberHosts = memberHosts;
                return true;
            }
            // Return true to trigger a notification if we have become the master node
            return isPromoted;
        } else {
            // Clearing on demotion makes getMembers return empty and lets the next promotion be
            // detected through the null check.
            lastMemberHosts = null;
        }
        return false;
    }

    /**
     * Never returns null. A non-master node, or a master that has not polled yet, yields an empty
     * immutable set.
     */
    public Set<String> getMembers() {
        Set<String> members = lastMemberHosts;
        if (members == null) {
            return ImmutableSet.of();
        }
        return members;
    }

    private String getLastKnownExternalAddress() {
        try {
            lastExternalAddress = addressSupplier.get().toString().replaceAll("/32", "");
        } catch (Exception e) {
            // Fatal errors are rethrown. Other lookup failures fall back to the cached address.
            Exceptions.propagateIfFatal(e);
            if (lastExternalAddressFailure == null || lastExternalAddressFailure.isExpired()) {
                lastExternalAddressFailure = EXTERNAL_ADDRESS_FAILURE_QUIET_PERIOD.countdownTimer();
                log.info("Resolving external address of AMP instance failed. Provisioning could fail if there hasn't been a successfull address resolution " +
                        "previously and the target machine sees our public IP.", e);
            }
        }
        return lastExternalAddress;
    }
}
