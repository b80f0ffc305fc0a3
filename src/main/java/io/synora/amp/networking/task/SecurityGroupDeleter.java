/*
 * Deletes a named security group through a SecurityGroupEditor, retrying until it is gone or a
 * timeout passes. call drives a Repeater that runs the inner DeleteASecurityGroup every six
 * seconds and stops once that runner's completion flag is set. A ProviderAdapter, chosen from the
 * editor's location when the deleter is built, decides whether a failed removal means the group is
 * still in use and should be tried again rather than failing.
 */
package io.synora.amp.networking.task;

import com.google.common.base.Optional;

import io.synora.amp.networking.task.adaptor.DeleteAdaptorBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.core.task.Tasks;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.apache.brooklyn.util.exceptions.ReferenceWithError;
import org.apache.brooklyn.util.repeat.Repeater;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.compute.domain.SecurityGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityGroupDeleter implements Callable<Boolean> {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityGroupDeleter.class);
    
    private final SecurityGroupEditor editor;
    private final String groupName;
    private final Duration deleteTimeout;
    /**
     * Classifies removal exceptions; a true answer keeps the retry loop going instead of ending it
     * with an error.
     */
    private final ProviderAdapter providerAdapter;

    public SecurityGroupDeleter(SecurityGroupEditor editor, String groupName, Duration deleteTimeout) {
        this.editor = editor;
        this.groupName = groupName;
        this.deleteTimeout = deleteTimeout;
        // The adapter is picked once here, so the provider check follows the editor's location as
        // it is at construction.
        this.providerAdapter = DeleteAdaptorBuilder.forLocation(editor.getLocation()).build();
    }

    @Override
    public Boolean call() throws Exception {
        // One runner instance is shared by the repeat step and the until check, so the flag it
        // sets in run is what ends the loop.
        final DeleteASecurityGroup deleter = new DeleteASecurityGroup();
        // With rethrowException, an exception escaping a repeat step stops the loop; the in-use
        // case is swallowed inside run so it never reaches the repeater.
        Repeater repeater = Repeater.create("Delete " + groupName)
                .repeat(deleter)
                .limitTimeTo(deleteTimeout)
                .every(Duration.seconds(6))
                .until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return deleter.isComplete();
                    }
                })
                .rethrowException();
        
        // The blocking details show the repeater description while the loop runs, and the finally
        // clears them even if the loop throws.
        Tasks.setBlockingDetails(repeater.getDescription());
        ReferenceWithError<Boolean> result;
        try {
            result = repeater.runKeepingError();
        } finally {
            Tasks.resetBlockingDetails();
        }

        // A true value means completion was reached, a kept error is rethrown, and otherwise the
        // loop ended without completion, such as at the timeout, giving false.
        if (Boolean.TRUE.equals(result.getWithoutError())) {
            return true;
        } else if (result.hasError()) {
            throw Exceptions.propagate(result.getError());
        } else {
            return false;
        }
    }

    private class DeleteASecurityGroup implements Runnable {
        /**
         * Set only by run; it stays false after a removal call that returns false, so the next
         * attempt six seconds later tries again.
         */
        private final AtomicBoolean complete = new AtomicBoolean();

        @Override
        public void run() {
            Optional<SecurityGroup> group = editor.findSecurityGroupByName(groupName);
            if (group.isPresent()) {
                SecurityGroup securityGroup = group.get();
                try {
                    LOG.debug("{}, Removing security group {}", this, groupName);
                    final boolean result = editor.removeSecurityGroup(securityGroup);
                    complete.set(result);
                    LOG.debug("Remove security group {} result was {}", groupName, result);
                } catch (Exception e) {
                    // Fatal errors are rethrown before the adapter is asked to classify anything.
                    Exceptions.propagateIfFatal(e);

                    // An in-use failure is only logged, leaving complete false so the repeater
                    // tries again until the timeout.
                    if (providerAdapter.stillInUse(securityGroup, e)) {
                        LOG.debug("Security group in use, not deleted {} ", groupName);
                    } else {
                        LOG.info("Unexpected exception attempting to delete security group {}: {} ", groupName, e.getMessage());
                        LOG.debug("Unexpected exception attempting to delete security group " + groupName, e);
                        // Any other failure escapes run and, with rethrowException, ends the whole
                        // repeat.
                        throw Exceptions.propagate(e);
                    }
                }
            } else {
                LOG.debug("{}, Security group {} not found, ignoring", this, groupName);
                // A missing group counts as done, so a group already removed by an earlier attempt
                // or elsewhere still ends in success.
                complete.set(true);
            }
        }

        public boolean isComplete() {
            return complete.get();
        }
    }

    /**
     * Tells whether an exception from removing the group means it is still referenced and may be
     * deletable later.
     */
    public interface ProviderAdapter {
        boolean stillInUse(SecurityGroup group, Exception e);
    }
}
