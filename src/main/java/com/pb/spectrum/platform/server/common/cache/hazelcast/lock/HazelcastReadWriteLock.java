package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Uses a given internal semaphore, order lock, atomic counter, and counter lock to allow reentrant read and write locks
 * for multiple threads across an entire distributed application. The lock semaphore must be shared only among instances
 * of this class and only initialized with a single permit. The order lock only needs to protect the code from deadlocks
 * among writing threads and reading threads and can be Hazelcast. The reader count value can be any atomic counter and
 * the counter lock can be anything that protects the atomic counter value, such as Hazelcast.
 */
public class HazelcastReadWriteLock implements ReadWriteLock {
    final SemaphoreInterface inUse;
    volatile Thread writingThread = null;
    /**
     * Per-thread read depth, kept only in this instance. A value of 0 marks the writing thread
     * while it holds no read lock.
     */
    Map<Thread, Integer>    readerThreadCounts  = new ConcurrentHashMap<Thread, Integer>();
    /**
     * Changed only by the thread that owns the write lock. Counts nested write acquisitions.
     */
    volatile int                            writerCount         = 0;
    final Lock orderLock;
    final Lock counterLock;
    /**
     * Number of threads holding read access across all instances. While it is above zero, the
     * semaphore is held on behalf of the readers.
     */
    final AtomicLongInterface readerCount;
    private final ReadLock readLock;
    private final WriteLock writeLock;

