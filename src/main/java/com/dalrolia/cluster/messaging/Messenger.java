package com.dalrolia.cluster.messaging;

import com.dalrolia.cluster.bus.ClusterBus;
import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Delivers messages to the nodes of the cluster. Each message runs on a worker thread of its
 * destination, never on the sender's thread, and the thread's stop hooks run after it.
 */
public class Messenger {

	private static final Logger logger = Logger.getLogger(Messenger.class);

	private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread thread = new EventedThread(r, "ClusterMessage-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	public static Messenger getInstance() {
		return MessengerImpl.getInstance();
	}

	protected Messenger() {
	}

	/**
	 * Runs the message on the destination without waiting for it.
	 */
	public void send(Message message, NodeId destination) throws NotAMemberException {
		deliver(message, destination, null);
	}

	/**
	 * Runs the message on the destination and waits for its response, which the message or the
	 * destination hands to respond(), during execute() or later. A failure of execute() ends the
	 * wait with a RuntimeException.
	 */
	public Serializable sendWithResponse(Message message, NodeId destination) throws NotAMemberException, InterruptedException {
		Delivery delivery = new Delivery();
		deliver(message, destination, delivery);
		return delivery.await();
	}

	/**
	 * Runs the message on every node of the types.
	 */
	public void broadcast(Message message, String[] types) throws BroadcastException {
		broadcast(message, types, false);
	}

	/**
	 * Runs the message on every node of the types but the local node.
	 */
	public void exclusiveBroadcast(Message message, String[] types) throws BroadcastException {
		broadcast(message, types, true);
	}

	/**
	 * Hands the response of a message to its sender; the response of a message sent without
	 * waiting is dropped.
	 */
	public void respond(Serializable response, Message message) {
		Delivery delivery = message.getDelivery();
		if (delivery == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No sender waits for the response to " + message);
			}
			return;
		}
		delivery.complete(response, null);
	}

	private void broadcast(Message message, String[] types, boolean exclusive) throws BroadcastException {
		NodeId local = ClusterInfo.getInstance().getLocalNodeId();
		for (NodeId nodeId : ClusterInfo.getInstance().getConnectedNodes(types)) {
			if (!exclusive || !nodeId.equals(local)) {
				try {
					deliver(message, nodeId, null);
				} catch (NotAMemberException e) {
					throw new BroadcastException("Unable to broadcast " + message + " to " + nodeId, e);
				}
			}
		}
	}

	private void deliver(final Message message, NodeId destination, final Delivery delivery) throws NotAMemberException {
		if (destination == null || MembershipManager.getInstance().getState(destination) == null) {
			throw new NotAMemberException("Node " + destination + " is not a member of the cluster");
		}
		message.setSource(ClusterInfo.getInstance().getLocalNodeId());
		ClusterBus bus = MembershipManager.getInstance().getBus();
		if (bus != null && bus.isRemote(destination)) {
			bus.send(write(message), destination, delivery);
			return;
		}
		// another node gets its own copy, as across the wire, so its work can't change the sender's
		final Message sent = destination.equals(message.getSource()) ? message : (Message) read(write(message));
		sent.setDelivery(delivery);
		execute(sent, delivery);
	}

	/**
	 * Runs a message that a node of another process sent; the delivery takes its response, or is
	 * null when the sender doesn't wait.
	 */
	public void receive(byte[] message, Delivery delivery) {
		final Message received;
		try {
			received = (Message) read(message);
		} catch (IllegalArgumentException e) {
			logger.error("Unable to read a cluster message", e);
			if (delivery != null) {
				delivery.complete(null, e);
			}
			return;
		}
		received.setDelivery(delivery);
		execute(received, delivery);
	}

	private void execute(final Message sent, final Delivery delivery) {
		workers.execute(new Runnable() {
			public void run() {
				Throwable failure = null;
				try {
					sent.execute();
				} catch (Throwable t) {
					failure = t;
					if (delivery == null) {
						logger.error("Cluster message " + sent + " failed", t);
					}
				} finally {
					((EventedThread) Thread.currentThread()).runStopHooks();
				}
				if (delivery != null && failure != null) {
					delivery.complete(null, failure);
				}
			}
		});
	}

	private static byte[] write(Message message) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(message);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to send " + message, e);
		}
	}

	private static Object read(byte[] message) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("Unable to read a message", e);
		}
	}

	/**
	 * The response slot of a message sent with sendWithResponse; the first result counts.
	 */
	public static class Delivery {
		private boolean done;
		private Serializable response;
		private Throwable failure;

		/**
		 * @return false when a result came before
		 */
		public synchronized boolean complete(Serializable response, Throwable failure) {
			if (done) {
				return false;
			}
			done = true;
			this.response = response;
			this.failure = failure;
			notifyAll();
			return true;
		}

		synchronized Serializable await() throws InterruptedException {
			while (!done) {
				wait();
			}
			if (failure != null) {
				throw new RuntimeException("The cluster message failed: " + failure, failure);
			}
			return response;
		}
	}
}
