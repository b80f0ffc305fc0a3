/*
 * Tests deleting a security group that the cloud still reports as in use. DeleteAdaptorBuilder
 * picks an adaptor from the provider id of the region's parent location. Each adaptor decides from
 * an exception whether the group is still in use, and SecurityGroupDeleter retries the removal
 * while it is.
 */
package io.synora.amp.networking.task;

import io.synora.amp.networking.task.adaptor.DeleteAdaptorBuilder;
import io.synora.amp.networking.task.adaptor.aws.AwsDeleteAdaptor;
import io.synora.amp.networking.task.adaptor.openstack.OpenstackDeleteAdaptor;

import com.google.common.base.Optional;

import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.compute.domain.SecurityGroupBuilder;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Deleting a group that the cloud still says is in use: AWS and OpenStack word it differently.
 */
public class SecurityGroupDeleterInUseTest {

    private static final SecurityGroup GROUP = new SecurityGroupBuilder().ids("sg-1").name("web").build();

    /**
     * A region whose parent is a provider location; the adaptor is chosen by that parent's id.
     */
    private static Location region(String provider) {
        return new LocationBuilder().scope(LocationScope.REGION).id("r1").description("r1")
                .parent(new LocationBuilder().scope(LocationScope.PROVIDER).id(provider).description(provider).build())
                .build();
    }

    @Test
    public void testAdaptorChosenByProvider() {
        Assert.assertTrue(DeleteAdaptorBuilder.forLocation(region("aws-ec2")).build() instanceof AwsDeleteAdaptor);
        Assert.assertTrue(DeleteAdaptorBuilder.forLocation(region("openstack-nova")).build() instanceof OpenstackDeleteAdaptor);
        Assert.assertTrue(DeleteAdaptorBuilder.forLocation(region("softlayer")).build() instanceof DeleteAdaptorBuilder.DefaultAdaptor);
        // A null location gives the default adaptor rather than an error.
        Assert.assertTrue(DeleteAdaptorBuilder.forLocation(null).build() instanceof DeleteAdaptorBuilder.DefaultAdaptor);
    }

    @Test
    public void testInUseMessages() {
        AwsDeleteAdaptor aws = new AwsDeleteAdaptor();
        Assert.assertTrue(aws.stillInUse(GROUP, new RuntimeException(new IllegalStateException("resource sg-1 has a dependent object"))));
        // For AWS the text must be in the cause: the same message on the top exception alone does
        // not count, and the message must name this group's id, sg-1.
        Assert.assertFalse(aws.stillInUse(GROUP, new RuntimeException("resource sg-1 has a dependent object")));
        Assert.assertFalse(aws.stillInUse(GROUP, new RuntimeException(new IllegalStateException("resource sg-2 has a dependent object"))));

        OpenstackDeleteAdaptor openstack = new OpenstackDeleteAdaptor();
        // OpenStack matches the message whether it is on the top exception or on its cause.
        Assert.assertTrue(openstack.stillInUse(GROUP, new RuntimeException("Security Group sg-1 in use")));
        Assert.assertTrue(openstack.stillInUse(GROUP, new RuntimeException(new IllegalStateException("Security Group sg-1 in use"))));
        Assert.assertFalse(openstack.stillInUse(GROUP, new RuntimeException("quota exceeded")));
    }

    @Test
    public void testRetriesWhileInUseThenDeletes() throws Exception {
        SecurityGroupEditor editor = Mockito.mock(SecurityGroupEditor.class);
        Mockito.when(editor.getLocation()).thenReturn(region("aws-ec2"));
        Mockito.when(editor.findSecurityGroupByName("web")).thenReturn(Optional.of(GROUP));
        // The first removal throws the AWS in-use error and the second succeeds; call() then
        // returns true, within the one-minute limit.
        Mockito.when(editor.removeSecurityGroup(GROUP))
                .thenThrow(new RuntimeException(new IllegalStateException("resource sg-1 has a dependent object")))
                .thenReturn(true);

        Assert.assertTrue(new SecurityGroupDeleter(editor, "web", Duration.ONE_MINUTE).call());
        // Exactly two attempts: one refused and one that succeeds.
        Mockito.verify(editor, Mockito.times(2)).removeSecurityGroup(GROUP);
    }
}
