/*
 * Checks that a resource acquired through ResourceRegistry on an application survives a request to
 * switch the node to standby high-availability mode. The node still reports MASTER after the
 * request. The app is then looked up again by id and its registry is rebound. The resource is
 * still found and can be released as the last reference. Each test gets a freshly started
 * management context, and its entities are destroyed afterwards.
 */
package io.synora.amp.networking.resource;

import java.io.File;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.mgmt.ManagementContext;
import org.apache.brooklyn.api.mgmt.ha.HighAvailabilityMode;
import org.apache.brooklyn.api.mgmt.ha.ManagementNodeState;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.core.internal.BrooklynProperties;
import org.apache.brooklyn.core.mgmt.internal.LocalManagementContext;
import org.apache.brooklyn.core.mgmt.persist.PersistMode;
import org.apache.brooklyn.core.mgmt.rebind.RebindTestUtils;
import org.apache.brooklyn.core.server.BrooklynServerConfig;
import org.apache.brooklyn.entity.stock.BasicApplication;
import org.apache.brooklyn.util.os.Os;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DemotionTest {
    /**
     * Shared by setUp, the test and tearDown; tearDown checks for null because alwaysRun lets it
     * run even when setUp failed.
     */
    private ManagementContext mgmt;

    @BeforeMethod(alwaysRun = true)
    public void setUp() {
        // The false argument turns persistence backups off.
        mgmt = createManagementContext(PersistMode.AUTO, HighAvailabilityMode.MASTER, false);
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() {
        if (mgmt != null) Entities.destroyAll(mgmt);
    }

    /**
     * Returns an already started context that persists to a new temp dir every millisecond, with
     * an empty catalog and no OSGi.
     */
    protected LocalManagementContext createManagementContext(PersistMode persistMode, HighAvailabilityMode haMode, boolean backedUp) {
        // The same directory serves as both the persistence store and the backups directory.
        File mementoDir = Os.newTempDir(getClass());
        BrooklynProperties props = BrooklynProperties.Factory.newEmpty();
        // Stored through the plain map put, keyed by the config key object itself
        props.put((Object) BrooklynServerConfig.PERSISTENCE_BACKUPS_DIR, (Object) mementoDir);
        LocalManagementContext mgmt = RebindTestUtils.managementContextBuilder(mementoDir, getClass().getClassLoader())
                .persistPeriodMillis(1)
                .persistMode(persistMode)
                .haMode(haMode)
                .enablePersistenceBackups(backedUp)
                .emptyCatalog(true)
                .properties(props)
                .setOsgiEnablementAndReuse(false, false)
                .buildStarted();
        return mgmt;
    }

    @Test
    public void testDemotionEvictsReferences() {
        Application preDemoteApp = mgmt.getEntityManager().createEntity(EntitySpec.create(BasicApplication.class));
        String appId = preDemoteApp.getId();
        Assert.assertEquals(mgmt.getHighAvailabilityManager().getNodeState(), ManagementNodeState.MASTER);

        ResourceRegistry preDemoteResources = ResourceRegistry.getInstance(preDemoteApp);
        String testResource = "test-resource";
        // acquire returns the reference count, so a first acquire yields 1.
        int refCount = preDemoteResources.acquire(testResource, testResource);
        Assert.assertEquals(refCount, 1);
        Assert.assertNotNull(preDemoteResources.getForEntity(testResource));

        mgmt.getHighAvailabilityManager().changeMode(HighAvailabilityMode.STANDBY);
        Assert.assertEquals(mgmt.getHighAvailabilityManager().getNodeState(), ManagementNodeState.MASTER);

        // Fetched again by id from the entity manager rather than reusing preDemoteApp.
        Application postDemoteApp = (Application) mgmt.getEntityManager().getEntity(appId);
        ResourceRegistry postDemoteResources = ResourceRegistry.getInstance(postDemoteApp);
        postDemoteResources.rebind();

        Assert.assertNotNull(postDemoteResources.getForEntity(testResource));
        // With a count of 1, one release reaches zero and returns true, leaving no String
        // resources listed.
        boolean lastResourceToRelease = postDemoteResources.release(testResource);
        Assert.assertTrue(lastResourceToRelease);
        Assert.assertEquals(postDemoteResources.listForEntity(String.class).size(), 0);
    }

}
