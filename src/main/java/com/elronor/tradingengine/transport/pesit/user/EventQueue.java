/*
 * Holds events in a bounded blocking queue. put waits for free space, and get waits up to a
 * timeout for an event. Each event is tagged by an integer name and carries either a code with a
 * message or a buffer of received data.
 */
package com.elronor.tradingengine.transport.pesit.user;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class EventQueue {
	LinkedBlockingQueue<Event> queue;
	
	/**
	 * The capacity must be positive, or LinkedBlockingQueue throws IllegalArgumentException.
	 */
	EventQueue(int capacity) {
		queue = new LinkedBlockingQueue<Event>(capacity);
	}	
	
	/**
	 * Waits while the queue is full and returns false only if interrupted while waiting.
	 */
	boolean put(Event e) {
		try {
			queue.put(e);
			return true;
		} catch (InterruptedException x) {
			return false;
		}
	}
	
	/**
	 * Returns null both when the timeout passes with no event and when the wait is interrupted.
	 */
	Event get(long timeoutMs) {
		Event e;
		try {
			e = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException x) {
			e = null;
		}
		return e;
	}
	
	boolean isEmpty() {
		return queue.size() <= 0;
	}
	
	static class Event {
		int name;
		final static int NET_READY_IND = 80;
		final static int NET_DOWN_IND = 81;
		final static int NET_DATA_IND = 100;
		final static int NET_DISCONNECT_IND = 101;
	}
	
	static class EventMisc extends Event {
		int code;
		String msg;
		
		EventMisc(int name, int code, String msg) {
			this.name = name;
			this.code = code;
			this.msg = msg;
		}
		
		int getCode() {
			return this.code;
		}
		
		String getMsg() {
			return this.msg;
		}
	}
	
	static class EventNetDataInd extends Event {		
		ByteBuffer data;
		
		EventNetDataInd(int name, ByteBuffer data) {
			this.name = name;
			this.data = data;
		}
	}
}
