/*
 * Runs the security-group cleanup checks against a location defined in a local .bom catalogue
 * file, with "-" as the jclouds name delimiter.
 */
package io.synora.amp.networking.cleanup;

import java.io.File;
import java.io.IOException;

import org.apache.brooklyn.camp.brooklyn.test.lite.CampPlatformWithJustBrooklynMgmt;
import org.apache.brooklyn.core.mgmt.internal.LocalManagementContext;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.testng.annotations.Test;
import org.testng.reporters.Files;

/**
 The test creates a non persistent catalogue entry for the location it uses,
 read from a local .bom file.
 */
public class OpenstackRebindAndCleanupLiveTest extends SecurityGroupRebindAndCleanupLiveTest {

    /**
     * Passing "-" makes expected names read like jclouds-management-<planeId>.
     */
    public OpenstackRebindAndCleanupLiveTest(String jcloudsDelimiter) {
        super("-");
    }

    @Override
    protected LocalManagementContext createOrigManagementContext() {
        // The CAMP platform is set up on the original management context so that the catalogue
        // item added in getLocationName can be resolved as a location.
        LocalManagementContext mgmt = super.createOrigManagementContext();

        // To enable deployment of catalogue entities
        new CampPlatformWithJustBrooklynMgmt(mgmt);

        return mgmt;
    }

    @Override
    protected String getLocationName() {
        // Adds the .bom file's items to the catalogue before returning the item name that
        // getLocationSpec resolves; a read failure is rethrown unchecked through
        // Exceptions.propagate.
        try {
            String loc = Files.readFile(new File("<path to>/blueprint-qa-seed/data/locations/bluemix-lon-pub-no-security-group-centos7.bom"));
            mgmt().getCatalog().addItems(loc);
            return "ibm-bluemix-lon-pub-no-security-groups-centos7";
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }

    }

    @Override
    @Test(groups = "Live")
    public void testRebindAndCleanup() throws Exception {
        super.testRebindAndCleanup();
    }
}
