/*
 * Keeps one shared, process-wide running count of commits and their summed durations. The totals
 * change only while this class's debug logging is enabled. Each addition runs under the instance
 * lock and then logs both totals.
 */
package com.elronor.persistence.providers.jpa.openjpa;

public class DataStoreStats {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DataStoreStats.class);


    private static DataStoreStats instance = new DataStoreStats();

    public static DataStoreStats getInstance(){
        return instance;
    }

    private long totalCommitTime = 0;
    private long totalCommits = 0;

    /**
     * With debug off the call does nothing, so both totals stay 0. For example, adding 5 then 7
     * with debug on logs Commits: 2 Total Commit Time: 12.
     */
    public void addCommitTime(long commitTime){
        if(logger.isDebugEnabled()){
            synchronized (this){
                totalCommitTime += commitTime;
                totalCommits++;
                log();
            }
        }
    }

    public long getTotalCommitTime(){
        return totalCommitTime;
    }

    public long getTotalCommits(){
        return totalCommits;
    }

    private void log(){
        StringBuffer buff = new StringBuffer();
        buff.append("Commits: ");
        buff.append(getTotalCommits());
        buff.append(" Total Commit Time: ");
        buff.append(getTotalCommitTime());
        logger.debug(buff.toString());
    }

}
