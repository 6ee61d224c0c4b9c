/*
 * Decides whether each login request passed in through check is accepted or denied, and answers
 * the LoginProxy supplied by setProxy with the request's handle. It picks a path by login method
 * and protocol: username-only and username/password logins go to SSH/SFTP or FTP checks, and URL
 * logins go to the HTTP/WebDAV check. Each path loads the user, checks that the account is
 * enabled, that one of its exchange points listens on the requested port, and optionally that the
 * client IP belongs to the user's partner, then verifies the password. Accepted SSH/SFTP logins
 * get a fresh numeric id from a shared counter, and the user name is kept under that id until
 * getLoginParameters collects it. setProxy must be called before check, because every path ends by
 * calling accept or deny on the proxy.
 */
package com.elronor.collaboration.transport.auth.impl;

import com.dalrolia.dmznode.addresscheck.IpAddressException;
import com.dalrolia.dmznode.addresscheck.IpRangeManager;
import com.dalrolia.xsr.agent.cfg.Protocol;
import com.dalrolia.xsr.agent.master.context.login.LoginProxy;
import com.dalrolia.xsr.agent.master.context.login.LoginService;
import com.dalrolia.xsr.agent.parameters.LoginParameters;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.TransportUser;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePointManager;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpUserProxy;
import com.elronor.collaboration.transport.http.WebDAVServerException;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePointManager;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePointManager;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.persistence.util.PersistenceUtil;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.log4j.Logger;

/**
 * Lazily created singleton shared by all login requests; the constructor is private, so
 * getInstance is the only way to obtain it.
 */
public class LoginServiceImpl implements LoginService {
	private static final Logger log = Logger.getLogger("com.dalrolia.dmznode.LoginServiceImpl");

	/**
	 * Stays null until setProxy is called; any call to check before that throws a
	 * NullPointerException at the first accept or deny.
	 */
	private LoginProxy proxy;
	/**
	 * Maps the ids passed to proxy.accept to the user name that logged in. Only successful
	 * SSH/SFTP logins add entries, and getLoginParameters removes them. The concurrent map allows
	 * logins and lookups from different threads without extra locking.
	 */
	private final Map<Integer, String> loginParams = new ConcurrentHashMap<Integer, String>();

	/**
	 * Source of login ids. incrementAndGet starts at 1, so 0 stays free as the id used by FTP and
	 * HTTP accepts, which store no name. 0 would only be handed out again after the counter wraps
	 * through every int value.
	 */
	private final AtomicInteger handle = new AtomicInteger();

	private static LoginServiceImpl instance;

	private LoginServiceImpl() {
	}

	/**
	 * Synchronized so that two first calls racing here cannot each create their own instance with
	 * separate id counters and name maps.
	 */
	public static synchronized LoginServiceImpl getInstance() {

		if (instance == null) {
			instance = new LoginServiceImpl();
		}

		return instance;
	}

	public void check(LoginParameters params) {
		// Flush and evict caches so that we guarantee we are not using stale
		// data
		PersistenceUtil.currentEntityManager().clear();
		PersistenceUtil.evictAll(PersistenceUtil.currentEntityManager());

		if (log.isDebugEnabled()) {
			log.debug("Verifiying the user using " + params.getLoginMethod().toString());
		}

		// Cookie logins are always denied.
		if (params.getLoginMethod() instanceof LoginParameters.LoginMethodCookie) {
			log.error("LoginMethodCookie not implemented");
			proxy.deny(params.getSrHandle());
		} else if (params.getLoginMethod() instanceof LoginParameters.LoginMethodUserOnly) {
			checkLoginMethodUserOnly(params);
		} else if (params.getLoginMethod() instanceof LoginParameters.LoginMethodUserPass) {
			checkLoginMethodUserPass(params);
		} else if (params.getLoginMethod() instanceof LoginParameters.LoginMethodUserPassUrl
				&& params.getProtocol().compareTo(Protocol.HTTP) == 0) {
			checkLoginMethodUserPassUrl(params);
		} else {
			log.error("Unsupported LoginMethod");
			proxy.deny(params.getSrHandle());
		}
	}

