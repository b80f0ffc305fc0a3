/*
 * Runs the shared security-group deletion scenario against OpenStack. doTest passes the
 * "RegionOne" region, the "jclouds-" prefix and the app's
 * SecurityGroupHandler.NETWORK_DELETE_TIMEOUT to SecurityGroupDeleterLiveTestRunner, which
 * provisions a machine and checks each deletion step.
 */
package io.synora.amp.networking;

import io.synora.amp.networking.impl.securitygroup.SecurityGroupHandler;

import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.entity.AbstractOpenstackLiveTest;
import org.apache.brooklyn.util.time.Duration;
import org.testng.annotations.Test;

@Test(groups="Live")
public class SecurityGroupDeleterOpenstackLiveTest extends AbstractOpenstackLiveTest {

    public final static String JCLOUDS_PREFIX = "jclouds-";

    // ignore these as we only want to test a single OS
    @Override
    public void test_Centos_6() throws Exception {}


    /**
     * The test_Centos_6 override above has an empty body, so that image never reaches this method.
     */
    @Override
    protected void doTest(Location loc) throws Exception {
        SecurityGroupDeleterLiveTestRunner testRunner = new SecurityGroupDeleterLiveTestRunner(
                "RegionOne", JCLOUDS_PREFIX, app.config().get(SecurityGroupHandler.NETWORK_DELETE_TIMEOUT));
        testRunner.addSecurityGroupThenDeleteIt(app, loc);
    }

}
