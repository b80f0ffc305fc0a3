/*
 * Tests ManagementNetworkHandler against mocked Brooklyn management objects and a mocked jclouds
 * SecurityGroupExtension. The handler is driven through its membership and location callbacks, and
 * the tests check the exact order of security-group calls. Each test is an anonymous Fixture whose
 * test() builds the mocks, builds the handler (which already reacts to the initial HA members),
 * runs doTest and then verifies. Subclasses override hooks to change the starting members, the
 * starting ingress-group rules, which locations are registered and which calls are expected.
 * Verification is strict: any call on the extension that verifyCalls does not name in order fails
 * the test.
 */
package io.synora.amp.networking.impl.securitygroup;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.synora.amp.networking.SecurityGroupRules;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.brooklyn.api.mgmt.ExecutionManager;
import org.apache.brooklyn.api.mgmt.LocationManager;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityManager;
import org.apache.brooklyn.api.mgmt.ha.ManagementNodeState;
import org.apache.brooklyn.core.internal.BrooklynProperties;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsMachineLocation;
import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.collections.MutableSet;
import org.apache.brooklyn.util.guava.Maybe;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.SecurityGroupBuilder;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.net.domain.IpPermission;
import org.mockito.InOrder;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.testng.annotations.Test;

/**
 * Every test derives the expected call sequence from SecurityGroupRules, so the expected
 * permissions match whatever rules that class builds for the same region.
 */
public class ManagementNetworkHandlerTest {
    
    @Test
    public void testSingleDeploymentWithoutHa() {
        // No HA members and one registered machine, so setup and the obtain call yield only the
        // group creation and management-group rules from the base verifyCalls.
        new Fixture() {
            @Override
            protected void doTest() {
                managementNetworkHandler.onObtain(entityLocation, region);
                // Releasing the machine that setup registered is the step that leads to the region
                // listing and the management-group removal checked below.
                managementNetworkHandler.onPostRelease(machineLocation);
            }
            
            @Override
            protected void verifyCalls() {
                // The base expectations come first because their calls happen during setup and
                // obtain, before the release.
                super.verifyCalls();
                orderedVerify.verify(sge).listSecurityGroupsInLocation(region);
                // The group is removed by id, here "sg-region/mgmt-security-group-id" from
                // createManagementSecurityGroup.
                orderedVerify.verify(sge).removeSecurityGroup(mgmtGroup.getId());
            }
        }.test();
    }

    @Test
    public void testNoChangesWithoutDeploymentsAndNoHa() {
        // Skipping registration leaves the handler with no machine locations and no HA members.
        new Fixture() {
            @Override
            protected void registerLocations() {
                // do nothing
            }
            
            @Override
            protected void doTest() {
                managementNetworkHandler.onMembersChange(mgmt, haMembers);
            }
            
            // An empty list of expected calls means verifyNoMoreInteractions fails on any
            // extension call at all, including calls made during setup.
            @Override
            protected void verifyCalls() {
                // no interactions with the security group extension are expected
            }
        }.test();
    }
    
    @Test
    public void testHaJoin() {
        // Uses the default verifyCalls: both groups are created, then the management-group rules
        // are added, then the rules built from both /32 addresses.
        new Fixture() {
            @Override
            protected Set<String> getInitialHaMembers() {
                // Start with two nodes so we cover the base case where a cluster forms for
                // the first time
                return ImmutableSet.of("1.1.1.1", "2.2.2.2");
            }
            
            @Override
            protected void doTest() {
                // the member join is covered by the onMembersChange call made during setup
            }
        }.test();
    }
    
