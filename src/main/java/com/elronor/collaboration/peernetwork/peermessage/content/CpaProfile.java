/*
 * Wraps a CPA document as peer-network clone content. The public constructor base64-encodes the
 * CPA bytes into a Cpa element that carries cpaId and localPartyName attributes, and adds it under
 * the Profile structure. The package constructor reverses this for an inbound message, and
 * getContentInstance picks this class only when the element is named Cpa. On receipt, receive
 * checks that CPA clones are accepted from the sender and runs the base receive. It then imports
 * the CPA for the named local party and authorizes the imported remote party for that local party.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporter;

import java.io.IOException;
import java.util.Collection;

import org.dom4j.Element;

/**
 * This class is xml utility class used for Cpa.
 */
public class CpaProfile extends Profile {
    /**
     * Raw CPA bytes, held until receive feeds them to the importer; on the inbound path they come
     * from decoding the element text.
     */
    private VirtualData vdCpa;
    private String cpaId;
    private String localPartyName;
    
    public CpaProfile(VirtualData vdCpa, String cpaId, String localPartyName) {
        this.vdCpa = vdCpa;
        this.cpaId = cpaId;
        this.localPartyName = localPartyName;
        
        Element cpaEl = XmlUtil.createElement("Cpa");
        // Base64 turns the binary CPA into text that can sit inside the XML element; the inbound
        // constructor decodes it back with Base64.decode.
        cpaEl.setText(Base64.encode(VirtualData.valueOf(vdCpa)));
        cpaEl.addAttribute("cpaId", cpaId);
        cpaEl.addAttribute("localPartyName", localPartyName);
        super.addChild(cpaEl);
    }

    CpaProfile(Element contentEl, Element commandEl, Element cloneEl,
              Element profileEl, Element cpaEl)
      throws PeerNetworkException {
        super(contentEl, commandEl, cloneEl, profileEl);
        try {
            // A decoding failure is wrapped in PeerNetworkException, so the parser's callers only
            // have to handle that one exception type.
            vdCpa = new VirtualData(Base64.decode(cpaEl.getText()));
        } catch (IOException e) {
            throw new PeerNetworkException("Error processing Cpa element of inbound peer message; " + e, e);
        }
        cpaId = XmlUtil.getAttribute(cpaEl, "cpaId");
        localPartyName = XmlUtil.getAttribute(cpaEl, "localPartyName");
    }

    static CpaProfile getContentInstance(Element contentEl, Element commandEl,
                    Element cloneEl, Element profileEl, Element cpaEl)
      throws PeerNetworkException {
        // Returns null for any other element name, which lets the caller go on and try the next
        // profile kind.
        if (cpaEl.getName().equals("Cpa")) {
            return new CpaProfile(contentEl, commandEl, cloneEl, profileEl, cpaEl);
        } else {
            return null;
        }
    }

    public Collection<RemotePeerParty> getRelayPeers()
      throws PeerNetworkException {
        return PeerPartnerUtil.getCpaAutoClonePeers(true);
    }

    public String toString() {
        return new StringBuilder("CPA: ").append(cpaId).toString();
    }

    public void receive(final Message collaborationMessage)
      throws PeerNetworkException {
        // The accept check comes before both the base receive and the import, so a rejected sender
        // leads to no import.
        assertAccept(PeerNetwork.CloneType.CPAS, collaborationMessage.getSenderParty());
        super.receive(collaborationMessage);
        
        try {
            CPPAImporter importer = new CPPAImporter(new VirtualDataInputStream(vdCpa));
            // Cloning to peers is switched off for this import, so receiving the CPA here does not
            // itself start a further clone through the importer.
            importer.setCloneToPeers(false);
            importer.importCPA(localPartyName);
            ((LocalParty) importer.getLocalParty()).addAuthorizedParty(importer.getRemoteParty());
        } catch (Exception e) {
            // Any failure, including a failed cast of the local party, surfaces as a
            // PeerNetworkException that wraps the cause.
            PeerNetworkException pne = new PeerNetworkException(e);
            pne.fillInStackTrace();
            throw pne;
        }
    }
}
