package com.elronor.cachet.security.session;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents the information stored in the session cookie.
 *
 */
public class SessionCookie implements Serializable {

	private String sessionId;
	private String userId;
	private long timeStamp;
	private String encryptedToken;
	/**
	 * Keep this value unchanged while the field layout stays compatible, or previously serialized
	 * cookies will fail to deserialize.
	 */
	static final long serialVersionUID = 8163798145026935377L;

	/**
	 *
	 * @param sessionId  The session id.
	 * @param userId  The user id of the user logged into the Session.
	 * @param timeStamp  The timestamp of the cookie.
	 * @param encryptedToken  The encrypted token of the cookie.
	 */
	public SessionCookie(String sessionId, String userId, long timeStamp, String encryptedToken) {
		// No argument is checked; nulls are stored as given.
		this.sessionId = sessionId;
		this.userId = userId;
		this.timeStamp = timeStamp;
		this.encryptedToken = encryptedToken;
	}

	/**
	 * The encrypted token of this cookie.
	 * @return	The token string of the cookie.
	 */
	public String getToken() {
		return this.encryptedToken;
	}

	/**
	 * The unique session Identifier for this cookie.
	 * @return	The session id.
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * The unique identifier for the user the cookie belongs to.
	 * @return	The user id.
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * The timestamp of this cookie.
	 * @return	The timestamp as a long in milliseconds.
	 */
	public long getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Returns a printable string representation of the important information
	 * within the cookie.
	 */
	@Override
	public String toString()
	{
	    // The encrypted token is left out. The timestamp is rendered through Date in the default
	    // time zone, so 0 prints as the epoch in local time.
	    StringBuilder sb = new StringBuilder();

	    sb.append("sessionId=");
	    sb.append(this.sessionId);
	    sb.append(",userId=");
	    sb.append(this.userId);
	    sb.append(",timeStamp=");
	    sb.append(new Date(this.timeStamp).toString());

	    return sb.toString();
	}
}
