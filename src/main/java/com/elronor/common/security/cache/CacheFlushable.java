package com.elronor.common.security.cache;

public interface CacheFlushable {



    /**
     * This method will remove a certain user out of the cache, and optionally out of the database.
     * 
     * @param userid the user to remove
     * @param removeFromDataStore if I should remove this from the data store as well.
     */
    public abstract void flushUser(String userid, boolean removeFromDataStore);



    /**
     * This method will remove all users out of the cache.
     */
    public abstract void flushUsers();

}
