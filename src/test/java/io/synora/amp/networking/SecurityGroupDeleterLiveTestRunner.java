/*
 * Drives one live deletion scenario against any jclouds location. While the machine is being
 * provisioned, a location customizer creates a security group that opens SSH, attaches it to the
 * machine template, and passes the editor and group out through AtomicReferences. Once the app has
 * started, the steps must run in this order: a direct removal has to fail and be recognised as
 * "still in use"; a SecurityGroupDeleter attempt while in use must leave the group in place;
 * stopping the app must not delete the group; and a final deleter attempt must remove it. Each
 * outcome is checked by looking the group up by name.
 */
package io.synora.amp.networking;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import io.synora.amp.networking.task.SecurityGroupDeleter;
import io.synora.amp.networking.task.adaptor.DeleteAdaptorBuilder;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.core.test.entity.TestApplication;
import org.apache.brooklyn.location.jclouds.BasicJcloudsLocationCustomizer;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.text.Identifiers;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.extensions.SecurityGroupExtension;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

public class SecurityGroupDeleterLiveTestRunner {

    /**
     * The random 8-character suffix makes the group name differ each time this class is loaded, so
     * separate runs do not clash over an existing group. The same name is used within one JVM.
     */
    public static final String SOME_GROUP = "some-group-" + Identifiers.makeRandomLowercaseId(8);

    public static Logger LOG = LoggerFactory.getLogger(SecurityGroupDeleterLiveTestRunner.class);
    final String regionName;
    final String jcloudsPrefix;
    /**
     * Bounds how long each SecurityGroupDeleter keeps retrying in deleteWithDeleter.
     */
    final Duration timeout;

    public SecurityGroupDeleterLiveTestRunner(String regionName,
                                              String jcloudsPrefix,
                                              Duration timeout) {
        this.regionName = regionName;
        this.jcloudsPrefix = jcloudsPrefix;
        this.timeout = timeout;
    }

    public void addSecurityGroupThenDeleteIt(TestApplication app, Location loc) {
        // These references carry the editor and group out of the customizer callback, which runs
        // during app.start, because the anonymous class cannot assign to local variables.
        final AtomicReference<SecurityGroupEditor> sge = new AtomicReference<>();
        final AtomicReference<SecurityGroup> group = new AtomicReference<>();
        final LiveTestUtils.SecuredEmptySoftwareProcess process1 = app.createAndManageChild(EntitySpec.create(LiveTestUtils.SecuredEmptySoftwareProcess.class)
                .addInitializer(new BasicJcloudsLocationCustomizer() {
                    @Override
                    public void customize(JcloudsLocation location, ComputeService computeService, Template template) {
                        Optional<SecurityGroupExtension> extension = computeService.getSecurityGroupExtension();
                        // The editor is bound to the template's location, so the group is created
                        // in the same place the machine is provisioned.
                        SecurityGroupEditor editor = new SecurityGroupEditor(template.getLocation(), extension.get());
                        sge.set(editor);
                        SecurityGroup securityGroup = editor.createSecurityGroup(SOME_GROUP);
                        editor.addPermission(securityGroup, IpPermission.builder()
                                .ipProtocol(IpProtocol.TCP)
                                .fromPort(22)
                                .toPort(22)
                                .cidrBlock("0.0.0.0/0")
                                .build());
                        group.set(securityGroup);
                        // Naming the group in the template options attaches it to the new machine,
                        // which is what later makes it "in use" while the app runs.
                        template.getOptions().securityGroups(securityGroup.getName());
                    }
                }));

        LOG.info("{} Starting application", SecurityGroupDeleterLiveTestRunner.class.getSimpleName());
        app.start(ImmutableList.of(loc));

        // Both values are only set once provisioning has invoked the customizer, so they must be
        // read after app.start returns.
        SecurityGroupEditor editor = sge.get();
        SecurityGroup securityGroup = group.get();

        LOG.info("App started with id {} and security group {}", app.getApplicationId(), securityGroup.getName());

        // test the security group is diagnosable as being currently in use
        LOG.info("Test DeleteAdaptor recognises still-in-use-exception");
        try {
            // The group is attached to a running machine, so the provider is expected to reject
            // this removal; the test fails if it succeeds.
            editor.removeSecurityGroup(securityGroup);
            Asserts.shouldHaveFailedPreviously("Should not have been able to remove " + SOME_GROUP);
        } catch (Exception e) {
            // The adapter is chosen from the editor's location, and it must classify the
            // provider's rejection as "still in use", which is the condition the deleter depends
            // on.
            SecurityGroupDeleter.ProviderAdapter adapter = DeleteAdaptorBuilder.forLocation(editor.getLocation()).build();
            Assert.assertTrue(adapter.stillInUse(securityGroup, e),
                    "condition still-in-use not recognised");
        }

        // test delete fails when attempted while in use
        LOG.info("Attempt delete while still in use");
        // With the machine still running, the deleter should give up when its timeout runs out,
        // and the lookup below confirms the group survived.
        deleteWithDeleter(editor, securityGroup);
        Optional<SecurityGroup> afterDeleteAttempt = editor.findSecurityGroupByName(securityGroup.getName());
        Assert.assertTrue(afterDeleteAttempt.isPresent(),
                "group deleted when we shouldn't have been able to do so: " + securityGroup.getName());

        // test that stopping app doesn't delete security group
        LOG.info("Stop the app");
        // Stopping the app releases the machine but is expected to leave the security group in
        // place.
        app.stop();
        Optional<SecurityGroup> afterStop = editor.findSecurityGroupByName(securityGroup.getName());
        Assert.assertTrue(afterStop.isPresent(),
                "unexpectedly lost security group upon application stop! - " + securityGroup.getName());

        // test delete succeeds after stop
        LOG.info("Attempt delete when no longer in use");
        // Now that no machine uses the group, the deleter should succeed within its timeout, so
        // the group must be missing from the next lookup.
        deleteWithDeleter(editor, securityGroup);
        Optional<SecurityGroup> deleteAfterStop = editor.findSecurityGroupByName(securityGroup.getName());
        Assert.assertFalse(deleteAfterStop.isPresent(),
                "Security group " + securityGroup.getName() + " was not deleted after stop as expected");
    }


    /**
     * Runs one deleter call and ignores its boolean result; callers judge success by looking the
     * group up afterwards. An exception from call() is turned into a test failure rather than
     * treated as a failed deletion.
     */
    private void deleteWithDeleter(SecurityGroupEditor editor, SecurityGroup securityGroup) {
        SecurityGroupDeleter del = new SecurityGroupDeleter(editor, securityGroup.getName(), timeout);
        try {
            del.call();
        } catch (Exception e) {
            Assert.fail("Caught unexpected exception", e);
        }
    }


}
