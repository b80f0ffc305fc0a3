/*
 * Runs the shared security-group deletion scenario against EC2 on a single operating system image.
 * doTest hands the app and location to SecurityGroupDeleterLiveTestRunner, with the "us-east-1"
 * region, the "jclouds#" prefix and the delete timeout from the app's
 * SecurityGroupHandler.NETWORK_DELETE_TIMEOUT config. The other per-OS test methods of the base
 * class are replaced with empty bodies, so only test_Ubuntu_12_0 still reaches doTest.
 */
package io.synora.amp.networking;

import io.synora.amp.networking.impl.securitygroup.SecurityGroupHandler;

import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.entity.AbstractEc2LiveTest;
import org.apache.brooklyn.util.time.Duration;
import org.testng.annotations.Test;

@Test(groups="Live")
public class SecurityGroupDeleterEc2LiveTest extends AbstractEc2LiveTest {

    public final static String JCLOUDS_PREFIX = "jclouds#";

    @Override
    protected void doTest(Location loc) throws Exception {
        SecurityGroupDeleterLiveTestRunner testRunner = new SecurityGroupDeleterLiveTestRunner("us-east-1", JCLOUDS_PREFIX,
                app.config().get(SecurityGroupHandler.NETWORK_DELETE_TIMEOUT));
        testRunner.addSecurityGroupThenDeleteIt(app, loc);
    }

    /* Only interested in one operating system, stub out all the others */
    public void test_Debian_6() throws Exception {}

    public void test_Debian_7_2() throws Exception {}

    public void test_Debian_7() throws Exception {}

    public void test_Ubuntu_10_0() throws Exception {}

    @Override
    public void test_Ubuntu_12_0() throws Exception {
        // Delegating to the base implementation keeps this image as the only one that provisions a
        // machine and runs the scenario.
        super.test_Ubuntu_12_0();
    }

    public void test_CentOS_6_3() throws Exception {}

    public void test_CentOS_5() throws Exception {}

    public void test_Red_Hat_Enterprise_Linux_6() throws Exception {}

    public void test_Suse_11sp3() throws Exception {}

}
