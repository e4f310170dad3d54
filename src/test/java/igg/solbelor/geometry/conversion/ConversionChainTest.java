/*
 * Tests ConversionChain, which runs tasks and hands each non-null result both to the
 * SymmetricRegistry it was built with and to any receivers added later. The Task stub upper-cases
 * its source, or returns null when the source starts with "null"; the tests expect such a result
 * to reach neither the registry nor the extra receiver. Results are checked only after await has
 * flushed the Swing event queue. The tests cover delivery, tasks put back until they are ready,
 * blocking the chain, and unblocking while a conversion runs.
 */
package igg.solbelor.geometry.conversion;

import static org.junit.Assert.*;

import igg.solbelor.geometry.conversion.receiver.SymmetricRegistry;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ConversionChainTest {

	/**
	 * The source string serves as both the key and the conversion source; readiness can be changed
	 * after submission so a test can let a held task through later.
	 */
	private static class Task implements ConversionTask<String, String, String> {
		private final String source;
		private boolean ready;

		Task(String source, boolean ready) {
			this.source = source;
			this.ready = ready;
		}

		public boolean isReadyForConversion() {
			return ready;
		}

		public void setReadyForConversion(boolean ready) {
			this.ready = ready;
		}

		public String getSourceKey() {
			return source;
		}

		public String convert() {
			// For example "a" gives "A", while "nullresult" starts with "null" and gives null.
			return source.startsWith("null") ? null : source.toUpperCase();
		}

		public String getConversionSource() {
			return source;
		}
	}

	private final SymmetricRegistry<String, String> results = new SymmetricRegistry<String, String>();
	private final ConversionChain<String, String, String> chain = new ConversionChain<String, String, String>(results);

	/** Waits until results for all keys have reached the event thread. */
	private void await(String... keys) throws Exception {
		// With 250 rounds and a 20 ms sleep, waiting gives up after roughly five seconds plus the
		// time spent flushing the queue.
		for (int i = 0; i < 250; i++) {
			// invokeAndWait on an empty runnable returns only after every event queued before it
			// has run, so results posted to the event thread are in the registry afterwards.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			boolean all = true;
			for (String key : keys)
				all &= results.containsKey(key);
			if (all)
				return;
			Thread.sleep(20);
		}
		fail("no result for " + Arrays.toString(keys));
	}

	@Test
	public void readyTasksReachEveryReceiver() throws Exception {
		final StringBuffer second = new StringBuffer();
		chain.addReceiver(new ConversionReceiver<String, String>() {
			public void receive(String result, String key) {
				second.append(key).append('=').append(result).append(';');
			}
		});
		chain.process(new Task("a", true));
		chain.process(new Task("nullresult", true));
		chain.process(new Task("b", true));
		await("a", "b");
		assertEquals("A", results.lookup("a"));
		assertEquals("B", results.lookup("b"));
		assertFalse(results.containsKey("nullresult"));
		// The extra receiver logs results in submission order and gets nothing for the null
		// result.
		assertEquals("a=A;b=B;", second.toString());
		assertEquals(0, chain.getWaitingTaskCount());
	}

	@Test
	public void unreadyTaskIsPutBackUntilReady() throws Exception {
		Task waiting = new Task("w", false);
		// While the chain is blocked nothing is converted, so after 100 ms the registry is still
		// empty.
		chain.setBlocked(true);
		chain.process(waiting);
		chain.process(new Task("r", true));
		Thread.sleep(100);
		assertEquals(0, results.size());
		chain.setBlocked(false);
		await("r");
		// The extra 200 ms gives the put-back unready task time to show up wrongly before the test
		// checks that it is still absent.
		Thread.sleep(200);
		assertEquals("R", results.lookup("r"));
		assertFalse(results.containsKey("w"));

		// Once "w" is marked ready and another task is submitted, both come through.
		waiting.setReadyForConversion(true);
		chain.process(new Task("s", true));
		await("w", "s");
		assertEquals("W", results.lookup("w"));
		assertEquals("S", results.lookup("s"));
	}

	/** Unblocking while a worker converts starts no second worker on the same queue. */
	@Test
	public void unblockingWhileAWorkerRunsStartsNoSecondOne() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// running counts conversions in progress, and most keeps the highest count seen; more than
		// one would mean two workers converted at once.
		final AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		class Slow extends Task {
			Slow(String source) {
				super(source, true);
			}

			public String convert() {
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				try {
					if (getConversionSource().equals("first"))
						release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				running.decrementAndGet();
				return super.convert();
			}
		}
		// "first" stays inside convert until release is counted down, so the chain is blocked and
		// unblocked while that conversion may still be running; the 500 ms sleep gives any second
		// worker time to start and raise the peak.
		chain.process(new Slow("first"));
		chain.setBlocked(true);
		chain.process(new Slow("second"));
		chain.setBlocked(false);
		Thread.sleep(500);
		release.countDown();
		await("first", "second");
		assertEquals(1, most.get());
	}
}
