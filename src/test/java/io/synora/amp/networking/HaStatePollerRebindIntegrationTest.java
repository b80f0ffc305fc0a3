/*
 * Starts a test application on a stubbed jclouds location with a NetworkSecurityCustomizer
 * attached, rebinds to a new management context, and checks that the rebound customizer still adds
 * an ingress rule when the node's external address changes. The own address comes from a static
 * supplier in Utils, which setUp replaces by reflection with a settable one and tearDown restores.
 * SpyingComputeServiceRegistry wraps each compute service so that its security group extension is
 * one shared mock. That mock answers creation of the management and ingress groups with groups
 * built by the same helpers the test uses for verification. New management contexts get HA
 * disabled, and the test waits for the rebound node to report MASTER before it changes the
 * address.
 */
package io.synora.amp.networking;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.synora.amp.networking.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityMode;
import org.apache.brooklyn.api.mgmt.ha.ManagementNodeState;
import org.apache.brooklyn.core.entity.BrooklynConfigKeys;
import org.apache.brooklyn.core.location.Machines;
import org.apache.brooklyn.core.mgmt.internal.LocalManagementContext;
import org.apache.brooklyn.core.mgmt.rebind.RebindOptions;
import org.apache.brooklyn.core.test.entity.TestApplication;
import org.apache.brooklyn.core.test.entity.TestApplicationNoEnrichersImpl;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.JcloudsLocationConfig;
import org.apache.brooklyn.location.jclouds.JcloudsLocationCustomizer;
import org.apache.brooklyn.location.jclouds.JcloudsRebindStubUnitTest;
import org.apache.brooklyn.location.jclouds.StubbedComputeServiceRegistry;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.SecurityGroupBuilder;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.net.domain.IpProtocol;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class HaStatePollerRebindIntegrationTest extends JcloudsRebindStubUnitTest {

   /**
    * Region with an aws-ec2 provider parent. It is used both when stubbing group creation and when
    * building the expected groups, so the mock arguments match.
    */
   private static final Location REGION_US_EAST_1 = new LocationBuilder().scope(LocationScope.REGION).id("us-east-1").description("us-east-1").parent(
            new LocationBuilder().scope(LocationScope.PROVIDER).id("aws-ec2").description("aws-ec2").build()).build();

    private NetworkSecurityCustomizer customizer;
    private JcloudsLocation origLoc;
    private SettableAddressSupplier settableAddressSupplier;
    private Supplier<Cidr> origAddressSupplier;

    /**
     * Hands out stubbed compute services whose security group extension is a single mock, shared
     * across every call.
     */
    private static final class SpyingComputeServiceRegistry extends StubbedComputeServiceRegistry {
        private String planeId;
        private SecurityGroupExtension sge;

        private SpyingComputeServiceRegistry(final ManagementContext mgmt, NodeCreator nodeCreator) throws Exception {
            super(nodeCreator, false);
            // planeId must be set before the extension mock is built, because the stubbed group
            // names embed it; get throws if the plane id is absent.
            planeId = mgmt.getManagementPlaneIdMaybe().get().toLowerCase();
            sge = mockSecurityGroupExtension();
        }
        
        
        @Override public ComputeService findComputeService(ConfigBag conf, boolean allowReuse) {
            // The stub is spied rather than replaced, so every other call still reaches the
            // stubbed service.
            ComputeService stubbedComputeService = super.findComputeService(conf, allowReuse);
            return mockSecurityGroupExtension(stubbedComputeService);
        }

        public ComputeService mockSecurityGroupExtension(ComputeService stubbedComputeService) {
            ComputeService spyComputeService = Mockito.spy(stubbedComputeService);
            Mockito.doReturn(Optional.of(sge)).when(spyComputeService).getSecurityGroupExtension();
            return spyComputeService;
        }
        
        /**
         * Group creation is stubbed only for names without the jclouds# prefix in the us-east-1
         * region. With plane id abc, creating management-abc returns the group named
         * jclouds#management-abc. Any other name or location gets Mockito's default null.
         */
        public SecurityGroupExtension mockSecurityGroupExtension() {
            SecurityGroupExtension sge = Mockito.mock(SecurityGroupExtension.class);
            final SecurityGroup managementGroup = getManagementGroup(planeId);
            Mockito.when(sge.createSecurityGroup(managementGroup.getName().replace("jclouds#", ""), REGION_US_EAST_1)).thenReturn(managementGroup);
            final SecurityGroup ingressGroup = getIngressGroup(planeId, managementGroup);
            Mockito.when(sge.createSecurityGroup(ingressGroup.getName().replace("jclouds#", ""), REGION_US_EAST_1)).thenReturn(ingressGroup);
            return sge;
        }
    }
    
    /**
     * The address field is read on every get, so setExternalAddress changes what later polls see
     * without replacing the supplier.
     */
    private static class SettableAddressSupplier implements Supplier<Cidr> {
        Cidr address;
        @Override public Cidr get() {return address;}
    }
    
    @Override
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        // The current supplier is saved before anything else so that tearDown can put it back.
        origAddressSupplier = Utils.LOCALHOST_ADDRESS_SUPPLIER;
        super.setUp();
        settableAddressSupplier = new SettableAddressSupplier();
        setExternalAddressSupplier(settableAddressSupplier);
        setExternalAddress("1.1.1.1");
    }
    
    public void setExternalAddress(String address) {
        settableAddressSupplier.address = new Cidr(address + "/32");
    }
    
    /**
     * The field is not final, so set() can replace it (Java 17 no longer lets a test clear FINAL).
     */
    public void setExternalAddressSupplier(Supplier<Cidr> newSupplier) throws NoSuchFieldException, IllegalAccessException {
        // The field is static, so set is given null as its target instance.
        Field addressSupplierField = Utils.class.getDeclaredField("LOCALHOST_ADDRESS_SUPPLIER");
        addressSupplierField.setAccessible(true);
        addressSupplierField.set(null, newSupplier);
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // Restores the static supplier so that later tests in the same JVM do not see the settable
        // one.
        setExternalAddressSupplier(origAddressSupplier);
        origAddressSupplier = null;
        super.tearDown();
    }

    @Override
    protected TestApplication createApp() {
        this.nodeCreator = newNodeCreator();
        try {
            // The registry is built against the original context, so its plane id matches the
            // groups checked after rebind; the location built on it is also spied.
            this.computeServiceRegistry = new SpyingComputeServiceRegistry(origManagementContext, nodeCreator);
            this.origLoc = Mockito.spy(newJcloudsLocation(computeServiceRegistry));
        } catch(Exception e) {
            Exceptions.propagate(e);
        }
        
        // One customizer instance, built from an empty config bag, becomes an initializer of the
        // child entity. getCustomizer later expects it as the only customizer on the child's
        // machine location.
        customizer = new NetworkSecurityCustomizer(ConfigBag.newInstance());
        EntitySpec<TestApplication> spec = 
                EntitySpec.create(TestApplication.class, TestApplicationNoEnrichersImpl.class).
                child(EntitySpec.create(EmptySoftwareProcess.class).
                        configure(BrooklynConfigKeys.SKIP_ON_BOX_BASE_DIR_RESOLUTION, true).
                        configure(EmptySoftwareProcess.USE_SSH_MONITORING, false).
                        addInitializer(customizer));
        TestApplication entity = origManagementContext.getEntityManager().createEntity(spec);
        return entity;
    }
    
    @Override
    protected LocalManagementContext createNewManagementContext(File mementoDir, HighAvailabilityMode haMode, Map<?,?> additionalProperties) {
        LocalManagementContext newMgmt = super.createNewManagementContext(mementoDir, haMode, additionalProperties);
        // This applies to every management context the fixture creates, including the one that
        // rebind builds.
        newMgmt.getHighAvailabilityManager().disabled(true);
        return newMgmt;
    }
    
 

    @Test
    public void testRebind() throws Exception {
        ((TestApplication) origApp).start(ImmutableList.of(origLoc));
 Asserts.assertEquals(origManagementContext.getHighAvailabilityManager().getNodeState(),ManagementNodeState.MASTER);
        final Object origCustomizer = getCustomizer(origApp);
 Assert.assertNotNull(origCustomizer, "origCustomizer is null");
 // Terminating the original context leaves only the rebound one running, so any ingress rule seen
 // afterwards must come from the rebound customizer.
 rebind(RebindOptions.create().terminateOrigManagementContext(true));
        Asserts.succeedsEventually(new Runnable() {
            @Override public void run() {
                Asserts.assertEquals(newManagementContext.getHighAvailabilityManager().getNodeState(),ManagementNodeState.MASTER);
            }

        });
        // Exactly one JcloudsLocation is expected on the rebound app, and the test verifies
        // against the extension its compute service returns.
        JcloudsLocation newLoc = Machines.findUniqueElement(((TestApplication) newApp).getLocations(), JcloudsLocation.class).get();
        final SecurityGroupExtension sge = newLoc.getComputeService().getSecurityGroupExtension().get();
        final SecurityGroupRules sgr = SecurityGroupRules.newInstance(REGION_US_EAST_1);
        // Group names are rebuilt from the original plane id, which must equal the one the
        // registry used when stubbing.
        String planeId = origManagementContext.getManagementPlaneIdMaybe().get().toLowerCase();
        final SecurityGroup managementGroup = getManagementGroup(planeId);
        final SecurityGroup ingressGroup = getIngressGroup(planeId, managementGroup);
        // Changing the supplier's address after rebind is what should make the poller request a
        // new rule.
        setExternalAddress("2.2.2.2");
        Asserts.succeedsEventually(new Runnable() {
            @Override public void run() {
                Mockito.verify(sge).addIpPermission(sgr.allFrom(new Cidr("2.2.2.2/32"), IpProtocol.TCP),ingressGroup);
            }
        });
        Object newCustomizer = getCustomizer(newApp);
        Assert.assertNotNull(newCustomizer, "customizer rebinded as null");

    }

    /**
     * Ingress group for a plane: the name is management-ingress-<planeId>, the id is prefixed by
     * us-east-1/, the display name is prefixed by jclouds#, and it holds one allFrom permission
     * referencing the management group.
     */
    private static SecurityGroup getIngressGroup(String planeId, final SecurityGroup managementGroup) {
        SecurityGroupRules sgr = SecurityGroupRules.newInstance(REGION_US_EAST_1);
        String ingressGroupName = "management-ingress-"+planeId;
        SecurityGroup ingressGroup = new SecurityGroupBuilder().ids("us-east-1/"+ingressGroupName).name("jclouds#"+ingressGroupName).location(REGION_US_EAST_1)
                .ipPermissions(sgr.allFrom(managementGroup)).build();
        return ingressGroup;
    }

    /**
     * With plane id abc this yields id us-east-1/management-abc and name jclouds#management-abc,
     * with no permissions.
     */
    private static SecurityGroup getManagementGroup(String planeId) {
        String managementGroupName = "management-"+planeId;
        SecurityGroup managementGroup = new SecurityGroupBuilder().ids("us-east-1/"+managementGroupName).name("jclouds#"+managementGroupName).location(REGION_US_EAST_1).build();
        return managementGroup;
    }

    public Object getCustomizer(Entity app) {
        // getOnlyElement throws unless the app has exactly one child and that child has exactly
        // one location.
        org.apache.brooklyn.api.location.Location origMachineLoc = Iterables.getOnlyElement(Iterables.getOnlyElement(app.getChildren()).getLocations());
        @SuppressWarnings("unchecked")
        Collection<JcloudsLocationCustomizer> childCustomizers = origMachineLoc.getConfig(JcloudsLocationConfig.JCLOUDS_LOCATION_CUSTOMIZERS);
        // This also throws unless exactly one customizer is configured on that location.
        Object origCustomizer = Iterables.getOnlyElement(childCustomizers);
        return origCustomizer;
    }

}