	/**
	 * Username-only logins can succeed only over SFTP; the FTP and HTTP helpers always deny, and
	 * any other protocol is denied here.
	 */
	private void checkLoginMethodUserOnly(LoginParameters params) {
		String userName = ((LoginParameters.LoginMethodUserOnly) params.getLoginMethod()).getUsername();
		switch (params.getProtocol()) {
		case SFTP:
			sshLoginMethodUserOnly(params, userName);
			break;
		case FTP:
			ftpLoginMethodUserOnly(params, userName);
			break;
		case HTTP:
			httpLoginMethodUserOnly(params, userName);
			break;
		default:
			log.error("Unknown protocol case:" + params.getProtocol());
			proxy.deny(params.getSrHandle());
			break;
		}
	}

	/**
	 * Packs the password and the client's remote address into one credentials object, then checks
	 * it against SFTP or FTP users. HTTP is not handled on this path and is denied by the default
	 * case.
	 */
	private void checkLoginMethodUserPass(LoginParameters params) {
		String userName = ((LoginParameters.LoginMethodUserPass) params.getLoginMethod()).getUsername();
		String password = ((LoginParameters.LoginMethodUserPass) params.getLoginMethod()).getPassword();

		TransportCredentialsImpl credentials = new TransportCredentialsImpl();
		credentials.setPassword(password);
		credentials.setAddress(params.getRemoteAddr());

		// The port from getRecallAddr() is later compared with each exchange point's local port to
		// find the server the user is trying to reach.
		int port = params.getRecallAddr().getPort();
		switch (params.getProtocol()) {
		case SFTP:
			sshLoginMethodUserPass(params, credentials, userName, port);
			break;
		case FTP:
			ftpLoginMethodUserPass(params, credentials, userName, port);
			break;
		default:
			log.error("Unknown protocol case:" + params.getProtocol());
			proxy.deny(params.getSrHandle());
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void checkLoginMethodUserPassUrl(LoginParameters params) {
		String userName = ((LoginParameters.LoginMethodUserPassUrl) params.getLoginMethod()).getUsername();
		String password = ((LoginParameters.LoginMethodUserPassUrl) params.getLoginMethod()).getPassword();
		String url = ((LoginParameters.LoginMethodUserPassUrl) params.getLoginMethod()).getUrl();

		if (url == null) {
			log.error("Error, received invalid URL");
			proxy.deny(params.getSrHandle());
			return;
		}
		// Only URLs containing "webdav" are checked against users and passwords. Any other HTTP
		// URL, for example one for an AS2 endpoint, is accepted with id 0 without looking at the
		// credentials. The match is case-sensitive.
		if (!url.contains("webdav")) { // only WebDAV requests are authenticated here
			log.debug("Accepting an HTTP/AS2 connection, no authentication");
			proxy.accept(params.getSrHandle(), 0, true);
		} else {
			int port = params.getRecallAddr().getPort();
			WebDAVUser webDAVUser;
			boolean found = false;

			try {
				webDAVUser = new WebDAVUserManager("trading").getUserByName(userName);
			} catch (WebDAVServerException e) {
				log.error("Error retrieving the WebDAVUser : " + userName, e);
				proxy.deny(params.getSrHandle());
				return;
			}

			// An unknown user name comes back as null rather than as an exception, so it is denied
			// here.
			if (webDAVUser == null) {
				if (log.isDebugEnabled())
					log.debug("Login attempt with unknown WebDAV username: " + userName);
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
				return;
			}

			if (!webDAVUser.getEnabled()) {
				if (log.isDebugEnabled())
					log.debug("User account disabled, user:" + userName);
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
				return;
			}

			List<WebDAVServerExchangePoint> epWebDAV = WebDAVServerExchangePointManager.getAll(webDAVUser);
			// The loop does not stop at the first hit. found becomes true if any of the user's
			// WebDAV exchange points has a local port equal to the requested one.
			for (WebDAVServerExchangePoint ep : epWebDAV) {
				if (ep.getServerSettings().getLocalPort() == port) {
					if (log.isDebugEnabled())
						log.debug("User " + userName + " trying to login to WebDAV server on port " + port);
					found = true;
				}
			}

			if (!found) {
				if (log.isDebugEnabled())
					log.debug("Login attempt with unknown WebDAV username: " + userName + " on port:" + port);
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
				return;
			}

			// The partner IP check runs only when the request asks for it. If the address lookup
			// fails, verifyIpAddressMatch returns false and the login is denied.
			if (params.isIpAddressPartnerMatch()) {
				boolean accept;

				accept = verifyIpAddressMatch(params.getRemoteAddr().getAddress(), webDAVUser.getParty().getPartyName());

				if (!accept) {
					if (log.isDebugEnabled())
						log.debug("Rejecting user : " + webDAVUser.getName()
								+ ", the IP Address does not correspond to the right partner");
					proxy.deny(params.getSrHandle());
					log.warn("Login failure - " + userName);
					return;
				}
			}

			TransportUser user = new TransportUserAdapter(webDAVUser);
			TransportCredentialsImpl credentials = new TransportCredentialsImpl();
			credentials.setPassword(password);
			credentials.setAddress(params.getRemoteAddr());

			// The credentials carry both the password and the remote address, and are checked with
			// the PASS_ADDR filter; only isSuccess decides the outcome here, with no per-code
			// handling.
			AuthenticationResult result = TransportAuthenticationService.getInstance().authenticate(user, credentials,
					TransportMatchFilterImpl.PASS_ADDR);

			if (result.isSuccess()) {
				if (log.isDebugEnabled())
					log.debug("Login success - " + user.getName());
				// WebDAV accepts pass id 0, so nothing is stored in loginParams for them.
				proxy.accept(params.getSrHandle(), 0, true);
			} else {
				if (log.isDebugEnabled())
					log.info("Rejecting user : " + user.getName());
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
			}
		}
	}

	/**
	 * Username-only HTTP logins are always denied.
	 */
	private void httpLoginMethodUserOnly(LoginParameters params, String userName) {
		log.warn("Login failure - " + userName + ", anonymous login not permitted");
		proxy.deny(params.getSrHandle());
	}

	/**
	 * Username-only FTP logins are always denied.
	 */
	private void ftpLoginMethodUserOnly(LoginParameters params, String userName) {
		log.warn("Login failure - " + userName + ", anonymous login not permitted");
		proxy.deny(params.getSrHandle());

		return;
	}

	/**
	 * Username-only SFTP login: no password is checked, only existence, the enabled flag and the
	 * optional partner IP match, and no audit events are published on this path.
	 */
	private void sshLoginMethodUserOnly(LoginParameters params, String userName) {
		SshUser sshUser;

		try {
			sshUser = new SshUserManager("trading").getUserByName(userName);
		} catch (SshServerException e) {
			log.error("Error retrieving the SshUser : " + userName, e);
			proxy.deny(params.getSrHandle());
			return;
		}

		if (sshUser == null) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with unknown SSH username: " + userName);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			return;
		}

		if (!sshUser.getEnabled()) {
			if (log.isDebugEnabled())
				log.debug("User account disabled, user:" + userName);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);

			return;
		}

		if (params.isIpAddressPartnerMatch()) {
			boolean accept = verifyIpAddressMatch(params.getRemoteAddr().getAddress(), sshUser.getParty()
					.getPartyName());

			if (!accept) {
				if (log.isDebugEnabled())
					log.debug("Rejecting user : " + sshUser.getName()
							+ ", the IP Address does not correspond to the right partner");
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
				return;
			}
		}

		// The name is stored before accept is called, so any lookup made after the session is
		// accepted finds it under this id.
		int id = handle.incrementAndGet();
		loginParams.put(id, userName);

		log.info("Login success - " + userName);

		proxy.accept(params.getSrHandle(), id, true);

		return;
	}

