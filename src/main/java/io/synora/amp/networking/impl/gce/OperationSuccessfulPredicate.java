/*
 * Decides whether a Google Compute Engine operation finished without errors. It re-fetches the
 * operation by its self link until its status is DONE, waiting a little longer between fetches
 * each time, and gives up after an hour. blockUntilSuccessful runs that check over a batch of
 * operations one at a time, and either throws on the first failure or logs it and moves on.
 */
package io.synora.amp.networking.impl.gce;

import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.util.repeat.Repeater;
import org.apache.brooklyn.util.time.Duration;
import org.jclouds.googlecomputeengine.domain.Operation;
import org.jclouds.googlecomputeengine.features.OperationApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationSuccessfulPredicate implements Predicate<Operation> {

    private static final Logger LOG = LoggerFactory.getLogger(OperationSuccessfulPredicate.class);
    private static final Duration MAX_WAIT = Duration.ONE_HOUR;
    private OperationApi api;

    public OperationSuccessfulPredicate(OperationApi api) {
        this.api = api;
    }

    @Override
    public boolean apply(Operation op) {
        // The reference holds the latest fetched copy, so the repeat step can replace it and both
        // the until check and the error check read that same value.
        AtomicReference<Operation> operationRef = new AtomicReference<>(op);

        Predicate<AtomicReference<Operation>> doneCondition = ref -> ref.get().status() == Operation.Status.DONE;

        // An operation already DONE skips polling and goes straight to the error check.
        if (!doneCondition.apply(operationRef)) {
            // Waits start at 200 ms and grow by 1.2 each round (200, 240, 288 ms, and so on) up to
            // a 30 second cap; run returns false if MAX_WAIT passes before the status reads DONE.
            boolean success = Repeater.create()
                    .backoff(Duration.millis(200), 1.2, Duration.THIRTY_SECONDS)
                    .limitTimeTo(MAX_WAIT)
                    .repeat(() -> operationRef.set(api.get(op.selfLink())))
                    .until(operationRef, doneCondition)
                    .run();
            if (!success) {
                LOG.debug("Timed out waiting for operation {} to complete.", operationRef.get());
                return false;
            }
        }
        // A DONE status alone is not success: the operation also needs an empty error list.
        List<Operation.Error.Entry> errors = operationRef.get().error().errors();
        boolean success = errors.isEmpty();
        if (!success) {
            LOG.debug("Operation {} done but with errors {} ({}).", operationRef.get(), errors, operationRef.get());
        }
        return success;
    }

    public void blockUntilSuccessful(Entity entity, Collection<Operation> asyncOperations,
                                     boolean throwOnFailure) {
        LOG.debug("Waiting for async operations to complete for entity {}.", entity);
        // apply keeps no state between calls, so one predicate built on the same api serves the
        // whole batch.
        OperationSuccessfulPredicate donePredicate = new OperationSuccessfulPredicate(api);
        for (Operation op : asyncOperations) {
            LOG.debug("Waiting for async operation {} for entity {} to complete.", op, entity);
            // Operations are awaited in collection order, so with throwOnFailure set, any
            // operations after the first failure are never waited on.
            if (!donePredicate.apply(op)) {
                if (throwOnFailure) {
                    throw new IllegalStateException("Operation failed " + op);
                } else {
                    LOG.debug("Async operation {} for entity {} failed. Skipping error.", op, entity);
                }
            } else {
                LOG.debug("Async operation {} for entity {} completed.", op, entity);
            }
        }
    }
}
