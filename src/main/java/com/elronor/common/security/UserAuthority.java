package com.elronor.common.security;

import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;

import java.util.List;
import java.util.Set;

/**
 * Implementations are created by ProviderRegistry.getUserAuthority through Class.newInstance, so
 * each one needs an accessible no-argument constructor. A fresh instance is made on every call.
 */
public interface UserAuthority {
  /**
   * These three values are meant for the successfulFailedOrAllLogins argument of getSessionHistory
   * and purgeSessionHistory.
   */
  public static final int SUCCESSFUL_LOGINS = 0;
  public static final int FAILED_LOGINS = 1;
  public static final int ALL_LOGINS = 2;
  
  /**
   * These three values are meant for the allEntriesOrLastEntryOrNextToLastEntry argument. Both
   * sets use 0 to 2, so swapping the two arguments still compiles and quietly selects a different
   * filter.
   */
  public static final int ALL_ENTRIES = 0;
  public static final int LAST_ENTRY = 1;
  public static final int NEXT_TO_LAST_ENTRY = 2;
  
  //--------------------------------------------------------------------------

  /**
   * Attempts to authenticate the user and verify that the user is authorized,
   * creating a session if the authentication succeeds
   * 
   * @return A sessionId handle to be used in all future operations
   * @exception AuthenticationException
   *              If the user authentication fails
   */
  public byte[] login(String userId, String password) throws AuthenticationException;

  /**
   * The preAuthenticatedLogin performs the same operation as the login method,
   * but does not require the password as a parameter.
   * 
   * @return A sessionId handle to be used in all future operations
   * @exception AuthenticationException
   *              If the user identity fails
   */
  public byte[] preAuthenticatedLogin(String userId) throws AuthenticationException;

  /**
   * Logs the user out, closing the current session
   */
  public void logout(byte[] sessionId) throws AuthenticationException;

  //--------------------------------------------------------------------------

  public boolean authenticate(String userId, String password);

  //--------------------------------------------------------------------------

  /**
   * Refreshes the session
   */
  public void refreshSession(byte[] sessionId) throws AuthenticationException;

  /**
   * Returns true if this session is expired
   */
  public boolean isSessionExpired(byte[] sessionId) throws AuthenticationException;

  /**
   * Returns the time when a session will expire
   */
  public long getSessionExpireTime(byte[] sessionId) throws AuthenticationException;

  /**
   * Returns the userId associated with this session
   */
  public String getUserId(byte sessionId[]) throws AuthenticationException;
  
  /**
   * The sorted variants differ from getUserIds only in ordering. The overloads narrow the result
   * by disabled state or by role.
   */
  public List<String> getUserIdsSorted(byte[] sessionId) throws AuthenticationException, AuthorizationException;
  public List<String> getUserIdsSorted(byte[] sessionId, boolean showDisabled) throws AuthenticationException, AuthorizationException;
  public List<String> getUserIdsSorted(byte[] sessionId, String withRole) throws AuthenticationException, AuthorizationException;
  public List<String> getUserIds(byte[] sessionId, String withRole) throws AuthenticationException, AuthorizationException;

  /**
   * Returns the user name of the given sessionId
   */
  public String getUserName(byte[] sessionId) throws AuthenticationException;

  /**
   * Returns the user name of the given user
   */
  public String getUserName(byte[] sessionId, String userId) throws AuthenticationException, AuthorizationException;

  //-----------------------------------------------------------------------

  /**
   * Returns the email address of the given user
   */
  public String getEmailAddress(byte[] sessionId, String userId) throws AuthenticationException, AuthorizationException;

  public String getEmailAddress(byte[] sessionId) throws AuthenticationException;


//--------------------------------------------------------------------------

  public List<String> getUserIds(byte[] sessionId) throws AuthenticationException, AuthorizationException;
  public List<String> getUserIds(byte[] sessionId, boolean showDisabled) throws AuthenticationException, AuthorizationException;
  
  public List<String> getRoles(byte[] sessionId, String userId) throws AuthenticationException, AuthorizationException;
  public List<String> getRoles(byte[] sessionId) throws AuthenticationException;

  public List<String> getPermissions(byte sessionId[], String userId) throws AuthenticationException, AuthorizationException;
  public List<String> getPermissions(byte[] sessionId) throws AuthenticationException;

  /**
   * Pass one of the login-kind constants first and one of the entry constants second.
   */
  public List<String> getSessionHistory(byte[] sessionId, String userId, int successfulFailedOrAllLogins, int allEntriesOrLastEntryOrNextToLastEntry) 
  throws AuthenticationException, AuthorizationException;
  /**
   * Takes the same two filters as getSessionHistory, plus a day count.
   */
  public int purgeSessionHistory(byte[] sessionId, String userId, int successfulFailedOrAllLogins, int allEntriesOrLastEntryOrNextToLastEntry, int days)
  throws AuthenticationException, AuthorizationException;

  /**
   * Unlike most methods here, this one and the ones below take a userId and need no session
   * handle.
   */
  public boolean isAuthenticated(String userId);
  
  public boolean isAuthorized(String userId, String roleName);

  public Set<String> getPermissions(String userId);
  public boolean isAnyAuthorized(String userId, String[] permissions);
}