    @Test
    public void testNoHaChanges() {
        // no new permissions are added since all HA members already have their rules.
        new Fixture() {
            @Override
            protected Set<String> getInitialHaMembers() {
                // we start with 2 nodes in the cluster
                return ImmutableSet.of("1.1.1.1", "2.2.2.2");
            }
            
            @Override
            protected void doTest() {
                // Swaps in an ingress group that already holds every expected rule and restubs the
                // extension to return it. A second onMembersChange should then find nothing to
                // add.
                ingressGroup = SecurityGroupBuilder.fromSecurityGroup(ingressGroup)
                    .ipPermissions(getExpectedPermissions())
                    .build();
                when(sge.createSecurityGroup(ingressGroupName, region)).thenReturn(ingressGroup);
                when(sge.listSecurityGroupsInLocation(region)).thenReturn(ImmutableSet.of(ingressGroup, mgmtGroup));
                managementNetworkHandler.onMembersChange(mgmt, haMembers);
            }
            
            // The two create calls here come from the second onMembersChange. super.verifyCalls
            // covers the calls made by the handler's construction during setup.
            @Override
            protected void verifyCalls() {
                super.verifyCalls();
                orderedVerify.verify(sge).createSecurityGroup(ingressGroupName, region);
                orderedVerify.verify(sge).createSecurityGroup(mgmtGroupName, region);
            }
        }.test();
    }
    
    @Test
    public void testCidrGrouped() {
        new Fixture() {
            @Override
            protected Set<String> getInitialHaMembers() {
                // we start with 2 nodes in the cluster
                return ImmutableSet.of("1.1.1.1", "2.2.2.2");
            }

            @Override
            protected SecurityGroup createIngressSecurityGroup() {
                // The starting group already holds the management rules plus one allFrom over all
                // HA addresses at once, so the handler has nothing to add.
                return SecurityGroupBuilder.fromSecurityGroup(super.createIngressSecurityGroup())
                    .ipPermissions(getGroupedPermissions())
                    .build();
            }

            @Override
            protected void doTest() {
            }
            
            // Only the two creations are listed. Any addIpPermission call would make
            // verifyNoMoreInteractions fail.
            @Override
            protected void verifyCalls() {
                orderedVerify.verify(sge).createSecurityGroup(ingressGroupName, region);
                orderedVerify.verify(sge).createSecurityGroup(mgmtGroupName, region);
            }
                
            public List<IpPermission> getGroupedPermissions() {
                SecurityGroupRules sgr = SecurityGroupRules.newInstance(region);
                MutableList.Builder<IpPermission> expectedPermissions = MutableList.<IpPermission>builder()
                    .addAll(sgr.allFrom(mgmtGroup));
                expectedPermissions.addAll(sgr.allFrom(getExpectedHaAddresses()));
                return expectedPermissions.build();
            }
        }.test();
    }
    
    
    @Test
    public void testRemoveHaMember() {
        
        new Fixture() {
            // Filled during doTest and read in verifyCalls, so the removal order checked is the
            // order the permissions were found.
            private final List<IpPermission> removedPermissions = Lists.newArrayList();
            
            @Override
            protected Set<String> getInitialHaMembers() {
                // we start with 2 nodes in the cluster
                return ImmutableSet.of("1.1.1.1", "2.2.2.2");
            }

            @Override
            protected SecurityGroup createIngressSecurityGroup() {
                return SecurityGroupBuilder.fromSecurityGroup(super.createIngressSecurityGroup())
                    .ipPermissions(getExpectedPermissions())
                    .build();
            }

            @Override
            protected void doTest() {
                // The for-each loop holds an iterator over the original group's permissions, so
                // reassigning ingressGroup inside the loop does not change what is visited.
                for(IpPermission permission : ingressGroup.getIpPermissions()) {
                    if(permission.getCidrBlocks().contains("1.1.1.1/32")) {
                        removedPermissions.add(permission);
                        
                        // Builds the rule set left after this one removal; the group it builds is
                        // returned by the stub below.
                        Set<IpPermission> updatedRules = MutableSet.<IpPermission>builder()
                            .addAll(ingressGroup.getIpPermissions())
                            .remove(permission)
                            .build();
                        
                        SecurityGroup updatedIngressGroup = SecurityGroupBuilder.fromSecurityGroup(ingressGroup)
                            .ipPermissions()
                            .ipPermissions(updatedRules)
                            .build(); 
                        
                        // Each stub is keyed on the group as it stood before this removal. Chained
                        // in that way, successive removals each get the group left by the previous
                        // one.
                        when(sge.removeIpPermission(permission, ingressGroup)).thenReturn(updatedIngressGroup);
                        ingressGroup = updatedIngressGroup;
                    }
                }
                assertEquals(removedPermissions.size(), 3);
                
                SecurityGroupRules sgr = SecurityGroupRules.newInstance(region);
                // keep only the rules for the second node
                ingressGroup = SecurityGroupBuilder.fromSecurityGroup(ingressGroup)
                    .ipPermissions(sgr.allFrom(ImmutableList.of(new Cidr("2.2.2.2/32"))))
                    .build();
                
                // now simulate removing the first node from HA and check all rules are removed before any new rules are added
                haMembers.remove("1.1.1.1");
                SecurityGroup updatedIngressGroup = SecurityGroupBuilder.fromSecurityGroup(ingressGroup)
                    .ipPermissions(getExpectedPermissions())
                    .build();
                assertEquals(ingressGroup, updatedIngressGroup);
                // The setup call saw both members; this call sees only 2.2.2.2.
                managementNetworkHandler.onMembersChange(mgmt, haMembers);
            }
            
            @Override
            protected void verifyCalls() {
                orderedVerify.verify(sge).createSecurityGroup(ingressGroupName, region);
                orderedVerify.verify(sge).createSecurityGroup(mgmtGroupName, region);
                // The index loop walks the List in recorded order, so the in-order check expects
                // the removals in the same sequence the handler made them.
                for(int i = 0; i < removedPermissions.size(); i++) {
                    IpPermission permission = removedPermissions.get(i);
                    orderedVerify.verify(sge).removeIpPermission(permission, ingressGroup);
                }
                // check only rules for the remaining node are added.
                SecurityGroupRules sgr = SecurityGroupRules.newInstance(region);
                // The adds must come after every removal, and only the rules for the remaining
                // node are expected.
                Collection<IpPermission> permissions = sgr.allFrom(ImmutableList.of(new Cidr("2.2.2.2/32")));
                for(IpPermission permission : permissions) {
                    orderedVerify.verify(sge).addIpPermission(permission, ingressGroup);
                }
            }
        }.test();
    }
    
