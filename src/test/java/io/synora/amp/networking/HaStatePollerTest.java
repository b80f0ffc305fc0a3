/*
 * Unit-tests HaStatePoller by calling run directly against a mocked management context and HA
 * manager. An in-order verifier checks which member sets reach a subscribed callback after each
 * poll. The execution manager mock runs submitted runnables on the calling thread, so any work
 * submitted that way completes before the checks that follow. testHaUpdates feeds a series of sync
 * records and own-address suppliers through one poller, so each step's expectation depends on the
 * state left by the steps before it. buildSyncRecord is also used by the integration test.
 */
package io.synora.amp.networking;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.Set;

import org.apache.brooklyn.api.mgmt.ExecutionManager;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityManager;
import org.apache.brooklyn.api.mgmt.ha.ManagementNodeState;
import org.apache.brooklyn.api.mgmt.ha.ManagementPlaneSyncRecord;
import org.apache.brooklyn.core.internal.BrooklynPropertiesImpl;
import org.apache.brooklyn.core.mgmt.ha.dto.BasicManagementNodeSyncRecord;
import org.apache.brooklyn.core.mgmt.ha.dto.ManagementPlaneSyncRecordImpl;
import org.apache.brooklyn.util.net.Cidr;
import org.mockito.InOrder;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class HaStatePollerTest {

   private static final Supplier<Cidr> STATIC_ADDRESS_SUPPLIER = Suppliers.<Cidr>ofInstance(new Cidr("6.6.6.6/32"));
    private static final Supplier<Cidr> EXPLODING_ADDRESS_SUPPLIER = new Supplier<Cidr> () {
        @Override public Cidr get() {
            throw new IllegalStateException("failed on purpose");
        }
    };
    private HighAvailabilityManager haMgr;
    private ManagementContext mgmt;
    private HaStatePoller.StateChangeCallback listener;
    private HaStatePoller poller;
    private InOrder cbOrdered;
    private DelegatingSupplier<Cidr> delegatingSupplier;
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() {
        haMgr = Mockito.mock(HighAvailabilityManager.class);
        mgmt = Mockito.mock(ManagementContext.class);
        Mockito.when(mgmt.getHighAvailabilityManager()).thenReturn(haMgr);
        // An empty properties object, so no extra management addresses are configured.
        Mockito.when(mgmt.getConfig()).thenReturn(BrooklynPropertiesImpl.Factory.newEmpty());
        ExecutionManager execMgr = Mockito.mock(ExecutionManager.class);
        Mockito.when(mgmt.getExecutionManager()).thenReturn(execMgr);
        // Runs the runnable passed as the second argument on the calling thread, so anything the
        // poller submits this way finishes before run returns.
        Mockito.when(execMgr.submit(Mockito.anyString(), Mockito.<Runnable>any())).thenAnswer(new Answer<Void>() {
            @Override public Void answer(InvocationOnMock invocation) throws Throwable {
                Runnable r = invocation.getArgument(1);
                r.run();
                return null;
            }
        });
        listener = Mockito.mock(HaStatePoller.StateChangeCallback.class);
        delegatingSupplier = new DelegatingSupplier<Cidr>();
        // The poller keeps this one supplier, and tests switch the own address by changing its
        // delegate.
        poller = new HaStatePoller(mgmt, delegatingSupplier);
        poller.subscribe(listener);
        cbOrdered = Mockito.inOrder(listener);
    }
    
    @Test
    public void testHaUpdates() {
        // While the node is INITIALIZING, a poll must report nothing.
        Mockito.when(haMgr.getNodeState()).thenReturn(ManagementNodeState.INITIALIZING);
        poller.run();
        cbOrdered.verifyNoMoreInteractions();
        Mockito.when(haMgr.getNodeState()).thenReturn(ManagementNodeState.MASTER);
        testIteration(null, ImmutableSet.<String>of(), EXPLODING_ADDRESS_SUPPLIER);
        testIteration(buildSyncRecord(""), null, EXPLODING_ADDRESS_SUPPLIER);
        testIteration(buildSyncRecord(""), ImmutableSet.of("6.6.6.6"), STATIC_ADDRESS_SUPPLIER);
        testIteration(buildSyncRecord("1.1.1.1"), ImmutableSet.of("6.6.6.6","1.1.1.1"), STATIC_ADDRESS_SUPPLIER);
        testIteration(buildSyncRecord("1.1.1.1", ""), null, STATIC_ADDRESS_SUPPLIER);
        testIteration(buildSyncRecord("1.1.1.1", "2.2.2.2"), ImmutableSet.of("6.6.6.6","1.1.1.1", "2.2.2.2"), STATIC_ADDRESS_SUPPLIER);
        testIteration(buildSyncRecord("1.1.1.1"), ImmutableSet.of("6.6.6.6","1.1.1.1"), EXPLODING_ADDRESS_SUPPLIER);
        cbOrdered.verifyNoMoreInteractions();
    }
    
    /**
     * Pass null expectedMembers when the poll must produce no callback; verifyNoMoreInteractions
     * also rejects any extra call after the expected one.
     */
    private void testIteration(ManagementPlaneSyncRecord syncRec, Set<String> expectedMembers, Supplier<Cidr> addressSupplier) {
        delegatingSupplier.setDelegate(addressSupplier);
        Mockito.when(haMgr.getLastManagementPlaneSyncRecord()).thenReturn(syncRec);
        poller.run();
        if(expectedMembers != null) {
            cbOrdered.verify(listener).onMembersChange(mgmt, expectedMembers);
        }
        cbOrdered.verifyNoMoreInteractions();
    }
    
    
    static ManagementPlaneSyncRecord buildSyncRecord(String ... uris) {
        ManagementPlaneSyncRecordImpl.Builder masterSyncRecBuilder = ManagementPlaneSyncRecordImpl.builder().masterNodeId("node0-id");
        int idx = 1;
        boolean hasMaster = false;
        for(String uri : uris) {
            BasicManagementNodeSyncRecord.Builder syncRecBuilder = BasicManagementNodeSyncRecord.builder();
            if(!uri.isEmpty()) {
                syncRecBuilder.uri(URI.create("http://"+uri+":8081/"));
            }
            if(uri.startsWith("9.")) {
                syncRecBuilder.status(ManagementNodeState.TERMINATED);
            } else if(uri.startsWith("99.")) {
                syncRecBuilder.status(ManagementNodeState.FAILED);
            } else {
                if(!hasMaster) {
                    syncRecBuilder.status(ManagementNodeState.MASTER);
                    hasMaster = true;
                } else {
                    syncRecBuilder.status(ManagementNodeState.STANDBY);
                }
            }
            masterSyncRecBuilder.node(syncRecBuilder.nodeId("node"+idx+"-id").build());
            idx++;
        }
        return masterSyncRecBuilder.build();
    }
    
    
    /**
     * get throws NullPointerException until setDelegate has been called.
     */
    private static class DelegatingSupplier<T> implements Supplier<T> {
        private Supplier<T> delegate;
        @Override public T get() {
            return delegate.get();
        }
        public void setDelegate(Supplier<T> delegate) {
            this.delegate = delegate;
        }
    }
}
