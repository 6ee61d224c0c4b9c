/*
 * A CacheManager that answers lookups with null or an empty list and ignores the two-argument
 * addUser. Methods it does not override keep the inherited behaviour, including the four-argument
 * addUser, flushUser and isWebtraderManager. The inherited constructor may still start the flusher
 * threads.
 */
package com.elronor.common.security.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value={"NP_BOOLEAN_RETURN_NULL"},
    justification="these findbugs are in the OpenJPA code, not fixable from our code."
)
public class NoCacheManager extends CacheManager {

    @Override
    public void addUser(byte[] cookie,String userid) {}
    
    @Override
    public void removeUser(byte[] cookie) {}
    
    @Override
    public List getCachedUserIds() {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public void setCachedUserIds(List cachedUserIds) {}
    
    @Override
    public String getUserId(byte[] cookie) {
        return null;
    }

    @Override
    public String getUserName(byte[] cookie) {
        return null;
    }

    @Override
    public Boolean isAdmin(byte[] cookie) {
        return null;
    }
    
    @Override
    public void setUserName(byte[] cookie,String username) {}
    
    @Override
    public void addPermissions(String userid,Collection permissions) {}
}