    @Test
    public void testRemoveHaMemberSeparateCidrBlocks() {
        
        new Fixture() {
            @Override
            protected Set<String> getInitialHaMembers() {
                // we start with 2 nodes in the cluster
                return ImmutableSet.of("1.1.1.1", "2.2.2.2");
            }
            
            @Override
            protected SecurityGroup createIngressSecurityGroup() {
                return SecurityGroupBuilder.fromSecurityGroup(super.createIngressSecurityGroup())
                    .ipPermissions(getExpectedPermissions())
                    .build();
            }
            
            @Override
            protected void doTest() {
                // A HashSet is used here, so iteration order is not kept, and this set only feeds
                // the count check. verifyCalls rebuilds the list it expects.
                Set<IpPermission> removedPermissions = Sets.newHashSet();
                for(IpPermission permission : ingressGroup.getIpPermissions()) {
                    if(permission.getCidrBlocks().contains("1.1.1.1/32")) {
                        removedPermissions.add(permission);
                        
                        Set<IpPermission> updatedRules = MutableSet.<IpPermission>builder()
                            .addAll(ingressGroup.getIpPermissions())
                            .remove(permission)
                            .build();
                        
                        SecurityGroup updatedIngressGroup = SecurityGroupBuilder.fromSecurityGroup(ingressGroup)
                            .ipPermissions()
                            .ipPermissions(updatedRules)
                            .build();
                        
                        when(sge.removeIpPermission(permission, ingressGroup)).thenReturn(updatedIngressGroup);
                        ingressGroup = updatedIngressGroup;
                    }
                }
                assertEquals(removedPermissions.size(), 3);
                
                
                // now simulate removing the first node from HA  
                haMembers.remove("1.1.1.1");
                SecurityGroup updatedIngressGroup = SecurityGroupBuilder.fromSecurityGroup(ingressGroup)
                    .ipPermissions(getExpectedPermissions())
                    .build();
                assertEquals(ingressGroup, updatedIngressGroup);
                managementNetworkHandler.onMembersChange(mgmt, haMembers);
            }
            
            @Override
            protected void verifyCalls() {
                // No adds are listed, so the handler must only remove the first member's own rules
                // after its departure.
                orderedVerify.verify(sge).createSecurityGroup(ingressGroupName, region);
                orderedVerify.verify(sge).createSecurityGroup(mgmtGroupName, region);
                SecurityGroupRules sgr = SecurityGroupRules.newInstance(region);
                for(IpPermission permission: sgr.allFrom(ImmutableList.of(new Cidr("1.1.1.1/32")))) {
                    orderedVerify.verify(sge).removeIpPermission(permission, ingressGroup);
                }
            }
            
            // Calls allFrom once per member instead of once for all members, so each address gets
            // its own permissions. The base getExpectedPermissions() calls this override too, and
            // so does the starting group built in createIngressSecurityGroup.
            @Override
            public Collection<IpPermission> getExpectedPermissions(SecurityGroupRules sgr) {
                Collection<IpPermission> permissions = Lists.newArrayList();
                for (Cidr member : getExpectedHaAddresses()) {
                    permissions.addAll(sgr.allFrom(ImmutableList.of(member)));                
                }
                return permissions;
            }   
        }.test();
    }
    
