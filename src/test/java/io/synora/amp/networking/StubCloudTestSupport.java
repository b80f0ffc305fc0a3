/*
 * Base class for tests that run a Brooklyn app on jclouds locations whose compute services come
 * from StubCloudComputeServiceRegistry. Each test method gets a fixed external address in Utils,
 * and the previous supplier is put back afterwards. Subclasses build locations with newLocation
 * and secured entities with secured and ingress, then start and stop them through the app.
 */
package io.synora.amp.networking;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import io.synora.amp.networking.NetworkSecurityCustomizer.Enforcement;
import io.synora.amp.networking.stubs.StubCloudComputeServiceRegistry;
import io.synora.amp.networking.utils.Utils;

import java.util.Collection;
import java.util.Map;

import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.core.entity.BrooklynConfigKeys;
import org.apache.brooklyn.core.mgmt.internal.LocalManagementContext;
import org.apache.brooklyn.core.test.BrooklynAppUnitTestSupport;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.collections.MutableMap;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.apache.brooklyn.util.core.internal.ssh.RecordingSshTool;
import org.apache.brooklyn.util.net.Cidr;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

/**
 * Brooklyn with the stand-in clouds (stubs/), as the example blueprint sets them up.
 */
public abstract class StubCloudTestSupport extends BrooklynAppUnitTestSupport {

    /**
     * The supplier Utils held before setUp. tearDown puts it back so that the fixed address does
     * not carry over into other test classes.
     */
    private Supplier<Cidr> origAddressSupplier;

    @BeforeMethod(alwaysRun = true)
    @Override
    public void setUp() throws Exception {
        // The swap comes before super.setUp(), so the fixed address is already in place when the
        // base class builds the management context and the app.
        origAddressSupplier = fixExternalAddress();
        super.setUp();
        // Without persistence the test context has no plane id; the handlers' names need one.
        ((LocalManagementContext) mgmt).generateManagementPlaneId();
    }

    @AfterMethod(alwaysRun = true)
    @Override
    public void tearDown() throws Exception {
        // The finally puts the supplier back even when the base teardown throws.
        try {
            super.tearDown();
        } finally {
            Utils.LOCALHOST_ADDRESS_SUPPLIER = origAddressSupplier;
        }
    }

    /**
     * Puts a fixed external address in place of the lookup, and returns the supplier to put back.
     */
    public static Supplier<Cidr> fixExternalAddress() {
        // Handing back the previous supplier lets a caller outside this class undo the change the
        // same way tearDown does.
        Supplier<Cidr> orig = Utils.LOCALHOST_ADDRESS_SUPPLIER;
        Utils.LOCALHOST_ADDRESS_SUPPLIER = Suppliers.ofInstance(new Cidr("198.51.100.1/32"));
        return orig;
    }

    public static JcloudsLocation newLocation(ManagementContext mgmt, String spec) throws Exception {
        // Each call makes its own StubCloudComputeServiceRegistry. RecordingSshTool and the false
        // waitForSshable, pollForFirstReachableAddress and lookupAwsHostname flags mean
        // provisioning never waits on SSH or on finding a reachable address. Azure's default
        // network is turned off.
        return (JcloudsLocation) mgmt.getLocationRegistry().getLocationManaged(spec, MutableMap.builder()
                .put("jclouds.computeServiceRegistry", new StubCloudComputeServiceRegistry())
                .put("identity", "stub-identity")
                .put("credential", "stub-credential")
                .put("sshToolClass", RecordingSshTool.class.getName())
                .put("waitForSshable", false)
                .put("pollForFirstReachableAddress", false)
                .put("lookupAwsHostname", false)
                .put("azure.arm.default.network.enabled", false)
                .build());
    }

    /**
     * Enforcement is always set. A null networks or ingress list leaves that key unset instead of
     * configuring null. The entity skips on-box base directory resolution and SSH monitoring, so
     * starting it needs no real machine.
     */
    public static EntitySpec<EmptySoftwareProcess> secured(Collection<String> networks, Collection<? extends Map<String, ?>> ingress,
                                                           Enforcement enforcement) {
        ConfigBag config = ConfigBag.newInstance().configure(NetworkSecurityCustomizer.ENFORCEMENT, enforcement);
        if (networks != null) config.configure(NetworkSecurityCustomizer.NETWORKS, networks);
        if (ingress != null) config.configure(NetworkSecurityCustomizer.NETWORKS_INGRESS, ingress);
        return EntitySpec.create(EmptySoftwareProcess.class)
                .configure(BrooklynConfigKeys.SKIP_ON_BOX_BASE_DIR_RESOLUTION, true)
                .configure(EmptySoftwareProcess.USE_SSH_MONITORING, false)
                .addInitializer(new NetworkSecurityCustomizer(config));
    }

    public static Map<String, Object> ingress(String network, Object exposing) {
        return MutableMap.<String, Object>of("network", network, "exposing", exposing);
    }
}
