/*
 * Serves a router agent's requests to build security objects and call methods on them, keeping
 * each built object in memory under a numeric id. Each of the three on... entry points hands a
 * Runnable to a fixed thread pool. instanceRequest creates an object and replies with its id,
 * invokeRequest looks that id up and calls a method on it reflectively, and finalizeMessage drops
 * it. Private keys returned by a PRIVATE_KEY invoke stay here under their alias and are later
 * substituted into INIT calls. A timer-driven cleanup task removes idle entries by comparing their
 * last-use times with the configured timeout.
 */
package com.elronor.crossworks.ssl;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.niocore.NIOCore;
import com.dalrolia.niocore.task.Task;
import com.dalrolia.niocore.task.TaskListener;
import com.dalrolia.niocore.task.TaskListenerException;
import com.dalrolia.niocore.timer.OneShotTimer;
import com.dalrolia.niocore.timer.Timer;
import com.dalrolia.niocore.timer.TimerListener;
import com.dalrolia.niocore.timer.TimerListenerException;
import com.dalrolia.ssh.SSHException;
import com.dalrolia.ssh.SSHKeyManager;
import com.dalrolia.ssh.SSHTrustManager;
import com.dalrolia.xsr.agent.cfg.AdvancedConfiguration;
import com.dalrolia.xsr.agent.cfg.GPPrivateKey;
import com.dalrolia.xsr.agent.cfg.SecurityType;
import com.dalrolia.xsr.agent.master.context.router.RouterAgentContext;
import com.dalrolia.xsr.agent.master.context.router.RouterAgentContextException;
import com.dalrolia.xsr.agent.master.gps.GeneralProviderService;
import com.dalrolia.xsr.agent.protocol.message.FinalizeMessage;
import com.dalrolia.xsr.agent.protocol.message.InstanceRequest;
import com.dalrolia.xsr.agent.protocol.message.InvokeRequest;
import com.elronor.collaboration.transport.auth.impl.GeneralProviderSshKeyManager;
import com.elronor.collaboration.transport.auth.impl.GeneralProviderSshTrustManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.util.Util;
import com.elronor.persistence.util.Counter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class CrossworksGPS implements GeneralProviderService, TimerListener,
		TaskListener {

	private static final Logger log = Logger
			.getLogger("com.elronor.crossworks.ssl.CrossworksGPS");

	/**
	 * Source of instance ids. A new id is drawn at the start of every instance request, before its
	 * type is checked, so failed or unsupported requests still use up an id.
	 */
	private final Counter instanceIdCounter = Counter
			.getInstance("CrossworksGPSCounter");

	/**
	 * Objects built by instance requests, keyed by the id sent back to the router agent. Pool
	 * threads and the cleanup task read and write it at the same time, hence the concurrent map.
	 */
	private final Map<Long, Instance> instances = new ConcurrentHashMap<Long, Instance>();
	/**
	 * Private keys returned by PRIVATE_KEY invokes, keyed by the alias passed as that call's first
	 * argument, and read back when INIT arguments name that alias.
	 */
	private final Map<String, PKey> privateKeys = new ConcurrentHashMap<String, PKey>();
	/**
	 * Idle limit for entries of both maps and also the length of each cleanup timer; it is added
	 * to System.nanoTime() stamps and handed to OneShotTimer unchanged.
	 */
	private final long timeout = AdvancedConfiguration.getGpsTimeout();
	/**
	 * The thread count comes from configuration; every instance, invoke and finalize request runs
	 * on one of these threads.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(
			AdvancedConfiguration.getGpsNbThreads(),
			new EventedThreadFactory());

	/**
	 * Makes every pool thread an EventedThread named CrossworksGPS.
	 */
	private static class EventedThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			return new EventedThread(r, "CrossworksGPS");
		}
	}

	/**
	 * Used only to queue cleanup tasks and to arm cleanup timers.
	 */
	private final NIOCore core;

	public CrossworksGPS(NIOCore core) {
		this.core = core;
	}

	/**
	 * Queues the work and returns at once; the reply or error is sent later from a pool thread.
	 */
	public void onInstanceRequest(final RouterAgentContext packetProtocol, final long transactionId,
			final InstanceRequest packet)
	{
		pool.execute(instanceRequest(packetProtocol, transactionId, packet));
	}

	/**
	 * Builds, without running, the task for one instance request. The packet type selects how the
	 * object is made: KEY_MANAGER and TRUST_MANAGER read a SecurityType and a string map from the
	 * first two arguments, INSTANCE calls a named method, and CONSTRUCTOR calls a constructor.
	 * Success stores the object and replies with its id. The handled build failures reply with
	 * error code 50. The returned object is only passed to pool.execute here; it is never started
	 * as a thread itself.
	 */
	@SuppressWarnings("unchecked")
	public EventedThread instanceRequest(final RouterAgentContext packetProtocol, final long transactionId,
			final InstanceRequest packet)
	{
		return new EventedThread()
		{
			@Override
			public void primRun() {
				String clazz = packet.getClazz();
				Class<?>[] parameterTypes = packet.getArgsType();
				Object[] parameters = packet.getArgs();
				long instanceId = instanceIdCounter.incrementCounter();

				switch (packet.getType()) {
					case KEY_MANAGER:
						// For manager requests the first argument must be the SecurityType and the
						// second a HashMap of named string settings.
						SecurityType keyType = (SecurityType) parameters[0];
						HashMap<String, String> keyManagerParams = (HashMap<String, String>) parameters[1];
						switch (keyType) {
							case SSH:
								try
								{
								String keyAlias = keyManagerParams.get("sshPrivateKeyAlias");
								String rsaKeyType = keyManagerParams.get("rsaKeyType");
								String rsaKeyName = keyManagerParams.get("rsaKeyName");
								String dsaKeyType = keyManagerParams
										.get("dsaKeyType");
								String dsaKeyName = keyManagerParams
										.get("dsaKeyName");
									SSHKeyManager sshKeyManager;
									// With no sshPrivateKeyAlias setting, the key manager is built
									// from the RSA and DSA type and name pairs. When the alias is
									// present, those four settings are read but not used.
									if (keyAlias == null)
									{
										sshKeyManager = new GeneralProviderSshKeyManager(
												rsaKeyType,
												rsaKeyName,
												dsaKeyType,
												dsaKeyName);
									}
									else
									{
										sshKeyManager = new GeneralProviderSshKeyManager(
												keyAlias);
									}

									instances.put(instanceId, new Instance(
											sshKeyManager));

									// The reply is sent only after the map holds the object, so
									// the router agent can use the id in an invoke straight away,
									// even if that invoke runs on another pool thread.
									packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId,
													instanceId));
								}
								catch (RouterAgentContextException e) {
									log.error("Couldn't send packet", e);
								}
								break;

							case TLS:
								String keyPseId = keyManagerParams.get("kmPSEId");
								String keyCertificateId = keyManagerParams.get("CertificateId");
								CertificateId kmCertificateId = CertificateId.getInstance(keyCertificateId);
								PersonalX509Certificate cert = null;

								// Without kmPSEId the certificate is looked up by its id alone;
								// with it, inside that PSE. On a lookup failure, error 50 is sent
								// and break leaves the SecurityType switch, so no key manager is
								// built.
								if (keyPseId == null) {
									try {
										cert = PersonalX509Certificate
												.getInstance(kmCertificateId);
									}
									catch (CertificateManagementException e) {
										log.error("Couldn't instantiate the PersonalX509Certificate", e);
										sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
										break;
									}
								}
								else {
									PSEId kmPseId = PSEId.getInstance(keyPseId);
									try
									{
										cert = PersonalX509Certificate.getInstance(kmCertificateId, kmPseId);
									}
									catch (CertificateManagementException e)
									{
										log.error("Couldn't instantiate the PersonalX509Certificate",
														e);
										sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
										break;
									}
								}

								// Any exception from building the key manager, checked or not, is
								// reported as error 50, and the id reply is skipped.
								try
								{
									ManagedX509ExtendedKeyManager keyManager = new ManagedX509ExtendedKeyManager(cert);
									instances.put(instanceId, new Instance(keyManager));
								}
								catch (Exception e)
								{
									log.error("Couldn't instantiate the PersonalX509Certificate", e);
									sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
									break;
								}

								// Both catch clauses only log, so when sending fails the router
								// agent gets neither a reply nor an error, though the key manager
								// stays stored.
								try
								{
									packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId, instanceId));
									break;
								}
								catch (RouterAgentContextException e) {
									log.error("Couldn't send packet", e);
								}
								catch (Exception e) {
									log.error("Couldn't send packet", e);
								}

								break;

							default:
								log.error("Unsupported SecurityType");
						}
						break;

					case TRUST_MANAGER:
						SecurityType trustType = (SecurityType) parameters[0];
						HashMap<String, String> trustManagerParams = (HashMap<String, String>) parameters[1];

						switch (trustType) {
							case SSH:
								String host = trustManagerParams.get("sshHost");
								String hostPublicKey = trustManagerParams.get("sshHostPublicKey");
								// The SSH trust manager is built from the expected host, its
								// public key and a local port, all read from string settings.
								int localPort = Integer.parseInt(trustManagerParams.get("localPort"));

								try
								{
									SSHTrustManager sshTrustManager = new GeneralProviderSshTrustManager(
											host, hostPublicKey, localPort);

									instances.put(instanceId, new Instance(
											sshTrustManager));

									packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId, instanceId));
								}
								catch (SSHException e)
								{
									log.error("Couldn't instantiate the SSHTrustManager", e);
									sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
								}
								catch (RouterAgentContextException e)
								{
									log.error("Couldn't send packet", e);
								}
								break;

							case TLS:
								String trustPseId = trustManagerParams.get("tmPSEId");
								PSEId tmPseId = PSEId.getInstance(trustPseId);

								try {
									// The trust manager is built over the whole PSE named by
									// tmPSEId. Failures loading the PSE or building the manager
									// send error 50, while a failed send is only logged.
									ManagedX509TrustManager trustManager = new ManagedX509TrustManager(PSE.getInstance(tmPseId));
									instances.put(instanceId, new Instance(trustManager));

									packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId, instanceId));
									break;
								}
								catch (CertificateManagementException e)
								{
									log.error("Couldn't instantiate the X509TrustManager", e);
									sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
								}
								catch (GeneralSecurityException e) {
									log.error("Couldn't instantiate the X509TrustManager", e);
									sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
								}
								catch (RouterAgentContextException e) {
									log.error("Couldn't send packet", e);
								}
								break;

							default:
								log.error("Unsupported SecurityType");
						}
						break;

					case INSTANCE:
						String method = packet.getMethod();
						String provider = Crossworks.getInstance().getSecurityProvider().getName();
						// The last argument is overwritten with the configured security provider's
						// name, whatever the sender put there. For example, args {"a", "x"} become
						// {"a", providerName}. The method is then invoked with a null target, as a
						// static call, and its return value becomes the stored object.
						parameters[parameters.length - 1] = provider;

						try {
							Class<?> c = Class.forName(clazz);
							Method m = findMethod(c, method, parameterTypes);
							Object instance = m.invoke(null, parameters);

							instances.put(instanceId, new Instance(instance));

							packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId, instanceId));
						}
						catch (ClassNotFoundException e) {
							log.error("Couldn't find the class : " + clazz, e);
							sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
						}
						catch (NoSuchMethodException e) {
							log.error("Couldn't find the method : " + method + " of : " + clazz, e);
							sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
						}
						catch (IllegalArgumentException e) {
							log.error("Couldn't instantiate the class : " + clazz, e);
							sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
						}
						catch (IllegalAccessException e) {
							log.error("Couldn't instantiate the class : " + clazz, e);
							sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
						}
						catch (InvocationTargetException e) {
							log.error("Couldn't instantiate the class : " + clazz, e);
							sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
						}
						catch (RouterAgentContextException e) {
							log.error("Couldn't send packet", e);
						}
						break;
					// A null argument array selects the no-argument constructor through
					// Class.newInstance. Otherwise getConstructor needs a public constructor whose
					// parameter types equal the sent argument types exactly.
					case CONSTRUCTOR:
						// Default constructor
						if (parameters == null) {
							try {
								Class<?> c = Class.forName(clazz);
								Object instance = c.newInstance();
								instances.put(instanceId, new Instance(instance));

								packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId, instanceId));
							}
							catch (ClassNotFoundException e) {
								log.error("Couldn't find the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (InstantiationException e) {
								log.error("Couldn't instantiate the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (IllegalAccessException e) {
								log.error("Couldn't instantiate the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (RouterAgentContextException e) {
								log.error("Couldn't send packe", e);
							}
						}
						// Other constructors
						else {
							try {
								Class<?> c = Class.forName(clazz);
								Constructor<?> t = c.getConstructor(parameterTypes);
								// An exception thrown inside the constructor arrives wrapped in
								// InvocationTargetException and is reported as error 50.
								Object instance = t.newInstance(parameters);
								instances.put(instanceId, new Instance(instance));
								packetProtocol.sendToRouterAgent(packetProtocol.newInstanceReply(transactionId, instanceId));
							}
							catch (ClassNotFoundException e) {
								log.error("Couldn't find the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (SecurityException e) {
								log.error("Couldn't get the constructor of class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (NoSuchMethodException e) {
								log.error("Couldn't find the constructor of class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (IllegalArgumentException e) {
								log.error("Couldn't instantiate the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (InstantiationException e) {
								log.error("Couldn't instantiate the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (IllegalAccessException e) {
								log.error("Couldn't instantiate the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (InvocationTargetException e) {
								log.error("Couldn't instantiate the class : " + clazz, e);
								sendError(packetProtocol, transactionId, (byte) 50, e.getMessage());
							}
							catch (RouterAgentContextException e) {
								log.error("Couldn't send packet", e);
							}
						}
						break;

					// Unsupported types are only logged; no reply or error goes back for them.
					default:
						log.error("Unsupported instanceRequest type");
				}
			}
		};
	}

	/**
	 * Queues the invoke; the pool thread later sends the result, or error 52 when the call fails.
	 */
	public void onInvokeRequest(final RouterAgentContext packetProtocol, final long transactionId,
			final InvokeRequest packet)
	{
		pool.execute(invokeRequest(packetProtocol, transactionId, packet));
	}

	/**
	 * Builds the task for one invoke request. It finds the stored object by id, refreshes its
	 * last-use time, then calls the named method reflectively. The packet type decides how
	 * arguments and the result are handled. PRIVATE_KEY and INIT work as a pair: the first keeps a
	 * key in this class, and the second feeds it back in by alias.
	 */
	public Runnable invokeRequest(final RouterAgentContext packetProtocol, final long transactionId,
			final InvokeRequest packet)
	{
		return new EventedThread() {
			public void primRun() {
				long id = packet.getId();
				String method = packet.getMethod();
				Class<?>[] argsClass = packet.getArgsType();
				Object[] args = packet.getArgs();
				Instance inst = instances.get(id);
				// An id that was never issued, was finalized, or was removed by cleanup gets error
				// 52.
				if (inst == null) {
					sendError(packetProtocol, transactionId, (byte) 52, "Unknown instance : " + id);
					return;
				}
				// The time is touched before the call, so cleanup does not treat an instance that
				// is in use as idle.
				inst.setTime(System.nanoTime());
				Object instance = inst.getObject();
				Class<?> c = instance.getClass();

				switch (packet.getType()) {
					// args[0] must be the alias String, because it becomes the key that INIT later
					// looks up. A null key from the manager gives error 52, and nothing is stored.
					case PRIVATE_KEY:
						try {
							Method m = findMethod(c, method, argsClass);
							PrivateKey key = (PrivateKey) m
									.invoke(instance, args);
							if (key == null) {
								sendError(packetProtocol, transactionId, (byte) 52, "No private key for : " + args[0]);
								break;
							}
							// A second fetch for the same alias replaces the stored key and resets
							// its age.
							privateKeys.put((String) args[0], new PKey(key));
							// The reply holds only the algorithm name; the key itself stays in
							// privateKeys.
							packetProtocol.sendToRouterAgent(packetProtocol.newInvokeReply(transactionId, method,
									key.getAlgorithm(), null));
						}
						catch (NoSuchMethodException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalArgumentException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalAccessException e) {
							log.error("Couldn't access the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (InvocationTargetException e) {
							log.error("Couldn't invoke the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (RouterAgentContextException e) {
							log.error("Couldn't send packet", e);
						}
						break;

					// Each GPPrivateKey argument must name an alias fetched earlier by PRIVATE_KEY
					// and not yet expired. The first unknown alias sends error 52 and ends the
					// task before any method is called. argsClass is left unchanged, so it must
					// already list the real method's parameter types for findMethod to match.
					case INIT:
						// Dereference each GPPrivateKey into the associated PrivateKey
						for (int i = 0; i < args.length; i++) {
							if (args[i] instanceof GPPrivateKey) {
								GPPrivateKey key = (GPPrivateKey) args[i];
								PKey pkey = privateKeys.get(key.getAlias());
								if (pkey == null) {
									sendError(packetProtocol, transactionId, (byte) 52, "Unknown private key : " + key.getAlias());
									return;
								}
								// Each use refreshes the key's age, so a key that keeps being used
								// is not removed when the timeout passes.
								pkey.setTime(System.nanoTime());
								args[i] = pkey.getPrivateKey();
							}
						}

						try {
							Method m = findMethod(c, method, argsClass);
							Object o = m.invoke(instance, args);
							packetProtocol.sendToRouterAgent(packetProtocol.newInvokeReply(transactionId, method, o,
									null));
						}
						catch (NoSuchMethodException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalArgumentException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalAccessException e) {
							log.error("Couldn't access the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (InvocationTargetException e) {
							log.error("Couldn't invoke the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (RouterAgentContextException e) {
							log.error("Couldn't send packet", e);
						}
						break;

					case GET_CERT_CHAIN:
						try {
							Method m = findMethod(c, method, argsClass);
							Object o = m.invoke(instance, args);
							// The method must return a Certificate array, which is converted
							// before sending; a CertificateException from the conversion gives
							// error 52.
							X509Certificate[] reply = Util.convertFromCrossworksX509Certificates((Certificate[]) o);

							packetProtocol.sendToRouterAgent(packetProtocol.newInvokeReply(transactionId, method, reply,
									null));
						}
						catch (NoSuchMethodException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalArgumentException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalAccessException e) {
							log.error("Couldn't access the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (InvocationTargetException e) {
							log.error("Couldn't invoke the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (CertificateException e) {
							log.error("Couldn't convert the certificate chain", e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (RouterAgentContextException e) {
							log.error("Couldn't send packet", e);
						}
						break;

					// OTHER and CHECK_TRUSTED share one path: the raw return value, which is null
					// for a void method, is sent back unchanged.
					case OTHER:
					case CHECK_TRUSTED:
						try {
							Method m = findMethod(c, method, argsClass);
							Object o = m.invoke(instance, args);
							packetProtocol.sendToRouterAgent(packetProtocol.newInvokeReply(transactionId, method, o,
									null));
						}
						catch (NoSuchMethodException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalArgumentException e) {
							log.error("Couldn't find the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (IllegalAccessException e) {
							log.error("Couldn't access the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (InvocationTargetException e) {
							log.error("Couldn't invoke the method : " + method + " of class : " + c, e);
							sendError(packetProtocol, transactionId, (byte) 52, e.getMessage());
						}
						catch (RouterAgentContextException e) {
							log.error("Couldn't send packet, shutting down immediatly", e);
						}
						break;
					default:
						log.error("Unsupported type");
				}
			}
		};
	}

	/**
	 * Queues the removal of an instance; no reply is sent.
	 */
	public void onFinalizeMessage(final RouterAgentContext packetProtocol, final long transactionId,
			final FinalizeMessage packet)
	{
		pool.execute(finalizeMessage(packetProtocol, transactionId, packet));
	}

	/**
	 * Removes the instance whatever its type, including the key and trust managers that cleanup
	 * keeps. An unknown id changes nothing. Private keys fetched through the removed instance stay
	 * until they expire.
	 */
	public Runnable finalizeMessage(final RouterAgentContext packetProtocol, final long transactionId,
			final FinalizeMessage packet)
	{
		return new Runnable() {
			public void run()
			{
				long id = packet.getId();
				instances.remove(id);
			}
		};
	}

	/*
	 * Find the method into class (c) having (method) name and (args) as
	 * parameters
	 */
	private Method findMethod(Class<?> c, String method, Class<?>[] args)
			throws NoSuchMethodException {
		// getDeclaredMethod sees methods of any visibility declared on c itself, but matches
		// parameter types exactly, with no widening or boxing. Inherited methods are found by
		// walking up the superclasses, and interfaces are not searched.
		try {
			return c.getDeclaredMethod(method, args);
		}
		catch (SecurityException e) {
			// The SecurityException is logged and turned into a NoSuchMethodException, so callers
			// handle a single failure type.
			log.error(null, e);
			throw new NoSuchMethodException();
		}
		catch (NoSuchMethodException e) {
			// The recursion ends at Object, whose superclass is null, and the last
			// NoSuchMethodException then propagates. For example, a method declared only on a
			// parent class is missed on the subclass and then found one level up.
			if (c.getSuperclass() != null)
				return findMethod(c.getSuperclass(), method, args);
			else
				throw e;
		}
	}

	/*
	 * Send an error message
	 */
	private void sendError(final RouterAgentContext packetProtocol, final long transactionId,
			final byte messageType, final String message)
	{
		// A failed send is only logged, so an error that cannot be delivered is lost and is not
		// retried.
		try
		{
			packetProtocol.sendToRouterAgent(
				packetProtocol.newErrorMessage(transactionId, messageType, message));
		}
		catch (RouterAgentContextException e) {
			log.error("Couldn't send error message", e);
		}
	}

	/**
	 * Last-use timestamp shared by stored instances and keys. It is set from System.nanoTime() at
	 * creation and refreshed on use, and cleanup compares it with timeout.
	 */
	private class State {
		long time = System.nanoTime();

		protected State() {
		}

		protected void setTime(long currentTime) {
			time = currentTime;
		}

		protected long getTime() {
			return time;
		}

	}

	/**
	 * Wraps any stored object, whether a manager or an object built reflectively; the object
	 * reference is final, and only the timestamp changes.
	 */
	private class Instance extends State {
		final Object instance;

		protected Instance(Object instance) {
			this.instance = instance;
		}

		protected Object getObject() {
			return instance;
		}
	}

	/**
	 * Wraps a private key fetched by PRIVATE_KEY, with its own last-use time.
	 */
	private class PKey extends State {
		final PrivateKey privateKey;

		protected PKey(PrivateKey key) {
			this.privateKey = key;
		}

		protected PrivateKey getPrivateKey() {
			return privateKey;
		}
	}

	/**
	 * 
	 * @return Runnable that cleanup the instances and private keys
	 */
	private Runnable cleanup() {
		// Removes idle entries from both maps. Removing entries while iterating the key set of a
		// ConcurrentHashMap does not throw, and entries added during the pass may or may not be
		// visited.
		return new Runnable() {
			public void run() {
				synchronized (this) {

					Instance i;
					for (Long id : instances.keySet()) {
						i = instances.get(id);
						// The null check covers an id that finalize removed between reading the
						// key set and fetching the entry.
						if (i != null && isCleanable(i))
							instances.remove(id);
					}

					PKey key;
					for (String s : privateKeys.keySet()) {
						key = privateKeys.get(s);
						// Keys expire on age alone, whatever their type. For example, with time
						// 1000 and timeout 500, at nanoTime 1600 the sum 1500 is smaller, so the
						// key is dropped; at 1400 it stays.
						if (key.getTime() + timeout < System.nanoTime())
							privateKeys.remove(s);
					}

				}
			}
		};
	}

	/**
	 * Verify if an instance must be removed or not.
	 *
	 * @param i
	 *            Instance
	 * @return boolean
	 */
	private boolean isCleanable(Instance i) {
		// Key manager and trust manager instances are never removed.
		return (i.getTime() + timeout < System.nanoTime())
				&& !(i.getObject() instanceof X509ExtendedKeyManager)
				&& !(i.getObject() instanceof X509TrustManager)
				&& !(i.getObject() instanceof SSHTrustManager)
				&& !(i.getObject() instanceof SSHKeyManager);
	}

	/**
	 * Cleanup does not run on the timer's thread. It is queued on NIOCore as a task with this
	 * object as its listener, which leads to onTaskCompletion once it finishes.
	 */
	public void onTimeout(Timer from, long overTime)
			throws TimerListenerException {
		core.addTask(cleanup(), this, "Cleanup");
	}

	/**
	 * The next one-shot timer is armed only after the previous cleanup has finished. Within this
	 * cycle a new cleanup is therefore queued only after the last one ends, about once per timeout
	 * plus the cleanup's run time.
	 */
	public void onTaskCompletion(Task task) throws TaskListenerException {
		core.addTimer(new OneShotTimer(core, this, timeout, "Cleanup"));
	}

}