    /**
     * Base scaffold shared by all tests. Fields are set in setup, and subclasses may reassign
     * ingressGroup during doTest so that verifyCalls matches calls against the current value.
     */
    private static abstract class Fixture {
        protected LocationManager locationMgr;
        protected HighAvailabilityManager haMgr;
        
        protected ManagementContext mgmt;
        protected SecurityGroupExtension sge;
        protected ComputeService cs;
        protected Location region;
        protected Set<String> haMembers;
        protected JcloudsLocation entityLocation;
        protected NodeMetadata nodeMeta;
        protected JcloudsMachineLocation machineLocation;
        protected String ingressGroupName;
        protected String mgmtGroupName;
        
        /**
         * Built once in setup and possibly replaced in doTest. Verifications compare against
         * whatever value it holds when verify runs.
         */
        protected SecurityGroup ingressGroup;
        protected SecurityGroup mgmtGroup;
        
        protected ManagementNetworkHandler managementNetworkHandler;
        
        /**
         * Null until verify runs, so subclasses can use it only inside verifyCalls.
         */
        protected InOrder orderedVerify;
        
        /**
         * Fixed order: the handler must exist before doTest, and verification inspects every
         * extension call made in both earlier steps.
         */
        public void test() {
            setup();
            doTest();
            verify();
        }
        
        /**
         * Order matters throughout. haMgr and locationMgr are stubbed into mgmt, so they must
         * exist first. mgmt must exist before mockExecutionManager stubs it. sge must exist before
         * cs returns it.
         */
        protected void setup() {
            locationMgr = mockLocationManager();
            haMgr = mockHighAvailabilityManager();
            mgmt = mockManagementContext();
            mockExecutionManager();
            sge = mockSecurityGroupExtension();
            cs = mockComputeService();
            region = createRegion();
            
            // Copied into a mutable set so tests can remove members before calling onMembersChange
            // again.
            haMembers = MutableSet.copyOf(getInitialHaMembers());
            
            entityLocation = mockEntityLocation();
            nodeMeta = mockNodeMetadata();
            // Needs both nodeMeta and entityLocation, because the machine mock returns them.
            machineLocation = mockMachineLocation();
            
            ingressGroupName = getIngressGroupName();
            mgmtGroupName = getManagementGroupName();
            
            // The management group is built before the ingress group because overridden
            // createIngressSecurityGroup methods call getExpectedPermissions, which reads
            // mgmtGroup and haMembers.
            mgmtGroup = createManagementSecurityGroup();
            ingressGroup = createIngressSecurityGroup();
            
            // The extension stubs return the two groups just built, so these must exist before
            // stubbing.
            setupSecurityGroupExtension();
            // Building the handler already runs onMembersChange with the initial members, so
            // extension calls may occur here, before doTest.
            managementNetworkHandler = createManagementNetworkHandler();
            // Runs after the handler exists because it registers the machine on that handler.
            registerLocations();
        }
        