	/**
	 * Password login for SFTP. Every denial after the user is found publishes an audit event.
	 * Failed-login counters are kept up to date through sshUserManager: a lock is reported, a
	 * count of 3 or more is reset before the password check, and after the check a mismatch or an
	 * expired password is recorded, or the counter is reset on success.
	 */
	private void sshLoginMethodUserPass(LoginParameters params, TransportCredentials credentials, String userName,
			int port) {
		SshUserManager sshUserManager = new SshUserManager("trading");
		SshUser sshUser;

		try {
			sshUser = sshUserManager.getUserByName(userName);
		} catch (SshServerException e) {
			log.error("Error retrieving the SshUser : " + userName, e);
			proxy.deny(params.getSrHandle());
			return;
		}

		// Unknown users are audited under the protocol name "SFTP", because there is no user
		// object to attach the event to.
		if (sshUser == null) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with unknown SSH username: " + userName);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator("SFTP")).publishAuditEvent(
					AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
			return;
		}

		// Denies here only when the account is disabled and its disabled reason is 1. A disabled
		// account with any other reason carries on, and is then caught by the userLocked branch if
		// it is locked.
		if ((!sshUser.getEnabled()) && (sshUser.getDisabledReason() == 1)) {
			if (log.isDebugEnabled())
				log.debug("User account disabled, user:" + userName);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(sshUser)).publishAuditEvent(
					AuthenticationResultCode.FAILED_USER_DISABLED, null);
			return;
		}

		List<SftpServerExchangePoint> epSftp = SftpServerExchangePointManager.getAll(sshUser);
		boolean found = false;
		SftpServerExchangePoint ep;
		ExchangePoint exchangePoint = null;

		// If several exchange points share the port, exchangePoint ends up as the last match, and
		// its URL is used in the later audit events.
		for (Iterator<SftpServerExchangePoint> it = epSftp.iterator(); it.hasNext();) {
			ep = it.next();

			if (ep.getServerSettings().getLocalPort() == port) {
				if (log.isDebugEnabled())
					log.debug("User " + userName + " trying to login to SFTP server on port " + port);
				found = true;
				exchangePoint = ep;
			}
		}

		if (!found) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with unknown SFTP username: " + userName + " on port:" + port);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(sshUser)).publishAuditEvent(
					AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
			return;
		}

		// A locked but still enabled account is reported to the manager as another password
		// mismatch; a locked account that is disabled publishes a disabled event instead. Either
		// way the request is denied before the password is looked at.
		if (sshUser.userLocked()) {
			if (log.isDebugEnabled())
				log.debug("Login attempts exceeds limit for user \"" + userName + "\"");

			if (sshUser.getEnabled())
				sshUserManager.loginFailedWithPasswordMismatch(sshUser, exchangePoint.getUrl());
			else
				(new TransportUserEventGenerator(sshUser)).publishAuditEvent(
						AuthenticationResultCode.FAILED_USER_DISABLED, exchangePoint.getUrl());
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			return;
		}

		// An account that is not locked but has three or more failed logins is unlocked before the
		// password is checked. For example, a count of 3 triggers the reset and a count of 2 does
		// not.
		if (sshUser.getNumFailedLogins() >= Integer.parseInt("3")) {
			sshUserManager.unlockUser(sshUser, exchangePoint.getUrl());
		}

		if (params.isIpAddressPartnerMatch()) {
			boolean accept = verifyIpAddressMatch(params.getRemoteAddr().getAddress(), sshUser.getParty()
					.getPartyName());

			if (!accept) {
				if (log.isDebugEnabled())
					log.debug("Rejecting user : " + sshUser.getName()
							+ ", the IP Address does not correspond to the right partner");
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
				(new TransportUserEventGenerator(sshUser)).publishAuditEvent(
						AuthenticationResultCode.FAILED_ADDRESS_MISMATCH, exchangePoint.getUrl());
				return;
			}
		}

		TransportUserAdapter user = new TransportUserAdapter(sshUser);
		AuthenticationResult authResult = TransportAuthenticationService.getInstance().authenticate(user, credentials,
				TransportMatchFilterImpl.PASS_ADDR);

		// Only the password-mismatch and expired-login codes are recorded on the user manager. Any
		// other failure is audited as an internal error under the protocol name, with no user or
		// URL.
		if (AuthenticationResultCode.FAILED_PASSWORD_MISMATCH.equals(authResult.getCode())) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with incorrect password for user \"" + userName + "\"");
			sshUserManager.loginFailedWithInvalidPass(sshUser);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(sshUser)).publishAuditEvent(
					AuthenticationResultCode.FAILED_PASSWORD_MISMATCH, exchangePoint.getUrl());
			return;
		} else if (AuthenticationResultCode.FAILED_EXPIRED_LOGIN.equals(authResult.getCode())) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with expired password for user  \"" + userName + "\"");
			sshUserManager.loginFailedWithExpiredPassword(sshUser);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(sshUser)).publishAuditEvent(
					AuthenticationResultCode.FAILED_EXPIRED_LOGIN, exchangePoint.getUrl());
			return;
		} else if (!authResult.isSuccess()) {
			if (log.isDebugEnabled())
				log.debug("Login attempt failed for user \"" + userName + "\" with result: " + authResult);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator("SFTP")).publishAuditEvent(
					AuthenticationResultCode.FAILED_INTERNAL_ERROR, null);
			return;
		} else {
			// The failed-login count is reset only when it is above zero, so a clean success does
			// not call unlockUser.
			int id = handle.incrementAndGet();
			loginParams.put(id, userName);

			if (sshUser.getNumFailedLogins() > 0)
				sshUserManager.unlockUser(sshUser, exchangePoint.getUrl());
			log.info("Login success - " + userName);

			proxy.accept(params.getSrHandle(), id, true);
		}

		return;
	}

	/**
	 * Password login for FTP. It differs from the SFTP path in order: the exchange point is
	 * checked before the enabled flag, and any disabled account is denied regardless of its
	 * reason. The failed-login bookkeeping goes through static FtpUserManager methods, and
	 * exchangePoint holds only the URL string.
	 */
	private void ftpLoginMethodUserPass(LoginParameters params, TransportCredentials credentials, String userName,
			int port) {
		FtpUserProxy ftpUser;

		try {
			// A lookup error is audited as an unknown user under the protocol name "FTP".
			ftpUser = (FtpUserProxy) new FtpUserManager("trading").getUserByName(userName);
		} catch (FtpException e) {
			log.error("Error retrieving the FtpUser : " + userName, e);
			proxy.deny(params.getSrHandle());
			(new TransportUserEventGenerator("FTP")).publishAuditEvent(
					AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
			return;
		}

		if (ftpUser == null) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with unknown FTP username: " + userName);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator("FTP")).publishAuditEvent(
					AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
			return;
		}

		// Exchange points and audit events use the FTP user wrapped inside the proxy object, while
		// the lock and enabled checks are asked of the proxy itself.
		List<FtpServerExchangePoint> epFtp = FtpServerExchangePointManager.getAll(ftpUser.getFtpUser());
		boolean found = false;
		FtpServerExchangePoint ep;
		String exchangePoint = null;
		for (Iterator<FtpServerExchangePoint> it = epFtp.iterator(); it.hasNext();) {
			ep = it.next();

			if (ep.getServerSettings().getLocalPort() == port) {
				if (log.isDebugEnabled())
					log.debug("User " + userName + " trying to login to FTP server on port " + port);
				found = true;
				exchangePoint = ep.getUrl();
			}
		}

		if (!found) {
			if (log.isDebugEnabled())
				log.info("Login attempt with unknown FTP username: " + userName + " on port:" + port);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(ftpUser.getFtpUser())).publishAuditEvent(
					AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
			return;
		}

		if (!ftpUser.getEnabled()) {
			if (log.isDebugEnabled())
				log.debug("User account disabled, user:" + userName);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(ftpUser.getFtpUser()))
					.publishAuditEvent(AuthenticationResultCode.FAILED_USER_DISABLED, null);
			return;
		}

		if (ftpUser.userLocked()) {
			if (log.isDebugEnabled())
				log.debug("Login attempts exceeds limit for user \"" + userName + "\"");

			if (ftpUser.getEnabled())
				FtpUserManager.passwordMismatchExceeded(ftpUser, exchangePoint);
			else
				(new TransportUserEventGenerator(ftpUser.getFtpUser())).publishAuditEvent(
						AuthenticationResultCode.FAILED_USER_DISABLED, exchangePoint);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			return;
		}

		// Same rule as for SFTP: a count of three or more failed logins is reset before the
		// password check.
		if (ftpUser.getFtpUser().getNumFailedLoggins() >= Integer.parseInt("3")) {
			FtpUserManager.unlockUser(ftpUser, exchangePoint);
		}

		if (params.isIpAddressPartnerMatch()) {
			boolean accept = verifyIpAddressMatch(params.getRemoteAddr().getAddress(), ftpUser.getFtpUser()
					.getParty().getPartyName());

			if (!accept) {
				if (log.isDebugEnabled())
					log.debug("Rejecting user : " + ftpUser.getName()
							+ ", the IP Address does not correspond to the right partner");
				proxy.deny(params.getSrHandle());
				log.warn("Login failure - " + userName);
				(new TransportUserEventGenerator(ftpUser.getFtpUser())).publishAuditEvent(
						AuthenticationResultCode.FAILED_ADDRESS_MISMATCH, exchangePoint);
				return;
			}
		}

		TransportUser user = new TransportUserAdapter(ftpUser.getFtpUser());
		AuthenticationResult authResult = TransportAuthenticationService.getInstance().authenticate(user, credentials,
				TransportMatchFilterImpl.PASS_ADDR);

		// The result codes are handled the same way as on the SFTP path: mismatch and expiry are
		// recorded on the manager, and any other failure is audited as an internal error.
		if (AuthenticationResultCode.FAILED_PASSWORD_MISMATCH.equals(authResult.getCode())) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with incorrect password for user \"" + userName + "\"");
			FtpUserManager.loginFailedWithInvalidPass(ftpUser);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(ftpUser.getFtpUser())).publishAuditEvent(
					AuthenticationResultCode.FAILED_PASSWORD_MISMATCH, exchangePoint);
			return;
		} else if (AuthenticationResultCode.FAILED_EXPIRED_LOGIN.equals(authResult.getCode())) {
			if (log.isDebugEnabled())
				log.debug("Login attempt with expired password for user  \"" + userName + "\"");
			FtpUserManager.loginFailedWithExpiredPassword(ftpUser);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator(ftpUser.getFtpUser())).publishAuditEvent(
					AuthenticationResultCode.FAILED_EXPIRED_LOGIN, exchangePoint);
			return;
		} else if (!authResult.isSuccess()) {
			if (log.isDebugEnabled())
				log.debug("Login attempt failed for user \"" + userName + "\" with result: " + authResult);
			proxy.deny(params.getSrHandle());
			log.warn("Login failure - " + userName);
			(new TransportUserEventGenerator("FTP")).publishAuditEvent(
					AuthenticationResultCode.FAILED_INTERNAL_ERROR, null);
			return;
		} else {
			if ((ftpUser.getFtpUser()).getNumFailedLoggins() > 0)
				FtpUserManager.unlockUser(ftpUser, exchangePoint);
			log.info("Login success - " + userName);

			// FTP accepts use id 0 and store no user name, so getLoginParameters has nothing to
			// return for them.
			proxy.accept(params.getSrHandle(), 0, true);
		}

		return;
	}

	@Override
	public void close() {

	}

	/**
	 * Must be called before the first check; replacing the proxy affects every later login,
	 * because the singleton is shared.
	 */
	public void setProxy(LoginProxy proxy) {
		this.proxy = proxy;
	}

	// Returns and removes the user name stored for the given login handle
	public String getLoginParameters(int id) {
		// An id that was never stored, was already collected, or is 0 returns null, so each stored
		// name can be read only once.
		return loginParams.remove(id);
	}

	/**
	 * Asks the IP range manager whether the address falls within the ranges kept for the partner.
	 * An IpAddressException is logged and the method returns false, so a failed lookup counts as a
	 * mismatch and the login is denied.
	 */
	private boolean verifyIpAddressMatch(InetAddress ipAddress, String partyName) {
		boolean accept = false;

		try {
			accept = IpRangeManager.getInstance().checkAddress(ipAddress, partyName);
		} catch (IpAddressException e) {
			log.error("Error verifying the match between IP address: " + ipAddress.toString() + " and partner: "
					+ partyName);

		}
		return accept;

	}

}
