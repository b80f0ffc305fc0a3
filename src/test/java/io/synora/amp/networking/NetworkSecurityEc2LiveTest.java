/*
 * Runs the shared network-security live scenario on EC2 in region us-east-1, as part of the Live
 * TestNG group. doTest builds a NetworkSecurityLiveTestRunner with this cloud's region and
 * group-name prefix, then runs its add, secure and remove checks on the given app and location.
 */
package io.synora.amp.networking;

import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.entity.AbstractEc2LiveTest;
import org.testng.annotations.Test;

@Test(groups="Live")
public class NetworkSecurityEc2LiveTest extends AbstractEc2LiveTest {
    
    /**
     * Prefix that the runner puts in front of each expected security group name on EC2; the
     * OpenStack test uses "jclouds-" instead.
     */
    public static final String JCLOUDS_PREFIX = "jclouds#";
    
    @Override
    protected void doTest(Location loc) throws Exception {
        // The region is also used to find leftover groups after stop, so it must be the region the
        // location creates groups in.
        NetworkSecurityLiveTestRunner securityNetworkLiveTest = new NetworkSecurityLiveTestRunner("us-east-1", JCLOUDS_PREFIX);
        securityNetworkLiveTest.addAndSecureAndRemoveEntities(app, loc);
    }

    // Only Ubuntu 12 is exercised; the other distros are no-ops.
    
    @Override public void test_Debian_6() throws Exception { }
    @Override public void test_Debian_7_2() throws Exception { }
    @Override public void test_Debian_7() throws Exception { }
    @Override public void test_Ubuntu_10_0() throws Exception { }
    /**
     * This is the only distro test that still calls the inherited test body.
     */
    @Override public void test_Ubuntu_12_0() throws Exception { super.test_Ubuntu_12_0(); }
    @Override public void test_CentOS_6_3() throws Exception { }
    @Override public void test_CentOS_5() throws Exception { }
    @Override public void test_Red_Hat_Enterprise_Linux_6() throws Exception { }
    @Override public void test_Suse_11sp3() throws Exception { }
}
