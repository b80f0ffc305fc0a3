/*
 * Runs HaStatePoller against a real management context, spied so the test can swap in sync
 * records, and checks that scheduled polls eventually report the expected member addresses to a
 * subscribed callback. doSchedule runs one flow for two cases: a fixed own address, and an address
 * supplier that throws. The first report holds only the own address, or nothing, and later reports
 * add the live nodes of each stubbed sync record. Other tests check that polling continues after
 * the management context throws, and that a comma-separated string coerces into the address set.
 */
package io.synora.amp.networking;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityManager;
import org.apache.brooklyn.api.mgmt.ha.ManagementPlaneSyncRecord;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.internal.BrooklynProperties;
import org.apache.brooklyn.core.mgmt.internal.ManagementContextInternal;
import org.apache.brooklyn.core.test.BrooklynMgmtUnitTestSupport;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.net.Cidr;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.Test;

public class HaStatePollerIntegrationTest extends BrooklynMgmtUnitTestSupport {
   @Test(groups = "Integration")
    public void testScheduledStaticAddress() {
        // A /32 CIDR names one host, so the expected member string is the bare address.
        doSchedule(Suppliers.<Cidr>ofInstance(new Cidr("100.1.1.1/32")), "100.1.1.1");
    }
    
    @Test(groups = "Integration")
    public void testScheduledAddressResolveFailure() {
        // The supplier throws on every call, and the test then expects no own address in any
        // reported set.
        doSchedule(new Supplier<Cidr> () {
            @Override public Cidr get() {
                throw new IllegalStateException("fail on purpose");
            }
        }, null);
    }
    
    /**
     * The HA manager must be enabled first, and the poller sees sync records only through the
     * spied manager that the spied context returns.
     */
    public void doSchedule(Supplier<Cidr> addressSupplier, String externalAddress) {
        HighAvailabilityManager haMgr = mgmt.getHighAvailabilityManager();
        haMgr.disabled(false);
        final ManagementContextInternal mgmtSpied = Mockito.spy(mgmt);
        final HighAvailabilityManager haMgrSpied = Mockito.spy(haMgr);
        // Routing the context spy to the manager spy lets the later doReturn calls change what the
        // poller reads mid-test without touching the real manager.
        Mockito.doReturn(haMgrSpied).when(mgmtSpied).getHighAvailabilityManager();
        final HaStatePoller.StateChangeCallback listener = Mockito.mock(HaStatePoller.StateChangeCallback.class);
        HaStatePoller poller = new HaStatePoller(mgmtSpied, addressSupplier);
        poller.subscribe(listener);
        // Subscribing alone must not trigger a callback; polling begins only with schedule.
        Mockito.verifyZeroInteractions(listener);
        poller.schedule();
        final Set<String> seedExpectedAddress;
        if(externalAddress != null) {
            seedExpectedAddress = ImmutableSet.of(externalAddress);
        } else {
            seedExpectedAddress = ImmutableSet.of();
        }
        
        // Verify with no mode requires exactly one matching call, and succeedsEventually retries
        // it until it holds or the wait runs out.
        Asserts.succeedsEventually(new Runnable() {
            @Override public void run() {
                Mockito.verify(listener).onMembersChange(mgmtSpied, seedExpectedAddress);
            }
        });
        ManagementPlaneSyncRecord syncRecord = HaStatePollerTest.buildSyncRecord("9.9.9.9", "99.9.9.99", "1.1.1.1", "2.2.2.2");
        Mockito.doReturn(syncRecord).when(haMgrSpied).getLastManagementPlaneSyncRecord();
        Asserts.succeedsEventually(new Runnable() {
            @Override public void run() {
                Set<String> expected = MutableSet.<String>builder().addAll(seedExpectedAddress).addAll(ImmutableSet.of("1.1.1.1", "2.2.2.2")).build();
                Mockito.verify(listener).onMembersChange(mgmtSpied,expected);
            }
        });
        syncRecord = HaStatePollerTest.buildSyncRecord("9.9.9.9", "99.9.9.99", "1.1.1.1", "2.2.2.2", "3.3.3.3");
        Mockito.doReturn(syncRecord).when(haMgrSpied).getLastManagementPlaneSyncRecord();
        Asserts.succeedsEventually(new Runnable() {
            @Override public void run() {
                Set<String> expected = MutableSet.<String>builder().addAll(seedExpectedAddress).addAll(ImmutableSet.of("1.1.1.1", "2.2.2.2", "3.3.3.3")).build();
                Mockito.verify(listener).onMembersChange(mgmtSpied, expected);
            }
        });
    }
    
    @Test(groups = "Integration")
    public void testRescheduledOnException() {
        final ManagementContextInternal mgmtSpied = Mockito.spy(mgmt);
        // Every poll now fails at its first step.
        Mockito.doThrow(new IllegalStateException("fail on purpose")).when(mgmtSpied).getHighAvailabilityManager();
        HaStatePoller.StateChangeCallback listener = Mockito.mock(HaStatePoller.StateChangeCallback.class);
        HaStatePoller poller = new HaStatePoller(mgmtSpied, Suppliers.<Cidr>ofInstance(null));
        poller.subscribe(listener);
        Mockito.verifyZeroInteractions(listener);
        poller.schedule();
        //success is the poller getting called multiple times
        Asserts.succeedsEventually(new Runnable() {
            @Override public void run() {
                // At least two calls show that a poll which threw was followed by another one.
                Mockito.verify(mgmtSpied, Mockito.atLeast(2)).getHighAvailabilityManager();
            }
        });
    }
    
    @Test
    public void testCoerceExtraManagementAddressConfig() {
        BrooklynProperties config = (BrooklynProperties)mgmt.getConfig();
        // The value is stored as a plain string under the same key name, so reading it through the
        // typed key must coerce it; the expected set shows the space after the comma trimmed away.
        config.put(ConfigKeys.newStringConfigKey(HaStatePoller.EXTRA_MANAGEMENT_ADDRESSES.getName()), "1.1.1.1, 2.2.2.2");
        Set<String> mgmtAddresses = config.getConfig(HaStatePoller.EXTRA_MANAGEMENT_ADDRESSES);
        Assert.assertEquals(mgmtAddresses, ImmutableSet.of("1.1.1.1", "2.2.2.2"));
    }
 
}
