package com.elronor.tradingengine.transport.mllp.server;

import com.elronor.collaboration.transport.mllp.AcknowledgementMode;

/**
 *  This class wraps configurable properties of MLLP Exchange Point protocol.
 *  This class is expected to be used to configure MLLP Protocol instances.
 */
public class MllpProtocolSettings {

    /** start block character */
    private byte startBlockCharacter;

    /** end block character */
    private byte endBlockCharacter;

	//Acknowledgement
	private AcknowledgementMode acknowledgementMode;

    /**
     * Default Constructor
     */
    public MllpProtocolSettings() {
        //Set default values (VT and FS)
        this.startBlockCharacter = 11;
        this.endBlockCharacter = 28;
        this.acknowledgementMode = AcknowledgementMode.NONE;
    }

    /** Get the start block character.
     * @return startBlockCharacter
     */
    public byte getStartBlockCharacter() {
        return this.startBlockCharacter;
    }

    /** Set startBlockCharacter.
     * @param startBlockCharacter The startBlockCharacter to set.
     */
    public void setStartBlockCharacter(byte startBlockCharacter) {
        this.startBlockCharacter = startBlockCharacter;
    }

    /** Get the end block character
     * @return endBlockCharacter
     */
    public byte getEndBlockCharacter() {
        return this.endBlockCharacter;
    }

    /** Set endBlockCharacter.
     * @param endBlockCharacter The endBlockCharacter to set.
     */
    public void setEndBlockCharacter(byte endBlockCharacter) {
        this.endBlockCharacter = endBlockCharacter;
    }

	/** Get the acknowledgement mode */
	public AcknowledgementMode getAcknowledgementMode() {
		return acknowledgementMode;
	}

	/** Set the acknowledgement mode */
	public void setAcknowledgementMode(AcknowledgementMode acknowledgementMode) {
		this.acknowledgementMode = acknowledgementMode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MllpProtocolSettings that = (MllpProtocolSettings) o;

		return endBlockCharacter == that.endBlockCharacter
				&& startBlockCharacter == that.startBlockCharacter
				&& acknowledgementMode == that.acknowledgementMode;

	}

	@Override
	public int hashCode() {
		int result;
		result = (int) startBlockCharacter;
		result = 31 * result + (int) endBlockCharacter;
		result = 31 * result
				+ (acknowledgementMode != null ? acknowledgementMode.hashCode() : 0);
		return result;
	}
}
