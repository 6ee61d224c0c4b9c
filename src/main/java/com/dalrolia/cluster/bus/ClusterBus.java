package com.dalrolia.cluster.bus;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.util.TuningParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.BytesMessage;
import org.jgroups.JChannel;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FD_SOCK2;
import org.jgroups.protocols.FRAG4;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT2;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;

/**
 * The cluster bus between the node processes of one installation: a JGroups channel over TCP on
 * the address and port range of the tuning settings cluster.bus.address and cluster.bus.ports
 * (first-last), found through TCPPING on that range, so no multicast is needed. It carries the
 * states of the nodes of each process, the cluster messages and their responses, and the named
 * locks behind tokens and singletons, whose table the oldest process keeps. A process that leaves
 * or dies takes its nodes and its locks with it. Node states are applied in order on one thread,
 * where the membership listeners run; messages run on the Messenger's workers; locks and
 * responses are settled at once, so that a listener may wait for them. What runs once a lock is
 * granted through request (a singleton's start) waits until this process has applied the view in
 * which the lock was granted, so the nodes of a process that died holding it have left first.
 */
public class ClusterBus implements Receiver {

	private static final Logger logger = Logger.getLogger(ClusterBus.class);

	private static final int NODES = 0, STATE = 1, SET_STATE = 2, MESSAGE = 3, REPLY = 4, LOCK = 5, UNLOCK = 6, GRANT = 7, LOCKS = 8;