    /**
     * @param semaphore     semaphore with a single permit for reading or writing page access
     * @param orderLock     distributed order lock to order write and read access
     * @param counterLock   distributed atomic counter lock for readerCount
     * @param readerCount   atomic counter used to make overall locking reentrant for instances of this class
     */
    public HazelcastReadWriteLock(final SemaphoreInterface semaphore,final Lock orderLock,final Lock counterLock,final AtomicLongInterface readerCount) {
        inUse = semaphore;
        this.orderLock = orderLock;
        // Without a counter lock, a no-op lock is used
        this.counterLock = (counterLock!=null)?counterLock:new Lock() {
            @Override
            public void lock() {}

            @Override
            public void lockInterruptibly() throws InterruptedException {}

            @Override
            public boolean tryLock() {
                return true;
            }

            @Override
            public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
                return true;
            }

            @Override
            public void unlock() {}

            @Override
            public Condition newCondition() {
                // The no-op lock provides no conditions.
                return null;
            }
        };
        this.readerCount = readerCount;
        readLock = new ReadLock();
        writeLock = new WriteLock();
    }

    @Override
    public Lock readLock() {
        return readLock;
    }

    @Override
    public Lock writeLock() {
        return writeLock;
    }

    private class ReadLock implements Lock {
        @Override
        public void lock() {
            // A reentrant read only bumps this thread's depth. The shared count and the semaphore
            // are not touched.
            Integer threadDepth = readerThreadCounts.get(Thread.currentThread());

            if (threadDepth != null) {
            	readerThreadCounts.put(Thread.currentThread(), threadDepth.intValue() + 1);
                return;
            }

            // A writer holds orderLock while it waits for the semaphore. New readers therefore
            // queue behind it instead of keeping the count above zero.
            orderLock.lock();

            try {
                long prevCount;
                counterLock.lock();
                try {
                    prevCount = readerCount.getAndIncrement();
                } finally {
                    counterLock.unlock();
                }

                // First reader takes the semaphore on behalf of all readers
                if (prevCount == 0) {
                    inUse.acquireUninterruptibly();
                }

                // The entry is recorded only after the shared count and the semaphore are in
                // place.
                readerThreadCounts.put(Thread.currentThread(), 1);

            } finally {
                orderLock.unlock();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            Integer threadDepth = readerThreadCounts.get(Thread.currentThread());

            if (threadDepth != null) {
            	readerThreadCounts.put(Thread.currentThread(), threadDepth.intValue() + 1);
                return;
            }

            orderLock.lockInterruptibly();


            try {
                long prevCount;
                counterLock.lockInterruptibly();
                try {
                    prevCount = readerCount.getAndIncrement();
                } finally {
                    counterLock.unlock();
                }


                if (prevCount == 0) {
                    try {
                        inUse.acquire();
                    } catch (InterruptedException e) {
                        // Uses lock() rather than lockInterruptibly() so the count is restored
                        // even if the thread is interrupted again.
                        counterLock.lock();
                        try {
                            // A writer that downgraded meanwhile handed the semaphore over: keep it for the readers
                            if (readerCount.decrementAndGet() != 0) {
                                inUse.acquireUninterruptibly();
                            }
                        } finally {
                            counterLock.unlock();
                        }
                        // orderLock is still released by the outer finally.
                        throw e;
                    }
                }

                readerThreadCounts.put(Thread.currentThread(), 1);

            } finally {
                orderLock.unlock();
            }
        }

        @Override
        public boolean tryLock() {
            Integer threadDepth = readerThreadCounts.get(Thread.currentThread());

            if (threadDepth != null) {
            	readerThreadCounts.put(Thread.currentThread(), threadDepth.intValue() + 1);
                return true;
            }

            boolean success = false;

            // Make sure order lock is not locked by writers
            if (orderLock.tryLock()) {

                // If counterLock is busy, this fails at once and leaves the count unchanged.
                if (counterLock.tryLock()) {
                    if (readerCount.getAndIncrement() == 0) {
                        success = inUse.tryAcquire();
                        if (!success) {
                            // Undo the increment so the count matches the actual holders.
                            readerCount.decrementAndGet();
                        }
                    } else {
                        success = true;
                    }
                    if (success) {
                    	readerThreadCounts.put(Thread.currentThread(), 1);
                    }
                    // counterLock is held across tryAcquire here, so no other reader can see the
                    // count at 1 before the semaphore is taken.
                    counterLock.unlock();
                }

                orderLock.unlock();
            }

            return success;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        	Integer threadDepth = readerThreadCounts.get(Thread.currentThread());

            if (threadDepth != null) {
            	readerThreadCounts.put(Thread.currentThread(), threadDepth.intValue() + 1);
                return true;
            }

            // One deadline covers all waits, and each wait gets only the time left. Example: with
            // a 500 ms timeout, if orderLock takes 200 ms, counterLock gets 300 ms.
            long startTimeMillis = (new Date()).getTime();
            long timeMillis = unit.toMillis(time);
            boolean success = false;

            if (orderLock.tryLock(time, unit)) {
                long timeRemain = timeMillis + startTimeMillis - (new Date()).getTime();

            	// If the time has run out, this returns false without touching the count.
            	if (timeRemain > 0 && counterLock.tryLock(timeRemain, TimeUnit.MILLISECONDS)) {
                    if (readerCount.getAndIncrement() == 0) {
                    	timeRemain = timeMillis + startTimeMillis - (new Date()).getTime();
                    	if (timeRemain > 0) {
                    		try {
                    			success = inUse.tryAcquire(timeRemain, TimeUnit.MILLISECONDS);
                    		} catch (InterruptedException e) {
                    			// This path has no finally, so undo the count and release both
                    			// locks before rethrowing.
                    			readerCount.decrementAndGet();
                    			counterLock.unlock();
                    			orderLock.unlock();
                    			throw e;
                    		}
                    	}
                    	if (!success) {
                            readerCount.decrementAndGet();
                    	}
                    } else {
                        success = true;
                    }
                    if (success) {
                    	readerThreadCounts.put(Thread.currentThread(), 1);
                    }
                    counterLock.unlock();
                }


                orderLock.unlock();
            }

            return success;
        }

        @Override
        public void unlock() {
            Integer threadDepth = readerThreadCounts.get(Thread.currentThread());

            // Covers both a thread with no read lock and a thread that never locked at all.
            if (threadDepth == null) {
                throw new IllegalMonitorStateException("Current thread does not own read lock.");
            }

            // If writer inverse locks the thread coming in as a reader releases the read lock
            // but the thread does not lose the write lock yet.
            if (threadDepth <= 1 && writingThread != Thread.currentThread()) {
            	// Only the outermost release by a thread other than the writer touches the shared
            	// count.
            	readerThreadCounts.remove(Thread.currentThread());
            } else {
            	// Inner releases, and releases by the writing thread, only lower the local depth.
            	readerThreadCounts.put(Thread.currentThread(), threadDepth - 1);
            	return;
            }

            long remainingCount;
            counterLock.lock();

            try {
                remainingCount = readerCount.decrementAndGet();
                // Restore the count before throwing, so an unmatched unlock leaves it at zero
                // rather than negative.
                if (remainingCount < 0) {
                    readerCount.getAndIncrement();
                    throw new IllegalMonitorStateException("No read locks in place");
                }
            } finally {
                counterLock.unlock();
            }

            // The last reader gives up the semaphore so that a writer can take it.
            if (remainingCount == 0 && writingThread != Thread.currentThread()) {
                inUse.release();
            }
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }
    }

    private class WriteLock implements Lock {

        @Override
        public void lock() {
            // A reentrant write only counts nested holds. No distributed call is made.
            if (writingThread == Thread.currentThread()) {
                writerCount++;
                return;
            }

            // If this thread has a read lock then throw an error rather than deadlock
            if (readerThreadCounts.containsKey(Thread.currentThread())) {
                throw new IllegalMonitorStateException("Must release the read lock before upgrading to write lock.");
            }

            // orderLock is held while waiting for the semaphore, so readers that arrive later
            // cannot overtake this writer.
            orderLock.lock();

            try  {
                inUse.acquireUninterruptibly();
                writerCount = 1;
                writingThread = Thread.currentThread();
                if (!readerThreadCounts.containsKey(Thread.currentThread())) {
                	// A depth-0 entry lets this thread take read locks while writing. Those read
                	// locks only change its local depth.
                	readerThreadCounts.put(Thread.currentThread(), 0);
                }
            }
            finally {
                orderLock.unlock();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            if (writingThread == Thread.currentThread()) {
                writerCount++;
                return;
            }

            // If this thread has a read lock then throw an error rather than deadlock
            if (readerThreadCounts.containsKey(Thread.currentThread())) {
                throw new IllegalMonitorStateException("Must release the read lock before upgrading to write lock.");
            }

            orderLock.lockInterruptibly();

            try  {
                inUse.acquire();
                writerCount = 1;
                writingThread = Thread.currentThread();
                if (!readerThreadCounts.containsKey(Thread.currentThread())) {
                	readerThreadCounts.put(Thread.currentThread(), 0);
                }
            }
            finally {
                orderLock.unlock();
            }
        }

        @Override
        public boolean tryLock() {
            if (writingThread == Thread.currentThread()) {
                writerCount++;
                return true;
            }

            // If this thread has a read lock then throw an error rather than deadlock
            if (readerThreadCounts.containsKey(Thread.currentThread())) {
                throw new IllegalMonitorStateException("Must release the read lock before upgrading to write lock.");
            }

            boolean success = false;

            if (orderLock.tryLock()) {
                success = inUse.tryAcquire();
                if (success) {
                    writerCount = 1;
                    writingThread = Thread.currentThread();
                    if (!readerThreadCounts.containsKey(Thread.currentThread())) {
                    	readerThreadCounts.put(Thread.currentThread(), 0);
                    }
                }

                orderLock.unlock();
            }

            return success;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            if (writingThread == Thread.currentThread()) {
                writerCount++;
                return true;
            }

            // If this thread has a read lock then throw an error rather than deadlock
            if (readerThreadCounts.containsKey(Thread.currentThread())) {
                throw new IllegalMonitorStateException("Must release the read lock before upgrading to write lock.");
            }

            long startTimeMillis = (new Date()).getTime();
            long timeMillis = unit.toMillis(time);

            boolean success = false;

            // The wait for orderLock uses the full timeout, and the semaphore gets whatever time
            // remains.
            if (orderLock.tryLock(time, unit)) {
                long timeRemain = timeMillis + startTimeMillis - (new Date()).getTime();

            	// If no time remains after orderLock, this returns false without trying the
            	// semaphore.
            	if (timeRemain > 0) {
                    try {
                        success = inUse.tryAcquire(timeRemain, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        orderLock.unlock();
                        throw e;
                    }
                    if (success) {
                        writerCount = 1;
                        writingThread = Thread.currentThread();
                        if (!readerThreadCounts.containsKey(Thread.currentThread())) {
                        	readerThreadCounts.put(Thread.currentThread(), 0);
                        }
                    }
            	}

                orderLock.unlock();
            }

            return success;
        }

        @Override
        public void unlock() {
            if (writingThread == Thread.currentThread()) {
                if (writerCount == 1) {
                    // With a single permit, a held write lock leaves zero permits available.
                    if (inUse.availablePermits() != 0) {
                        throw new IllegalMonitorStateException("Not locked");
                    }

                    // Ownership is cleared before the semaphore can pass to another thread.
                    writingThread = null;

                    writerCount--;

                    // If writer had a reader lock simultaneously just downgrade to read only don't release
                    Integer readThreadDepth = readerThreadCounts.get(Thread.currentThread());
                    // Depth 0 means no read lock was taken while writing, so drop the entry and
                    // free the semaphore. Otherwise the thread becomes a counted reader and keeps
                    // the semaphore.
                    if (readThreadDepth == 0) {
                    	readerThreadCounts.remove(Thread.currentThread());
                    	inUse.release();
                    } else {
                        counterLock.lock();
                        try {
                            // A reader already counted is waiting for the semaphore: hand it over
                            if (readerCount.getAndIncrement() != 0) {
                                inUse.release();
                            }
                        } finally {
                            counterLock.unlock();
                        }
                    }

                } else {
                    // Nested hold: the semaphore stays taken until the outermost unlock.
                    writerCount--;
                }
            }
            else {
                throw new IllegalMonitorStateException("Current thread not owner of write lock");
            }
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }
    }
}
