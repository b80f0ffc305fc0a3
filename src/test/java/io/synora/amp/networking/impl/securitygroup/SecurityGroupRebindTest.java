/*
 * Checks that groups made before a Brooklyn rebind are still deleted when the entities stop after
 * it. The test makes the location in the original management context, starts a secured web entity,
 * and records one more group in the entity's ENTITY_NETWORKS sensor. After rebind() it works only
 * with newApp and the location found among newApp's locations. fixExternalAddress replaces the
 * static Utils.LOCALHOST_ADDRESS_SUPPLIER, and tearDown puts the old supplier back.
 */
package io.synora.amp.networking.impl.securitygroup;

import static io.synora.amp.networking.StubCloudTestSupport.fixExternalAddress;
import static io.synora.amp.networking.StubCloudTestSupport.newLocation;
import static io.synora.amp.networking.StubCloudTestSupport.secured;
import static io.synora.amp.networking.impl.securitygroup.SecurityGroupHandlerTest.groups;
import static io.synora.amp.networking.impl.securitygroup.SecurityGroupHandlerTest.sge;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import io.synora.amp.networking.NetworkSecurityCustomizer.Enforcement;
import io.synora.amp.networking.utils.Utils;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.core.location.Machines;
import org.apache.brooklyn.core.mgmt.rebind.RebindTestFixtureWithApp;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.net.Cidr;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * After a restart with persistence the machines are registered again, so release still
 * deletes what the entities held, legacy sensors included.
 */
public class SecurityGroupRebindTest extends RebindTestFixtureWithApp {

    private Supplier<Cidr> origAddressSupplier;

    @BeforeMethod(alwaysRun = true)
    @Override
    public void setUp() throws Exception {
        // Called before super.setUp; the supplier it returns is kept so tearDown can restore it.
        origAddressSupplier = fixExternalAddress();
        super.setUp();
    }

    @AfterMethod(alwaysRun = true)
    @Override
    public void tearDown() throws Exception {
        try {
            super.tearDown();
        } finally {
            // In finally, so the static supplier shared by all tests is restored even when
            // tearDown throws.
            Utils.LOCALHOST_ADDRESS_SUPPLIER = origAddressSupplier;
        }
    }

    @Test
    public void testReleaseAfterRebindDeletesGroups() throws Exception {
        JcloudsLocation loc = newLocation(origManagementContext, "jclouds:aws-ec2:us-east-1");
        EmptySoftwareProcess web = origApp.createAndManageChild(secured(ImmutableList.of("web"), null, Enforcement.MANDATORY));
        // A group that an older version recorded in the entity's legacy sensor.
        String legacy = "jclouds#legacy-" + origApp.getId();
        sge(loc).createSecurityGroup(legacy, Utils.getRegion(loc));
        origApp.start(ImmutableList.of(loc));
        // Set after start, so the recorded group is in the persisted state when rebind() runs.
        web.sensors().set(SecurityGroupHandler.ENTITY_NETWORKS, ImmutableSet.of(legacy));

        rebind();
        Entity newWeb = Iterables.getOnlyElement(newApp.getChildren());
        // After rebind the sensor is null.
        Assert.assertNull(newWeb.sensors().get(SecurityGroupHandler.ENTITY_NETWORKS));
        JcloudsLocation newLoc = Machines.findUniqueElement(newApp.getLocations(), JcloudsLocation.class).get();
        // Four groups: web, the two management groups, and the legacy group.
        Assert.assertEquals(groups(newLoc).size(), 4, "groups after rebind: " + groups(newLoc).keySet());

        newApp.stop();
        // Stopping the new app deletes all four, the legacy group included.
        Assert.assertEquals(groups(newLoc), ImmutableMap.of());
    }
}
