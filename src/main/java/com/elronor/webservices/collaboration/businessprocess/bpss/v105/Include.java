/*
 * Holds one Include element of a BPSS model, which refers to another process specification by
 * name, uuid, uri and version, along with an ordered list of Documentation entries. The Element
 * constructor requires all four attributes, checking them in a fixed order and throwing
 * BPSSParserException at the first blank one. It then parses the Documentation elements. The list
 * is exposed read-only and edited through the index-checked add, move and remove methods.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Include extends AbstractBpssElement {
    private static final Logger logger =
        Logger.getLogger(Include.class);

    private String name;
    private String version;
    private String uuid;
    private String uri;
    /**
     * Parsing appends without a duplicate check, while addDocumentation skips entries that are
     * already present.
     */
    private List documentations = new LinkedList();

    // Constructors
    public Include() {
    }

    /**
     * A successfully parsed Include always has all four attributes non-blank.
     */
    public Include(Element element) throws BPSSParserException {
        super(element);
        parseInclude(element);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Read-only view over the live list, so it shows later changes.
     */
    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }

    /**
     * Adding an entry that is already present, judged by equals, does nothing.
     */
    public void addDocumentation(Documentation documentation) {
        if (documentations.contains(documentation) == false) {
            documentations.add(documentation);
        }
    }

    /**
     * An existing entry is moved: the index is checked against the size without it, before it
     * is removed, and an index equal to that size appends. With 3 other entries, only 0 to 3
     * are accepted; a rejected index leaves the list as it was.
     */
    public void addDocumentation(Documentation documentation, int index) {
        int size = documentations.contains(documentation) ? documentations.size() - 1 : documentations.size();
        if (index < 0 || index > size) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + size);
        }
        documentations.remove(documentation);
        documentations.add(index, documentation);
    }

    /**
     * Valid indexes run from 0 to size minus one; on 2 entries, index 2 throws
     * IllegalArgumentException and the list is kept.
     */
    public Documentation removeDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.remove(index);
    }

    /**
     * Applies the same bounds rule without changing the list.
     */
    public Documentation getDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.get(index);
    }

    /**
     * Removes only the first equal entry and returns whether it was found.
     */
    public boolean removeDocumentation(Documentation documentation) {
        return documentations.remove(documentation);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }

    /**
     * Local name Include in BPSSConstants.BPSS_NAMESPACE.
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("Include", BPSSConstants.BPSS_NAMESPACE);

    }

    protected void parseInclude(Element include) throws BPSSParserException {
        parseAttributes(include);
        parseDocumentations(include);
    }

    /**
     * The order is name, uuid, uri, version: when both uuid and version are blank, the error names
     * uuid and version is never read.
     */
    private void parseAttributes(Element include) throws BPSSParserException {
        name = getAttribute(include, "name");
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new BPSSParserException("name is empty");
        }
        uuid = getAttribute(include, "uuid");
        if (StringUtil.isNullEmptyOrBlank(uuid)) {
            throw new BPSSParserException("uuid is empty");
        }
        uri = getAttribute(include, "uri");
        if (StringUtil.isNullEmptyOrBlank(uri)) {
            throw new BPSSParserException("uri is empty");
        }
        version = getAttribute(include, "version");
        if (StringUtil.isNullEmptyOrBlank(version)) {
            throw new BPSSParserException("version is empty");
        }
    }

    /**
     * Matches Documentation elements at any depth under the Include, in document order.
     */
    private void parseDocumentations(Element include) throws BPSSParserException {
        NodeList nodeList = include.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess",
            "Documentation");
        Documentation documentation = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            documentation = new Documentation((Element)nodeList.item(i));
            documentations.add(documentation);
        }
    }

}
