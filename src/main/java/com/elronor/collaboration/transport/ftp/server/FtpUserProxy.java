package com.elronor.collaboration.transport.ftp.server;

import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;
import org.apache.ftpserver.ftplet.User;
import org.apache.log4j.Logger;

/**
 * Proxy that delegates method calls to the real FtpUser object. Only the
 * datastore identity is kept; the user is looked up again through the
 * current EntityManager on each call.
 */
public class FtpUserProxy implements User {
	
	/** The Logger. */
	private static final Logger logger = Logger.getLogger(FtpUserProxy.class);

	/** Identifies the actual proxied object */
	private DataStoreIdentity<FtpUser> dataStoreIdentity;
	
	/** Authorities passed to the user's authorization checks */
	private ArrayList<Authority> authorities = new ArrayList<Authority>();

	/**
	 * Constructor.
	 * 
	 * @param user the user to proxy for
	 */
	public FtpUserProxy(FtpUser user) {
		initialize(user);
	}
	
	/**
	 * Initializes this object.
	 * 
	 * @param user the user to proxy for
	 */
	public void initialize(FtpUser user) {
		// The user is persisted before its identity is read. Only that identity is kept, and every
		// later call finds the user again through it.
		user.persist();
		dataStoreIdentity = user.getIdentity();
		logger.debug("Initializing the datastoreIdentity for the Ftp user " + user);
	}
	
	/**
	 * @return the proxied FtpUser
	 */
	public FtpUser getFtpUser() {
		// The lookup uses whichever EntityManager is current at call time. The proxy holds no
		// FtpUser instance between calls.
		EntityManager currentEntityManager = PersistenceUtil.currentEntityManager();
		return dataStoreIdentity.find(currentEntityManager);
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getName()
	 */
	@Override
	public String getName() {
		return getFtpUser().getName();
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getPassword()
	 */
	@Override
	public String getPassword() {
		return getFtpUser().getPassword();
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getAuthorities()
	 */
	@Override
	public List<Authority> getAuthorities() {
		return authorities;
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#authorize(org.apache.ftpserver.ftplet.AuthorizationRequest)
	 */
	@Override
	public AuthorizationRequest authorize(AuthorizationRequest request) {
		// Authorization is checked against the authorities held by this proxy, passed in alongside
		// the request.
		return getFtpUser().authorize(request, authorities);
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getMaxIdleTime()
	 */
	@Override
	public int getMaxIdleTime() {
		return getFtpUser().getMaxIdleTime();
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getEnabled()
	 */
	@Override
	public boolean getEnabled() {
		return getFtpUser().getEnabled();
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getHomeDirectory()
	 */
	@Override
	public String getHomeDirectory() {
		return getFtpUser().getHomeDirectory();
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.User#getAuthorities(java.lang.Class)
	 */
	@Override
	public List<Authority> getAuthorities(Class<? extends Authority> clazz) {
		// Only the authorities of the given class are returned.
		List<Authority> result = new ArrayList<Authority>();
		for (Authority authority : authorities) {
			if (clazz.isInstance(authority)) {
				result.add(authority);
			}
		}
		return result;
	}
	
	/**
	 * @return true if the user is locked
	 */
	public boolean userLocked() {
		return getFtpUser().userLocked();
	}
	
	/**
	 * Increments the failed loggins.
	 */
	public void incrementFailedLoggins() {
		FtpUser ftpUser = getFtpUser();
		// The user is refreshed before the count changes, so the increment applies to its reloaded
		// state.
		ftpUser.refresh();
		ftpUser.incrementFailedLoggins();
	}
	
	/**
	 * @param enabled true if enabled
	 */
	public void setEnabled(boolean enabled) {
		FtpUser ftpUser = getFtpUser();
		// The user is refreshed first, as in incrementFailedLoggins.
		ftpUser.refresh();
		ftpUser.setEnabled(enabled);
	}
	
	/**
	 * Sets the reason this user is disabled.
	 * @param disabledReason the reason code
	 */
	public void setDisabledReason(int disabledReason) {
		getFtpUser().setDisabledReason(disabledReason);
	}
	
	/**
	 * @return the {@link PasswordPolicy}
	 */
	public PasswordPolicy getPasswordPolicy() {
		return getFtpUser().getPasswordPolicy();
	}
	
	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return getFtpUser().getNamespace();
	}
	
	/**
	 * @param authorities the authorities to set
	 */
	public void setAuthorities(ArrayList<Authority> authorities) {
		// The list is stored as given, not copied. Later changes the caller makes to it are seen
		// by getAuthorities and authorize.
		this.authorities = authorities;
	}

}
