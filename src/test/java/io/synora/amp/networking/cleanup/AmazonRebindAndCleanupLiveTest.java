package io.synora.amp.networking.cleanup;

import org.testng.annotations.Test;

/**
 * To run the following properties must be set in BROOKLYN_PROPERTIES:
 <br/>
 brooklyn.location.named.aws-ec2=<IDENTITY>
 <br/>
 brooklyn.location.named.aws-ec2.[KEY]=[VALUE]
 */
public class AmazonRebindAndCleanupLiveTest extends SecurityGroupRebindAndCleanupLiveTest {


    /**
     * "#" goes between "jclouds" and the rest of each expected group name, e.g.
     * "jclouds#management-<planeId>".
     */
    public AmazonRebindAndCleanupLiveTest() {
        super("#");
    }

    @Override
    protected String getLocationName() {
        return "aws-ec2";
    }

    @Override
    @Test(groups = "Live")
    public void testRebindAndCleanup() throws Exception {
        super.testRebindAndCleanup();
    }
}