        /**
         * Stubs submit so that any Runnable the handler submits runs at once on the calling
         * thread. The effects are then visible when the call returns, and it returns null in place
         * of a future.
         */
        public void mockExecutionManager() {
            ExecutionManager execMgr = mock(ExecutionManager.class);
            when(mgmt.getExecutionManager()).thenReturn(execMgr);
            // run submitted tasks synchronously
            when(execMgr.submit((Runnable) any())).thenAnswer(new Answer<Void>() {
                @Override
                public Void answer(InvocationOnMock invocation) throws Throwable {
                    Runnable r = invocation.getArgument(0);
                    r.run();
                    return null;
                }
            });
        }

        /**
         * Each test's actions. Any extension calls made here are verified together with those from
         * setup.
         */
        protected abstract void doTest();
        
        /**
         * Default expectation: both groups are created, then every expected permission is added to
         * the ingress group in getExpectedPermissions order.
         */
        protected void verifyCalls() {
            orderedVerify.verify(sge).createSecurityGroup(ingressGroupName, region);
            orderedVerify.verify(sge).createSecurityGroup(mgmtGroupName, region);
            for(IpPermission perm : getExpectedPermissions()) {
                orderedVerify.verify(sge).addIpPermission(perm, ingressGroup);
            }
        }
        
        public List<IpPermission> getExpectedPermissions() {
            SecurityGroupRules sgr = SecurityGroupRules.newInstance(region);
             MutableList.Builder<IpPermission> expectedPermissions = MutableList.<IpPermission>builder()
                .addAll(sgr.allFrom(mgmtGroup));
            expectedPermissions.addAll(getExpectedPermissions(sgr));
             return expectedPermissions.build();
        }
        
        /**
         * Hook for how the HA rules are grouped. The base version passes all member CIDRs to one
         * allFrom call.
         */
        public Collection<IpPermission> getExpectedPermissions(SecurityGroupRules sgr) {
            return sgr.allFrom(getExpectedHaAddresses());
        }

        /**
         * An InOrder made now still covers every sge call since the mock was created, so calls
         * made during setup are included.
         */
        protected void verify() {
            this.orderedVerify = inOrder(sge);
            verifyCalls();
            // Fails if any sge call was not matched by verifyCalls.
            orderedVerify.verifyNoMoreInteractions();
        }

        protected MutableSet<Cidr> getExpectedHaAddresses() {
            MutableSet<Cidr> members = MutableSet.of();
            for(String member: haMembers) {
                members.add(new Cidr(member + "/32"));
            }
            return members;
        }

        /**
         * Gives the handler the starting member set straight away, which is why tests such as
         * testHaJoin need no action in doTest.
         */
        protected ManagementNetworkHandler createManagementNetworkHandler() {
            ManagementNetworkHandler instance = new ManagementNetworkHandler(mgmt);
            instance.onMembersChange(mgmt, haMembers);
            return instance;
        }

        /**
         * Empty by default, meaning no HA cluster.
         */
        protected Set<String> getInitialHaMembers() {
            return ImmutableSet.of();
        }

        /**
         * Registers the machine whose parent is entityLocation and whose node sits in region.
         */
        protected void registerLocations() {
            managementNetworkHandler.registerEntityMachineLocation(machineLocation);
        }

        protected void setupSecurityGroupExtension() {
            when(sge.createSecurityGroup(ingressGroupName, region)).thenReturn(ingressGroup);
            when(sge.createSecurityGroup(mgmtGroupName, region)).thenReturn(mgmtGroup);
            // The listing returns both groups, so a lookup by location sees the management group.
            when(sge.listSecurityGroupsInLocation(region)).thenReturn(ImmutableSet.of(ingressGroup, mgmtGroup));
        }

        /**
         * Uses mgmtGroupName, so getManagementGroupName must already have run. With the mocked
         * plane id the name is "jclouds#management-plane-id".
         */
        protected SecurityGroup createManagementSecurityGroup() {
            SecurityGroup mgmtGroup = new SecurityGroupBuilder()
                .ids("sg-region/mgmt-security-group-id")
                .name("jclouds#" + mgmtGroupName)
                .location(region)
                .build();
            return mgmtGroup;
        }

