/*
 * Checks with mocks that SecurityGroupDeleter retries for its whole timeout when a group can never
 * be deleted. The mocked editor reports every removal as unsuccessful and finds the group under
 * any name, so the group always looks present. The test then expects call() to return false, and
 * only after more than one minute has passed.
 */
package io.synora.amp.networking;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;

import io.synora.amp.networking.task.SecurityGroupDeleter;

import java.util.concurrent.TimeUnit;

import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.test.Asserts;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.domain.SecurityGroup;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups="Integration")
public class SecurityGroupDeleterIntegrationTest {

    private SecurityGroupEditor editor;
    private SecurityGroup group;

    @BeforeMethod
    public void setUp() {
        editor = Mockito.mock(SecurityGroupEditor.class);
        group = Mockito.mock(SecurityGroup.class);

        // Removal returns false and lookup always finds the group, so each deletion attempt looks
        // like a failure and the deleter has no reason to stop early.
        Mockito.when(editor.removeSecurityGroup(group)).thenReturn(false);
        Mockito.when(editor.findSecurityGroupByName(Matchers.anyString())).thenReturn(Optional.of(group));
    }

    @Test
    public void shouldKeepTryingUntilTimeout() throws Exception {
        SecurityGroupDeleter test = new SecurityGroupDeleter(editor, "testName", Duration.ONE_MINUTE);
        Stopwatch stopwatch = Stopwatch.createStarted();

        Asserts.assertFalse(test.call()); // times out and returns false

        // Elapsed time must be strictly greater than the timeout, which shows the deleter kept
        // trying until the limit instead of giving up after the first failed attempt.
        Asserts.assertTrue((stopwatch.elapsed(TimeUnit.MILLISECONDS) > Duration.ONE_MINUTE.toMilliseconds()));
    }

}
