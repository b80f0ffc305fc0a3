/*
 * Hands out one ReentrantLock per name, kept in a map guarded by synchronizing on the map itself.
 * Every lock or tryLock call adds a reference to the name's wrapper before waiting. An unlock, a
 * close of the returned reference, or a tryLock that fails drops one reference. When the count
 * reaches zero the wrapper is invalidated and removed, so the next call for that name creates a
 * fresh lock. Each successful lock must be ended by exactly one unlock or close, made on the
 * thread that holds it, as ReentrantLock requires.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.brooklyn.util.collections.MutableMap;
import org.apache.brooklyn.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One ReentrantLock per name, created on first use. A name's lock is dropped from the map once
 * every lock or tryLock reference has been released by an unlock, or by a tryLock that did not get
 * the lock.
 */
public class NamedReentrantLock {
    private static final Logger LOG = LoggerFactory.getLogger(NamedReentrantLock.class);
    
    private class LockWrapper implements LockCloseableReference {
        private String name;
        private Lock lock;
        /**
         * refCnt changes only under the namedLocks monitor. It counts threads still waiting as
         * well as holders, so the map entry survives while anyone is blocked on it.
         */
        private int refCnt;
        
        public LockWrapper(String name, Lock newLock) {
            this.name = name;
            this.lock = newLock;
        }

        @Override
        public void close() {
            // Lets the reference be used in try-with-resources, where it runs the same path as
            // unlock by name.
            unlock(this);
        }
        
        public void addReference() {
            refCnt++;
        }
        
        public boolean removeReference() {
            refCnt--;
            return (refCnt == 0);
        }
        
        /**
         * Nulling the lock makes any later use of a stale reference fail in getLock. Without it,
         * the stale reference could lock a lock that is no longer in the map and would not exclude
         * callers of the new one.
         */
        public void invalidate() {
            lock = null;
        }
        
        public Lock getLock() {
            if (lock == null) {
                throw new IllegalStateException("Lock " + name + " already unlocked and reference can't be reused");
            }
            return lock;    
        }
    }

    public static interface LockCloseableReference extends AutoCloseable {
        
        @Override
        public void close();
        
    }
    
    private final Map<String, LockWrapper> namedLocks = MutableMap.of();

    /**
     * The reference is counted before blocking, so the wrapper cannot be removed while this thread
     * waits. A thread that locks the same name twice gets the same wrapper with a count of 2, and
     * needs two unlocks.
     */
    public LockCloseableReference lock(String name) {
        final LockWrapper wrapper = getOrCreateWrapper(name);
        LOG.debug("Attempting to lock {} ({}).", wrapper.name, wrapper.getLock());
        wrapper.getLock().lock();
        LOG.debug("Acquired lock {}.", wrapper.name);
        return wrapper;
    }

    /**
     * If the wait is interrupted, gotTheLock stays false, so the finally block still drops the
     * reference before the InterruptedException propagates.
     */
    public Optional<LockCloseableReference> tryLock(String name, Duration timeout) throws InterruptedException {
        final LockWrapper wrapper = getOrCreateWrapper(name);
        LOG.debug("Attempting to lock {} ({}) with a timeout of {}.", name, wrapper.getLock(), timeout);
        boolean gotTheLock = false;
        try {
            gotTheLock = wrapper.getLock().tryLock(timeout.toMilliseconds(), TimeUnit.MILLISECONDS);
        } finally {
            // A reference that did not get the lock is given back here, as unlock does, so the
            // wrapper does not stay in the map.
            if (!gotTheLock) {
                LOG.debug("Giving up on waiting for lock {} ({}) after {}.", name, wrapper.getLock(), timeout);
                dropReference(wrapper);
            }
        }

        if (gotTheLock) {
            LOG.debug("Acquired lock {}.", name);
            return Optional.of(wrapper);
        }
        return Optional.absent();
    }
    
    /**
     * Unlocks whatever wrapper is currently mapped to the name, and throws if the name has no
     * entry.
     */
    public void unlock(String name) {
        LockWrapper wrapper = getWrapper(name);
        if (wrapper == null) {
            throw new IllegalStateException("Lock " + name + " doesn't exist, can't unlock");
        }
        unlock(wrapper);
    }
    
    private void unlock(LockWrapper wrapper) {
        // The lock is released outside the map monitor, and only then is the reference dropped
        // under it.
        wrapper.getLock().unlock();
        LOG.debug("Unlocked {}.", wrapper.name);
        dropReference(wrapper);
    }

    private void dropReference(LockWrapper wrapper) {
        synchronized (namedLocks) {
            if (wrapper.removeReference()) {
                wrapper.invalidate();
                namedLocks.remove(wrapper.name);
                LOG.debug("No more references to {}, so removed.", wrapper.name);
            }
        }
    }

    /**
     * For example, two threads locking the name a both get one wrapper: the count is 1, then 2,
     * and the second thread blocks. After the first unlock the count is 1 and the entry stays.
     * After the second unlock it is 0 and the entry is removed.
     */
    private LockWrapper getOrCreateWrapper(final String name) {
        synchronized (namedLocks) {
            LockWrapper existing = namedLocks.get(name);
            if (existing == null) {
                existing = new LockWrapper(name, new ReentrantLock());
                namedLocks.put(name, existing);
            }
            existing.addReference();
            return existing;
        }
    }
    
    private LockWrapper getWrapper(String name) {
        synchronized (namedLocks) {
            return namedLocks.get(name);
        }
    }
}
