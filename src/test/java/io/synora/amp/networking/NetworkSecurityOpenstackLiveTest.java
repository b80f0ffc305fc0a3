/*
 * Runs the shared network-security scenario on OpenStack in region RegionOne. Expected group names
 * carry a "jclouds-" prefix, and the inherited CentOS 6 test is overridden to run nothing.
 */
package io.synora.amp.networking;

import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.entity.AbstractOpenstackLiveTest;

public class NetworkSecurityOpenstackLiveTest extends AbstractOpenstackLiveTest {
    
    /**
     * This differs from the EC2 prefix "jclouds#", so group names must be built per cloud.
     */
    public static final String JCLOUDS_PREFIX = "jclouds-";

    @Override
    public void test_Centos_6() throws Exception {
    }

    @Override
    protected void doTest(Location loc) throws Exception {
        NetworkSecurityLiveTestRunner securityNetworkLiveTest = new NetworkSecurityLiveTestRunner("RegionOne", JCLOUDS_PREFIX);
        securityNetworkLiveTest.addAndSecureAndRemoveEntities(app, loc);
    }
}
