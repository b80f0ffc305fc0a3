/*
 * Drives a live rebind-and-cleanup scenario against one cloud location and leaves the cloud checks
 * to subclasses. testRebindAndCleanup deploys an application holding a three-member cluster whose
 * members carry a NetworkSecurityCustomizer. It checks the cloud resources, rebinds into a new
 * management context and terminates the original one, removes one member and checks again, then
 * destroys the cluster and checks a last time. Subclasses supply the location name and the three
 * assertion hooks, and derive expected resources from getClusterMembers, so each hook sees the
 * member count current at that point: three, then two, then none.
 */
package io.synora.amp.networking.cleanup;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.synora.amp.networking.NetworkSecurityCustomizer;

import java.util.Collection;

import org.apache.brooklyn.api.entity.Application;
import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.api.location.LocationRegistry;
import org.apache.brooklyn.api.location.LocationSpec;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.core.mgmt.rebind.RebindOptions;
import org.apache.brooklyn.core.mgmt.rebind.RebindTestFixture;
import org.apache.brooklyn.entity.group.DynamicCluster;
import org.apache.brooklyn.entity.software.base.EmptySoftwareProcess;
import org.apache.brooklyn.entity.stock.BasicApplication;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.apache.brooklyn.util.guava.Maybe;

public abstract class AbstractRebindAndCleanupLiveTest extends RebindTestFixture<BasicApplication> {

    protected abstract String getLocationName();

    protected abstract void assertResourcesExistBeforeScaleDown(Application app);

    protected abstract void assertResourcesExistAfterScaleDown(Application app);

    protected abstract void assertResourcesCleanedUp(Application app);

    /**
     * Order matters: the original management context is terminated only after rebind, so the
     * scale-down and destroy act on the rebound application, and each assertion hook runs right
     * after the step it checks.
     */
    public void testRebindAndCleanup() throws Exception {
        LocationSpec<? extends Location> locationSpec = getLocationSpec();
        Application app = deployApp(locationSpec);

        assertResourcesExistBeforeScaleDown(app);
        app = rebind();

        origManagementContext.terminate();

        scaleDown(app);
        assertResourcesExistAfterScaleDown(app);

        expunge(app);
        assertResourcesCleanedUp(app);
    }

    protected boolean useLiveManagementContext() {
        return true;
    }

    @Override
    protected BasicApplication createApp() {
        // No fixture application is built here; testRebindAndCleanup creates its own in deployApp
        // once the location spec is resolved.
        return null;
    }

    /**
     * Resolves the subclass's location name in the registry; Maybe.get fails when nothing is
     * registered under that name, stopping the test before anything is deployed.
     */
    protected LocationSpec<? extends Location> getLocationSpec() {
        String loc = getLocationName();
        LocationRegistry locationRegistry = mgmt().getLocationRegistry();
        Maybe<LocationSpec<? extends Location>> locationSpec = locationRegistry.getLocationSpec(loc);
        return locationSpec.get();
    }

    private BasicApplication deployApp(LocationSpec<? extends Location> locationSpec) {
        // Each member gets the network cluster-network plus ingress from public on port 80 and
        // from other-network on port 90; the subclasses expect resource names built from these
        // network names.
        ConfigBag securityConfig = ConfigBag.newInstance(ImmutableMap.of("networks", ImmutableList.of("cluster-network"),
                        "networks-ingress", ImmutableList.of(ImmutableMap.of("network", "public", "exposing", "80"),
                                ImmutableMap.of("network", "other-network", "exposing", "90"))));
        EntitySpec<BasicApplication> appSpec = EntitySpec.create(BasicApplication.class)
                .location(locationSpec)
                .child(EntitySpec.create(DynamicCluster.class)
                        .configure(DynamicCluster.INITIAL_SIZE, 3)
                        .configure(DynamicCluster.MEMBER_SPEC, EntitySpec.create(EmptySoftwareProcess.class)
                                .addInitializer(new NetworkSecurityCustomizer(securityConfig)))
                );

        BasicApplication app = mgmt().getEntityManager().createEntity(appSpec);
        // The location is already set on the application spec, so no further locations are passed
        // to start.
        app.start(ImmutableList.<Location>of());

        return app;
    }

    private void scaleDown(Application app) {
        // getOnlyElement fails unless the application has exactly one child, the cluster; a delta
        // of -1 takes the three members down to two.
        DynamicCluster cluster = (DynamicCluster) Iterables.getOnlyElement(app.getChildren());
        cluster.resizeByDelta(-1);
    }

    private void expunge(Application app) {
        // Destroys the first child, which is the cluster; once the application has no children,
        // getClusterMembers returns an empty list and every expected resource set becomes empty.
        Entities.destroy(app.getChildren().iterator().next());
    }

    protected Collection<Entity> getClusterMembers(Application app) {
        // This guard lets the cleanup checks run after the cluster is gone instead of failing in
        // getOnlyElement.
        if(app.getChildren().isEmpty()) return ImmutableList.of();
        DynamicCluster cluster = (DynamicCluster) Iterables.getOnlyElement(app.getChildren());
        return cluster.getMembers();
    }

    @Override
    protected BasicApplication rebind(RebindOptions options) throws Exception {
        // When the caller set no chooser, the options are rebuilt and given one that returns the
        // first BasicApplication among the rebound applications; Iterables.find throws if none
        // matches. A chooser that is already set is kept.
        if(options.applicationChooserOnRebind == null){
            options = RebindOptions.create(options);
            options.applicationChooserOnRebind(new Function<Collection<Application>, Application>() {
                public Application apply(Collection<Application> input) {
                    return Iterables.find(input, Predicates.instanceOf(BasicApplication.class));
                }
            });
        }

        return (BasicApplication) super.rebind(options);
    }

}
