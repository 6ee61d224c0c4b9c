/*
 * Persistent exchange point for the WEBTRADER transport, stored in the shared ExchangePoints table
 * and identified by its URL. The URL doubles as a directory path: createFileSystemExchangePoint
 * turns it into a file-system exchange point that keeps original file names and has overwriting of
 * duplicates turned off. Visitors dispatch through accept, and copy fills a new instance through
 * copyInto.
 */
package com.elronor.collaboration.transport.webtrader;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

@Entity
@Table(name = "ExchangePoints")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class WebTraderExchangePoint extends ExchangePoint {

    public static final String TRANSPORT_TYPE = ExchangePointType.WEBTRADER.name();

    /**
     * Use this for serialization
     */
    public WebTraderExchangePoint() {
        super();
    }

    /**
     * The directory path is kept as the URL, which createFileSystemExchangePoint later reads back
     * as the path.
     */
    public WebTraderExchangePoint(String directoryPath) {
        super();
        this.setUrl(directoryPath);
    }

    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        visitor.visitWebTraderExchangePoint(this);
    }

    @Override
    protected int createFingerprint() {
        // Only the URL feeds the fingerprint, so two instances with equal URLs get equal values.
        return new HashCodeBuilder().append(this.getUrl()).toHashCode();
    }

    public Object copy() {
        Object theCopy = new WebTraderExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    public FileSystemExchangePoint createFileSystemExchangePoint() {
        FileSystemExchangePoint fsExchangePoint = new FileSystemExchangePoint();
        fsExchangePoint.setPath(this.getUrl());
        fsExchangePoint.setPreserveFilename(true);
        fsExchangePoint.setOverwriteIfDuplicate(false);
        // populates a friendly name so the ep isn't ugly
        ExchangePointManager.getInstance().populateExchangePointName(fsExchangePoint);
        return fsExchangePoint;
    }

    /**
     * Gives an empty string instead of null, so display code needs no null check.
     */
    public String getUrlForDisplay(){
            return getUrl() == null ? "" : getUrl();
    }
}
