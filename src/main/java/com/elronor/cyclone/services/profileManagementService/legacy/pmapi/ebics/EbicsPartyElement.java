package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

import java.util.List;

/**
 * A party (community or bank) in an EBICS profile management reply: its id, name and routing
 * ids. XStream writes the fields directly.
 */
public class EbicsPartyElement {

    private String partyId;
    private String partyName;
    private List<String> partyRoutingIds;

    public EbicsPartyElement() {
    }

    public EbicsPartyElement(String partyId, String partyName, List<String> partyRoutingIds) {
        this.partyId = partyId;
        this.partyName = partyName;
        this.partyRoutingIds = partyRoutingIds;
    }

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public void setPartyRoutingIds(List<String> partyRoutingIds) {
		this.partyRoutingIds = partyRoutingIds;
	}
}