	private final JChannel channel;
	private final MembershipManager membership;
	private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
	private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "ClusterBus-events"));
	/** The process of each node of another process. */
	private final Map<NodeId, Address> remoteNodes = new ConcurrentHashMap<NodeId, Address>();
	/** The responses awaited from other processes: the delivery and the process. */
	private final Map<Long, Object[]> pending = new ConcurrentHashMap<Long, Object[]>();
	private final AtomicLong ids = new AtomicLong();
	/** The processes whose nodes this one has heard of. */
	private final Set<Address> heard = new HashSet<Address>();
	private View view;
	/** Orders the node states sent: a snapshot of the nodes here goes out before a later change. */
	private final Object sending = new Object();

	/** The locks this process holds, and those it waits for with what runs once granted. */
	private final Set<String> held = new HashSet<String>();
	private final Map<String, Runnable> waiting = new HashMap<String, Runnable>();
	/** Stands for a request given up before its grant: the grant is given back once it comes. */
	private static final Runnable WITHDRAWN = () -> {
	};
	/** The requests whose work waits for the view of their grant. */
	private final Set<String> ordered = new HashSet<String>();
	/** The id of the last view whose node changes were applied here. */
	private long applied = -1L;
	/** On the oldest process: for each lock, its holder first, then the waiting processes. */
	private final Map<String, LinkedList<Address>> table = new HashMap<String, LinkedList<Address>>();
	/** On a new oldest process: those that have yet to report their locks, before it grants any. */
	private final Set<Address> unreported = new HashSet<Address>();
	/** The processes that reported their locks before this one took over the table. */
	private final Set<Address> reported = new HashSet<Address>();

	/**
	 * Joins the cluster bus named by the setting cluster.bus.name and waits until the nodes of the
	 * other processes are known.
	 */
	public static ClusterBus open(MembershipManager membership) throws Exception {
		TuningParameters tuning = TuningParameters.getInstance();
		String host = tuning.getString("cluster.bus.address", null);
		String[] range = tuning.getString("cluster.bus.ports", "").split("-");
		if (host == null || range[0].trim().isEmpty()) {
			throw new IllegalStateException("The tuning settings cluster.bus.address and cluster.bus.ports are not set");
		}
		InetAddress address = InetAddress.getByName(host.trim());
		int first = Integer.parseInt(range[0].trim());
		int last = range.length > 1 ? Integer.parseInt(range[1].trim()) : first;
		List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
		for (int port = first; port <= last; port++) {
			hosts.add(new InetSocketAddress(address, port));
		}
		TCP tcp = new TCP();
		tcp.setBindAddress(address).setBindPort(first).setPortRange(last - first);
		// processes that start at once may each form a cluster: their coordinators merge within seconds
		JChannel channel = new JChannel(tcp, new TCPPING().setInitialHosts(hosts).setPortRange(0), new MERGE3().setMinInterval(500).setMaxInterval(2000),
				new FD_SOCK2().setBindAddress(address), new FD_ALL3(), new VERIFY_SUSPECT2(), new NAKACK2(), new UNICAST3(), new STABLE(),
				new GMS().setJoinTimeout(1000).printLocalAddress(false), new FRAG4());
		ClusterBus bus = new ClusterBus(channel, membership);
		channel.setReceiver(bus).setDiscardOwnMessages(true);
		channel.connect(tuning.getString("cluster.bus.name", "cluster"));
		logger.info("Joined the cluster bus as " + channel.getAddress() + " on " + address + " ports " + first + "-" + last);
		bus.awaitNodes(TimeUnit.SECONDS.toMillis(10));
		return bus;
	}

	private ClusterBus(JChannel channel, MembershipManager membership) {
		this.channel = channel;
		this.membership = membership;
	}

	public void close() {
		channel.close();
		events.shutdownNow();
		for (Long id : pending.keySet()) {
			fail(id, "This process left the cluster");
		}
	}

	/**
	 * Whether the node runs in another process.
	 */
	public boolean isRemote(NodeId nodeId) {
		return remoteNodes.containsKey(nodeId);
	}

	/**
	 * Tells the other processes the state that a node of this one is in now, each in turn after
	 * what was sent to it before. A change announced late, after a later change of the same node,
	 * sends that later state again, so the other processes end with the latest one.
	 */
	public void announce(NodeId nodeId) {
		synchronized (sending) {
			State now = membership.getState(nodeId);
			List<Address> members;
			synchronized (this) {
				members = new ArrayList<Address>(view.getMembers());
			}
			for (Address member : members) {
				if (!member.equals(channel.getAddress())) {
					sendTo(member, STATE, nodeId, now != null ? now : State.Stopped);
				}
			}
		}
	}

	/**
	 * Asks the process of a node to move it to a new state.
	 */
	public void requestState(NodeId nodeId, State state) {
		sendTo(remoteNodes.get(nodeId), SET_STATE, nodeId, state);
	}

	/**
	 * One node of each other process, oldest first.
	 */
	public List<NodeId> processNodes() {
		Map<Address, NodeId> first = new LinkedHashMap<Address, NodeId>();
		for (NodeId nodeId : membership.getMembership()) {
			Address address = remoteNodes.get(nodeId);
			if (address != null) {
				first.putIfAbsent(address, nodeId);
			}
		}
		return new ArrayList<NodeId>(first.values());
	}

	/**
	 * Sends a serialized message to a node of another process; the delivery, when not null, takes
	 * its response or failure, also when that process has left the cluster.
	 */
	public void send(byte[] message, NodeId destination, Messenger.Delivery delivery) throws NotAMemberException {
		Address address = remoteNodes.get(destination);
		if (address == null) {
			throw new NotAMemberException("Node " + destination + " is not a member of the cluster");
		}
		long id = 0L;
		if (delivery != null) {
			id = ids.incrementAndGet();
			pending.put(id, new Object[] { delivery, address });
			// after the put: either this sees the view without the process, or viewAccepted the put
			if (!isMember(address)) {
				fail(id, "The process of the destination left the cluster");
				return;
			}
		}
		if (!sendTo(address, MESSAGE, id, message) && delivery != null) {
			fail(id, "Unable to send the message to " + destination);
		}
	}

	/**
	 * Waits at most timeout milliseconds (no limit when negative) for the lock of that name in
	 * the cluster, held by this process until unlocked.
	 *
	 * @return false when the time ran out
	 */
	public boolean lock(String name, long timeout) throws InterruptedException {
		CountDownLatch granted = new CountDownLatch(1);
		// at once: a membership listener may wait for a token while the view is applied
		request(name, granted::countDown, false);
		try {
			if (timeout < 0L) {
				granted.await();
			} else if (!granted.await(timeout, TimeUnit.MILLISECONDS)) {
				return cancel(name);
			}
		} catch (InterruptedException e) {
			if (cancel(name)) {
				unlock(name);
			}
			throw e;
		}
		return true;
	}

	/**
	 * Asks for the lock of that name in the cluster; once it is granted, whenGranted runs on a
	 * thread of its own, after this process has applied the view in which it was granted.
	 */
	public void request(String name, Runnable whenGranted) {
		request(name, whenGranted, true);
	}

	private void request(String name, Runnable whenGranted, boolean inOrder) {
		boolean asked;
		synchronized (this) {
			if (held.contains(name) || (waiting.containsKey(name) && waiting.get(name) != WITHDRAWN)) {
				throw new IllegalStateException("Lock " + name + " is already held or asked for");
			}
			asked = waiting.put(name, whenGranted) != null;
			if (inOrder) {
				ordered.add(name);
			}
		}
		if (!asked) {
			sendTo(coordinator(), LOCK, name);
		}
	}

	/**
	 * Gives back the lock, or withdraws the request for it.
	 */
	public void unlock(String name) {
		synchronized (this) {
			ordered.remove(name);
			if (!held.remove(name)) {
				// the grant may be on its way: it is given back once it comes
				waiting.replace(name, WITHDRAWN);
				return;
			}
		}
		sendTo(coordinator(), UNLOCK, name);
	}

	/**
	 * Withdraws a request that timed out, unless it was granted meanwhile.
	 *
	 * @return whether the lock was granted
	 */
	private boolean cancel(String name) {
		synchronized (this) {
			if (held.contains(name)) {
				return true;
			}
		}
		unlock(name);
		return false;
	}

	private synchronized Address coordinator() {
		return view.getCoord();
	}

	private synchronized boolean isMember(Address address) {
		return view.containsMember(address);
	}

	private synchronized long viewId() {
		return view.getViewId().getId();
	}

	/**
	 * Waits until the node changes of that view have been applied here, or the bus closed.
	 */
	private synchronized void awaitApplied(long viewId) throws InterruptedException {
		while (applied < viewId && !events.isShutdown()) {
			wait(1000L);
		}
	}

	private synchronized void awaitNodes(long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		List<Address> unheard = null;
		while (System.currentTimeMillis() < end) {
			if (view != null) {
				unheard = new ArrayList<Address>(view.getMembers());
				unheard.remove(channel.getAddress());
				unheard.removeAll(heard);
				if (unheard.isEmpty()) {
					return;
				}
			}
			wait(Math.max(1L, end - System.currentTimeMillis()));
		}
		logger.warn("No nodes heard of from " + unheard);
	}

	/**
	 * Settles the locks and responses of the processes that left at once, and the nodes in turn
	 * with the packets before.
	 */
	public void viewAccepted(View newView) {
		Address self = channel.getAddress();
		List<Address> left, joined;
		Collection<String> heldLocks, waitedLocks;
		boolean report;
		synchronized (this) {
			View old = view;
			view = newView;
			left = old == null ? new ArrayList<Address>() : View.leftMembers(old, newView);
			joined = old == null ? newView.getMembers() : View.newMembers(old, newView);
			notifyAll();
			boolean coordinator = self.equals(newView.getCoord());
			if (coordinator && (old == null || !self.equals(old.getCoord()))) {
				// this process takes over the lock table from what each process reports
				unreported.addAll(newView.getMembers());
				unreported.removeAll(reported);
				reported.clear();
				report(self, held, waiting.keySet());
			}
			if (coordinator) {
				unreported.removeAll(left);
				for (String name : new ArrayList<String>(table.keySet())) {
					dequeue(left, name);
				}
				grantAll();
			}
			report = !coordinator && (old == null || !newView.getCoord().equals(old.getCoord()));
			heldLocks = new ArrayList<String>(held);
			waitedLocks = new ArrayList<String>(waiting.keySet());
		}
		if (report) {
			sendTo(newView.getCoord(), LOCKS, heldLocks, waitedLocks);
		}
		for (Map.Entry<Long, Object[]> waiter : pending.entrySet()) {
			if (left.contains(waiter.getValue()[1])) {
				fail(waiter.getKey(), "The process of the destination left the cluster");
			}
		}
		long viewId = newView.getViewId().getId();
		events.execute(() -> {
			nodesChanged(self, left, joined);
			synchronized (this) {
				applied = viewId;
				notifyAll();
			}
		});
	}

	public void receive(org.jgroups.Message msg) {
		Address from = msg.getSrc();
		final Object[] packet;
		try {
			packet = (Object[]) read(msg.getArray(), msg.getOffset(), msg.getLength());
		} catch (IOException | ClassNotFoundException e) {
			logger.error("Unreadable packet from " + from, e);
			return;
		}
		int kind = (Integer) packet[0];
		if (kind == MESSAGE) {
			final long id = (Long) packet[1];
			Messenger.getInstance().receive((byte[]) packet[2], id == 0L ? null : new Messenger.Delivery() {
				@Override
				public boolean complete(Serializable response, Throwable failure) {
					if (!super.complete(response, failure)) {
						return false;
					}
					if (!sendTo(from, REPLY, id, response, failure)) {
						sendTo(from, REPLY, id, null, new RuntimeException(String.valueOf(failure != null ? failure : response)));
					}
					return true;
				}
			});
		} else if (kind == REPLY) {
			Object[] waiter = pending.remove(packet[1]);
			if (waiter != null) {
				((Messenger.Delivery) waiter[0]).complete((Serializable) packet[2], (Throwable) packet[3]);
			}
		} else if (kind >= LOCK) {
			// at once: a listener that waits for a lock holds up the node states behind it
			lockPacket(from, kind, packet);
		} else {
			events.execute(() -> handle(from, kind, packet));
		}
	}

	@SuppressWarnings("unchecked")
	private void handle(Address from, int kind, Object[] packet) {
		switch (kind) {
		case NODES:
			for (Map.Entry<NodeId, State> node : ((Map<NodeId, State>) packet[1]).entrySet()) {
				remoteNodes.put(node.getKey(), from);
				membership.update(node.getKey(), node.getValue());
			}
			synchronized (this) {
				heard.add(from);
				notifyAll();
			}
			break;
		case STATE:
			NodeId nodeId = (NodeId) packet[1];
			if (packet[2] != State.Stopped) {
				remoteNodes.put(nodeId, from);
			}
			membership.update(nodeId, (State) packet[2]);
			if (packet[2] == State.Stopped) {
				remoteNodes.remove(nodeId);
			}
			break;
		default:
			membership.setState((NodeId) packet[1], (State) packet[2]);
		}
	}

	@SuppressWarnings("unchecked")
	private void lockPacket(Address from, int kind, Object[] packet) {
		if (kind == GRANT) {
			granted((String) packet[1], (Long) packet[2]);
			return;
		}
		synchronized (this) {
			if (kind == LOCK) {
				enqueue(from, (String) packet[1], false);
			} else if (kind == UNLOCK) {
				dequeue(Set.of(from), (String) packet[1]);
			} else {
				report(from, (Collection<String>) packet[1], (Collection<String>) packet[2]);
			}
		}
	}

	private void nodesChanged(Address self, List<Address> left, List<Address> joined) {
		for (Iterator<Map.Entry<NodeId, Address>> it = remoteNodes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<NodeId, Address> node = it.next();
			if (left.contains(node.getValue())) {
				logger.info("Node " + node.getKey() + " left with its process " + node.getValue());
				membership.update(node.getKey(), State.Stopped);
				it.remove();
			}
		}
		synchronized (sending) {
			HashMap<NodeId, State> local = new HashMap<NodeId, State>();
			for (NodeId nodeId : membership.getMembership()) {
				State state = membership.getState(nodeId);
				if (!isRemote(nodeId) && state != null) {
					local.put(nodeId, state);
				}
			}
			for (Address member : joined) {
				if (!member.equals(self)) {
					sendTo(member, NODES, local);
				}
			}
		}
	}

	/**
	 * Takes over the locks that a process holds and waits for, on the oldest process.
	 */
	private void report(Address from, Collection<String> heldLocks, Collection<String> waitedLocks) {
		for (String name : heldLocks) {
			LinkedList<Address> queue = table.computeIfAbsent(name, k -> new LinkedList<Address>());
			queue.remove(from);
			queue.addFirst(from);
		}
		for (String name : waitedLocks) {
			enqueue(from, name, true);
		}
		if (!isCoordinator()) {
			// ahead of the view that makes this process the oldest
			reported.add(from);
		}
		unreported.remove(from);
		grantAll();
	}

	/**
	 * Whether this process keeps the lock table and has heard of every lock held before it took it.
	 */
	private boolean mayGrant() {
		return isCoordinator() && unreported.isEmpty();
	}

	private boolean isCoordinator() {
		return view != null && channel.getAddress().equals(view.getCoord());
	}

	private void enqueue(Address from, String name, boolean quiet) {
		LinkedList<Address> queue = table.computeIfAbsent(name, k -> new LinkedList<Address>());
		if (!queue.contains(from)) {
			queue.add(from);
		}
		if (!quiet && mayGrant() && queue.getFirst().equals(from)) {
			sendTo(from, GRANT, name, viewId());
		}
	}

	private void dequeue(Collection<Address> gone, String name) {
		LinkedList<Address> queue = table.get(name);
		if (queue == null) {
			return;
		}
		Address holder = queue.getFirst();
		queue.removeAll(gone);
		if (queue.isEmpty()) {
			table.remove(name);
		} else if (!queue.getFirst().equals(holder) && mayGrant()) {
			sendTo(queue.getFirst(), GRANT, name, viewId());
		}
	}

	private void grantAll() {
		if (mayGrant()) {
			for (Map.Entry<String, LinkedList<Address>> lock : table.entrySet()) {
				sendTo(lock.getValue().getFirst(), GRANT, lock.getKey(), viewId());
			}
		}
	}

	private void granted(String name, long viewId) {
		Runnable whenGranted;
		boolean inOrder;
		synchronized (this) {
			whenGranted = waiting.remove(name);
			if (whenGranted == null || whenGranted == WITHDRAWN) {
				if (!held.contains(name)) {
					// withdrawn meanwhile
					sendTo(view.getCoord(), UNLOCK, name);
				}
				return;
			}
			held.add(name);
			inOrder = ordered.remove(name);
		}
		daemon(!inOrder ? whenGranted : () -> {
			try {
				awaitApplied(viewId);
			} catch (InterruptedException e) {
				return;
			}
			whenGranted.run();
		}, "ClusterLock-" + name).start();
	}

	private void fail(Long id, String reason) {
		Object[] waiter = pending.remove(id);
		if (waiter != null) {
			((Messenger.Delivery) waiter[0]).complete(null, new NotAMemberException(reason));
		}
	}

	/**
	 * Sends a packet to another process, or to this one by a direct call.
	 *
	 * @return false when it could not be sent
	 */
	private boolean sendTo(Address to, Object... packet) {
		if (to != null && to.equals(channel.getAddress())) {
			lockPacket(to, (Integer) packet[0], packet);
			return true;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(packet);
			}
			channel.send(new BytesMessage(to, bytes.toByteArray()));
			return true;
		} catch (Exception e) {
			logger.error("Unable to send a packet of kind " + packet[0] + " to " + (to == null ? "the cluster" : to), e);
			return false;
		}
	}

	private static Object read(byte[] bytes, int offset, int length) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, length))) {
			return in.readObject();
		}
	}

	private Thread daemon(Runnable work, String name) {
		Thread thread = new Thread(work, name);
		thread.setDaemon(true);
		thread.setContextClassLoader(loader);
		return thread;
	}
}