        /**
         * Subclasses override this to start with rules already present. With the default plane id
         * the name is "jclouds#management-ingress-plane-id".
         */
        protected SecurityGroup createIngressSecurityGroup() {
            SecurityGroup ingressGroup = new SecurityGroupBuilder()
                .ids("sg-region/ingress-security-group-id")
                .name("jclouds#" + ingressGroupName)
                .location(region)
                .build();
            return ingressGroup;
        }

        /**
         * Depends on the mocked plane id being present. "plane-id" gives "management-plane-id".
         */
        protected String getManagementGroupName() {
            return "management-" + mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
        }

        /**
         * The mocked plane id "plane-id" gives "management-ingress-plane-id".
         */
        protected String getIngressGroupName() {
            return "management-ingress-" + mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
        }

        /**
         * Completes the chain from machine to extension: the machine's parent is entityLocation,
         * which returns cs, and cs returns sge. The node's location is region.
         */
        protected JcloudsMachineLocation mockMachineLocation() {
            JcloudsMachineLocation machineLocation = mock(JcloudsMachineLocation.class);
            when(machineLocation.getParent()).thenReturn(entityLocation);
            when(machineLocation.getOptionalNode()).thenReturn(Optional.of(nodeMeta));
            return machineLocation;
        }

        /**
         * Returns region as the node's location, the same object the extension stubs are keyed on.
         */
        protected NodeMetadata mockNodeMetadata() {
            NodeMetadata nodeMeta = mock(NodeMetadata.class);
            when(nodeMeta.getLocation()).thenReturn(region);
            return nodeMeta;
        }

        /**
         * Returns mgmt as the location's management context, the same mock the handler was built
         * with.
         */
        protected JcloudsLocation mockEntityLocation() {
            JcloudsLocation entityLocation = mock(JcloudsLocation.class);
            when(entityLocation.getComputeService()).thenReturn(cs);
            when(entityLocation.getManagementContext()).thenReturn(mgmt);
            return entityLocation;
        }

        /**
         * A plain region-scoped jclouds Location. Stubbed calls match it by equality.
         */
        protected Location createRegion() {
            Location region = new LocationBuilder()
                .scope(LocationScope.REGION)
                .id("region")
                .description("dummy region")
                .build();
            return region;
        }

        protected ComputeService mockComputeService() {
            ComputeService cs = mock(ComputeService.class);
            // Wraps sge in a present Optional, so the extension is always available to anything
            // that asks cs.
            when(cs.getSecurityGroupExtension()).thenReturn(Optional.of(sge));
            return cs;
        }

        /**
         * Left unstubbed here. setupSecurityGroupExtension adds the stubs once the groups exist.
         */
        protected SecurityGroupExtension mockSecurityGroupExtension() {
            SecurityGroupExtension sge = mock(SecurityGroupExtension.class);
            return sge;
        }

        protected ManagementContext mockManagementContext() {
            ManagementContext mgmt = mock(ManagementContext.class);
            // A present plane id is required, because both group-name builders call get() on it.
            when(mgmt.getManagementPlaneIdMaybe()).thenReturn(Maybe.of("plane-id"));
            when(mgmt.getHighAvailabilityManager()).thenReturn(haMgr);
            when(mgmt.getLocationManager()).thenReturn(locationMgr);
            // An empty properties object, so any config lookup sees no values set.
            when(mgmt.getConfig()).thenReturn(BrooklynProperties.Factory.newEmpty());
            return mgmt;
        }
        
        
        /**
         * Reports this node as MASTER and returns no sync record.
         */
        protected HighAvailabilityManager mockHighAvailabilityManager() {
            HighAvailabilityManager haMgr = mock(HighAvailabilityManager.class);
            when(haMgr.getNodeState()).thenReturn(ManagementNodeState.MASTER);
            when(haMgr.getLastManagementPlaneSyncRecord()).thenReturn(null);
            return haMgr;
        }

        /**
         * A bare mock: every call returns Mockito's default value.
         */
        protected LocationManager mockLocationManager() {
            LocationManager locationMgr = mock(LocationManager.class); 
            return locationMgr;
        }
    }
}
