/*
 * Holds one cached session's userid, display name and permission set. Equality and hash code use
 * only the userid, so entries with the same userid but different names or permissions are equal.
 */
package com.elronor.common.security.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

class CachedUser {

    private String userid;
    private String username;
    private Collection<String> permissions;

    CachedUser(String userid) {
        this.userid = userid;
    }

    CachedUser(String userid,String username,Collection<String> permissions) {
        this.userid = userid;
        this.username = username;
        this.permissions = permissions;
    }


    String getUserid() {
        return userid;
    }

    String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    Collection<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Collection<String> permissions) {
        // Copies the permissions into a new synchronized set, so duplicates collapse and later
        // edits to the caller's collection do not reach the cache. The three-argument constructor
        // keeps the caller's collection as given.
        this.permissions = Collections.synchronizedSet(new HashSet<String>());
        this.permissions.addAll(permissions);
    }

    public void addPermissions(Collection<String> permissions) {  
        // The set is created on first use, so a user built with the one-argument constructor can
        // still gain permissions.
        if (this.permissions == null) this.permissions = Collections.synchronizedSet(new HashSet<String>());
        this.permissions.addAll(permissions);
    }

    @Override
    public int hashCode() {
        return userid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof CachedUser) && userid.equals(((CachedUser)obj).getUserid()));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("userId=").append(this.userid);
        sb.append(", username=").append(this.username);
        sb.append(", permissions=").append(this.permissions);
        return sb.toString();
    }
}
