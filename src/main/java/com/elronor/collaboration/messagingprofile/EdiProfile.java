package com.elronor.collaboration.messagingprofile;

/**
 * Control numbers are held as strings rather than numbers. Sequence and duplicate checks each have
 * one flag for control numbers and one for group control numbers, yet share a single
 * out-of-sequence action and a single duplicate action across both.
 */
public interface EdiProfile {
    /**
     * Get Name
     */
    public String getName();

    /**
     * Get next interchange control
     */
    public String getNextInterchangeControl();

    /**
     * Set next interchange control
     */
    public void setNextInterchangeControl(String nextInterchangeControl);

    /**
     * Get next group control
     */
    public String getNextGroupControl();

    /**
     * Set next group control
     */
    public void setNextGroupControl(String nextGroupControl);

    /**
     * Determine if seq check control numbs
     */
    public boolean isSeqCheckControlNumbs();

    /**
     * Set seq check control numbs
     */
    public void setSeqCheckControlNumbs(boolean seqCheckControlNumbs);

    /**
     * Determine if seq check group control numbs
     */
    public boolean isSeqCheckGroupControlNumbs();

    /**
     * Set seq check group control numbs
     */
    public void setSeqCheckGroupControlNumbs(boolean seqCheckGroupControlNumbs);

    /**
     * Get out of sequence action
     */
    public String getOutOfSeqAction();

    /**
     * Set out of sequence action
     */
    public void setOutOfSeqAction(String outOfSeqAction);

    /**
     * Determine if dup check control numbs
     */
    public boolean isDupCheckControlNumbs();

    /**
     * Set dup check control numbs
     */
    public void setDupCheckControlNumbs(boolean dupCheckControlNumbs);

    /**
     * Determine if dup check group control numbs
     */
    public boolean isDupCheckGroupControlNumbs();

    /**
     * Set dup check group control numbs
     */
    public void setDupCheckGroupControlNumbs(boolean dupCheckGroupControlNumbs);

    /**
     * Get dup action
     */
    public String getDupAction();

    /**
     * Set dup action
     */
    public void setDupAction(String dupAction);
}
