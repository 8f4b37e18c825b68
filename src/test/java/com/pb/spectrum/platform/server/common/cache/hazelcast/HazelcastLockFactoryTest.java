/*
 * Checks the locks, semaphores and read-write locks a namespace's factory hands out. Locks belong
 * to threads, so two single-thread executors act as the other owners. The helper on runs a call on
 * one of them and waits at most ten seconds, so a hang fails the test instead of blocking it. The
 * read-write tests cover readers sharing, writers kept out by readers, nested write then read,
 * downgrade, a waiting reader let in on downgrade, interrupted waiters holding nothing, and
 * refusal of upgrades and of unlocks not held.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastSemaphoreAdapter;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class HazelcastLockFactoryTest extends AbstractEmbeddedMemberTest {
	/**
	 * Each executor has exactly one thread, so a lock taken in one call is still held by that
	 * thread in the next.
	 */
	private final ExecutorService other = Executors.newSingleThreadExecutor();
	private final ExecutorService third = Executors.newSingleThreadExecutor();

	@After
	public void stopThreads() {
		// shutdownNow interrupts a thread still waiting, so a failed test does not leave it
		// blocked.
		other.shutdownNow();
		third.shutdownNow();
	}

	private LockFactory lockFactory( String namespace ) {
		return (LockFactory) manager.create( namespace );
	}

	private static <T> T on( ExecutorService thread, Callable<T> call ) throws Exception {
		// get with a timeout throws TimeoutException after ten seconds, so a deadlock shows up as
		// a failure.
		return thread.submit( call ).get( 10, TimeUnit.SECONDS );
	}

	@Test
	public void lockHoldsAgainstOtherThreadsWithinItsNamespace() throws Exception {
		Lock lock = lockFactory( "locks" ).createLock( "job" );
		// The same key in another namespace gives a separate lock, which the other thread can take
		// while lock is held.
		Lock elsewhere = lockFactory( "elsewhere" ).createLock( "job" );
		lock.lock();
		try {
			assertFalse( on( other, lock::tryLock ) );
			assertTrue( on( other, elsewhere::tryLock ) );
			// The unlock runs on the thread that took elsewhere, its owner.
			on( other, () -> { elsewhere.unlock(); return null; } );
		} finally {
			lock.unlock();
		}
	}

	@Test
	public void semaphoreGivesItsPermits() {
		HazelcastSemaphoreAdapter semaphore = (HazelcastSemaphoreAdapter) lockFactory( "semaphores" ).createSemaphore( "permits" );
		// init sets the permit count; with 2 permits the third tryAcquire fails until one is
		// released.
		semaphore.init( 2 );
		assertTrue( semaphore.tryAcquire() );
		assertTrue( semaphore.tryAcquire() );
		assertFalse( semaphore.tryAcquire() );
		semaphore.release();
		assertTrue( semaphore.tryAcquire() );
	}

	@Test
	public void readersShareAndAWriterWaitsForThem() throws Exception {
		// Every read-write test uses namespace "rw" but its own key, so a lock left over by one
		// test does not affect another.
		ReadWriteLock rw = lockFactory( "rw" ).createReadWriteLock( "shared", true );
		rw.readLock().lock();
		// A second reader on another thread gets in while the first still reads.
		assertTrue( on( other, () -> rw.readLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		// A writer has to wait for every reader, so it fails within 100 ms.
		assertFalse( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );

		rw.readLock().unlock();
		on( other, () -> { rw.readLock().unlock(); return null; } );
		// With both readers gone, the writer gets in.
		assertTrue( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( third, () -> { rw.writeLock().unlock(); return null; } );
	}

	@Test
	public void writerMayReadAndReleaseInEitherOrder() throws Exception {
		ReadWriteLock rw = lockFactory( "rw" ).createReadWriteLock( "nested", true );
		rw.writeLock().lock();
		// The write holder may also take the read lock, and releasing read and then write leaves
		// nothing held, as the other thread's write tryLock shows.
		rw.readLock().lock();
		rw.readLock().unlock();
		rw.writeLock().unlock();
		assertTrue( on( other, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( other, () -> { rw.writeLock().unlock(); return null; } );

		// downgrade: the writer keeps reading once it lets go of the write lock
		rw.writeLock().lock();
		rw.readLock().lock();
		// After the write unlock this thread still reads, so another reader joins but a writer is
		// kept out.
		rw.writeLock().unlock();
		assertTrue( on( other, () -> rw.readLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		assertFalse( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( other, () -> { rw.readLock().unlock(); return null; } );
		rw.readLock().unlock();
		assertTrue( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( third, () -> { rw.writeLock().unlock(); return null; } );
	}

	@Test
	public void readerWaitingOnTheWriterGetsInWhenItDowngrades() throws Exception {
		ReadWriteLock rw = lockFactory( "rw" ).createReadWriteLock( "waiting", true );
		rw.writeLock().lock();
		Future<Boolean> reader = other.submit( () -> { rw.readLock().lock(); return true; } );
		// The 200 ms pause lets the reader start waiting on the writer.
		Thread.sleep( 200 );
		assertFalse( reader.isDone() );

		rw.readLock().lock();
		// Releasing the write lock while holding the read lock lets the waiting reader in.
		rw.writeLock().unlock();
		assertTrue( reader.get( 10, TimeUnit.SECONDS ) );
		on( other, () -> { rw.readLock().unlock(); return null; } );
		rw.readLock().unlock();
		assertTrue( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( third, () -> { rw.writeLock().unlock(); return null; } );
	}

	@Test
	public void waitersInterruptedOnTheWriterLeaveNothingHeld() throws Exception {
		ReadWriteLock rw = lockFactory( "rw" ).createReadWriteLock( "interrupted", true );
		rw.writeLock().lock();
		// Three kinds of wait, each cancelled with an interrupt after 200 ms: read
		// lockInterruptibly, timed read tryLock and timed write tryLock.
		for (Callable<?> wait : Arrays.<Callable<?>>asList( () -> { rw.readLock().lockInterruptibly(); return null; },
				() -> rw.readLock().tryLock( 1, TimeUnit.MINUTES ), () -> rw.writeLock().tryLock( 1, TimeUnit.MINUTES ) )) {
			Future<?> waiter = other.submit( wait );
			Thread.sleep( 200 );
			waiter.cancel( true );
			// This waits until the thread is free again; with the 4000 ms call timeout set for the
			// member, that comes well within ten seconds.
			on( other, () -> null );
		}
		rw.writeLock().unlock();
		// Had any waiter been left holding, this read tryLock or the later write tryLock would
		// fail.
		assertTrue( on( other, () -> rw.readLock().tryLock() ) );
		// The reader from the line above still holds, so the writer is refused.
		assertFalse( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( other, () -> { rw.readLock().unlock(); return null; } );
		assertTrue( on( third, () -> rw.writeLock().tryLock( 100, TimeUnit.MILLISECONDS ) ) );
		on( third, () -> { rw.writeLock().unlock(); return null; } );
	}

	@Test
	public void refusesUpgradesAndUnlocksOfLocksNotHeld() {
		ReadWriteLock rw = lockFactory( "rw" ).createReadWriteLock( "refused", true );
		try {
			// Unlocking a lock not held throws IllegalMonitorStateException, as
			// java.util.concurrent locks do.
			rw.readLock().unlock();
			fail( "a read lock not held was unlocked" );
		} catch (IllegalMonitorStateException expected) {
		}
		try {
			rw.writeLock().unlock();
			fail( "a write lock not held was unlocked" );
		} catch (IllegalMonitorStateException expected) {
		}
		rw.readLock().lock();
		try {
			// Asking for the write lock while this thread reads is refused at once with
			// IllegalMonitorStateException, and finally still drops the read lock.
			rw.writeLock().lock();
			fail( "a read lock was upgraded" );
		} catch (IllegalMonitorStateException expected) {
		} finally {
			rw.readLock().unlock();
		}
	}
}
