/*
 * Tests HazelcastLockService and the @ClusterLock aspect on a two-member cluster that is started
 * once for the class. Each member gets a reserved loopback port and a TCP join list naming both
 * ports, so the two find each other. The first test takes a named lock on one member and expects
 * the same name on the other member to be refused until it is released. The second test wires
 * ClusterLockAop, a lock service on the first member, and Worker into a Spring context. It expects
 * concurrent calls with the same key to run one after the other and calls with different keys to
 * run together.
 */
package si.elmevo.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import si.elmevo.common.clusterlock.ClusterLock;
import si.elmevo.common.clusterlock.ClusterLockAop;
import si.elmevo.common.clusterlock.ParameterName;

/** Two embedded Hazelcast members on 127.0.0.1 (TCP join, no multicast, no phone-home). */
class HazelcastLocksTest {

	private static HazelcastInstance first;
	private static HazelcastInstance second;

	@BeforeAll
	static void startMembers() throws Exception {
		// Both ports are reserved before either member starts, because each member's join list
		// needs the other's port.
		int firstPort = freePort();
		int secondPort = freePort();
		first = member(firstPort, secondPort);
		second = member(secondPort, firstPort);
	}

	@AfterAll
	static void stopMembers() {
		// The members are shut down in reverse order of start.
		second.shutdown();
		first.shutdown();
	}

	private static int freePort() throws Exception {
		// The socket is closed on return, which frees the port for the member to bind.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static HazelcastInstance member(int port, int otherPort) {
		Config config = new Config();
		// The group name is unique to this test, so these members join only each other.
		config.getGroupConfig().setName("HazelcastLocksTest");
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.setProperty("hazelcast.socket.bind.any", "false");
		config.setProperty("hazelcast.wait.seconds.before.join", "0");
		// With auto-increment off, each member binds exactly the reserved port that the other's
		// join list names.
		config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
		config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		// The list names the member's own address as well as the other; the one-second connection
		// timeout keeps joining short.
		config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).setConnectionTimeoutSeconds(1)
				.addMember("127.0.0.1:" + port).addMember("127.0.0.1:" + otherPort);
		return Hazelcast.newHazelcastInstance(config);
	}

	/**
	 * Sets the instance and then calls afterPropertiesSet, the order a Spring container would use.
	 */
	private static HazelcastLockService lockService(HazelcastInstance member) throws Exception {
		HazelcastLockService lockService = new HazelcastLockService();
		lockService.setHazelcastInstance(member);
		lockService.afterPropertiesSet();
		return lockService;
	}

	@Test
	void lockHeldOnOneMemberIsRefusedOnTheOther() throws Exception {
		// Confirms the two members formed one cluster before any lock is tried.
		assertEquals(2, first.getCluster().getMembers().size());
		Lock held = lockService(first).getLockByName("job");
		Lock other = lockService(second).getLockByName("job");

		assertTrue(held.tryLock());
		// tryLock without a timeout returns at once, so false here means the lock is held on the
		// other member.
		assertFalse(other.tryLock());
		held.unlock();
		assertTrue(other.tryLock());
		other.unlock();
	}

	public static class Worker {
		@ClusterLock(key = "#id")
		public void run(@ParameterName("id") String id, Runnable body) {
			body.run();
		}
	}

	@Configuration
	@EnableAspectJAutoProxy(proxyTargetClass = true)
	static class ClusterLockConfig {
		@Bean
		ClusterLockAop clusterLockAop() {
			return new ClusterLockAop();
		}

		@Bean
		HazelcastLockService lockService() {
			HazelcastLockService lockService = new HazelcastLockService();
			lockService.setHazelcastInstance(first);
			return lockService;
		}

		@Bean
		Worker worker() {
			return new Worker();
		}
	}

	/**
	 * Runs both tasks on a two-thread pool so they start together. It waits up to 30 seconds for
	 * each, and get rethrows any failure from a task.
	 */
	private static void runTogether(Runnable a, Runnable b) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			Future<?> fa = pool.submit(a);
			Future<?> fb = pool.submit(b);
			fa.get(30, TimeUnit.SECONDS);
			fb.get(30, TimeUnit.SECONDS);
		} finally {
			pool.shutdown();
		}
	}

	@Test
	void annotatedMethodRunsOneAfterOtherForSameKeyOnly() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ClusterLockConfig.class)) {
			Worker worker = context.getBean(Worker.class);

			AtomicInteger inside = new AtomicInteger();
			AtomicInteger most = new AtomicInteger();
			// Each entry raises inside and folds it into most with max. The 300 ms sleep gives the
			// other call time to enter, so most records the peak number of bodies running at once.
			Runnable counted = () -> {
				most.accumulateAndGet(inside.incrementAndGet(), Math::max);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				inside.decrementAndGet();
			};
			runTogether(() -> worker.run("a", counted), () -> worker.run("a", counted));
			// A peak of 1 means the two calls with key "a" did not overlap.
			assertEquals(1, most.get());

			// both calls must be inside at once for the barrier to open
			CyclicBarrier together = new CyclicBarrier(2);
			Runnable meet = () -> {
				try {
					together.await(10, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			};
			// Keys "a" and "b" differ, so both bodies should meet at the barrier. If the calls
			// were serialised, the 10-second wait would time out and the task would throw
			// IllegalStateException.
			runTogether(() -> worker.run("a", meet), () -> worker.run("b", meet));
		}
	}
}
