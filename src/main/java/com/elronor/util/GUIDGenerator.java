/*
 * Generates string ids made of a prefix, the current time in milliseconds, '.', a sequence number,
 * '@' and a location; e.g. prefix "ORD", time 1700, sequence 5 and location "node1" give
 * "ORD1700.5@node1". The shared instance starts its sequence at 0, and getSequence is synchronized
 * so concurrent callers never receive the same number. The location defaults to the lowercase
 * network name, while the nested Encrypt uses the encrypted local node name instead.
 */
package com.elronor.util;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.crossworks.util.Encryption;
import com.fortify.annotations.FortifyPrivate;

public class GUIDGenerator {

	protected String _defaultPrefix;
	protected long _seq;
	protected String _location;

	private static GUIDGenerator _GUIDGenerator = null;

	protected GUIDGenerator(long seed) {
		_seq = seed;
	}

	public static synchronized GUIDGenerator getInstance() {
		if (_GUIDGenerator == null)
			_GUIDGenerator = new GUIDGenerator(0);
		return _GUIDGenerator;
	}

	static void resetInstance() {
		_GUIDGenerator = null;
	}

	public void setDefaultPrefix(String defaultPrefix) {
		_defaultPrefix = defaultPrefix;
	}

	public String getDefaultPrefix() {
		return _defaultPrefix;
	}

	public void setLocation(String location) {
		_location = location;
	}

	public String getLocation() {
		if (_location == null)
			_location = getHostName();
		return _location;
	}

	public synchronized void setSequenceSeed(long seed) {
		_seq = seed;
	}

	public String getGUID() {
		return getGUID(_defaultPrefix);
	}

	public String getGUID(String typePrefix) {
		return getGUID(typePrefix, getLocation());
	}

	/**
	 * A null prefix is simply left out, so the id then starts with the time.
	 */
	private String getGUID(String typePrefix, String location) {
		StringBuffer s = new StringBuffer(100);
		if (typePrefix != null)
			s.append(typePrefix);
		s.append(System.currentTimeMillis());
		s.append('.');
		s.append(getSequence());
		s.append('@');
		s.append(location);
		return s.toString();
	}

	protected synchronized long getSequence() {
		return _seq++;
	}

	private static String getHostName() {
		return GINetUtil.getInstance().getNetworkName().toLowerCase();
	}

	public static class Encrypt {
		@FortifyPrivate
		private static final String HOSTNAME_KEY = "<HOSTNAME_KEY>";
		
		private String location = Encryption.getInstance().encrypt(HOSTNAME_KEY,
				ClusterInfo.getInstance().getLocalNodeId().getName());
		/**
		 * Created when the class initializes, so the local node id must be available by the first
		 * use of Encrypt.
		 */
		private static Encrypt instance = new Encrypt();

		private Encrypt() {
		}

		public static Encrypt getInstance() {
			return instance;
		}

		public String getGUID(String typePrefix) {
			return GUIDGenerator.getInstance().getGUID(typePrefix, location);
		}

		public String getGUID() {
			return GUIDGenerator.getInstance().getGUID(null, location);
		}
	}
}
