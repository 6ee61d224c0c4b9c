package com.elronor.collaboration.profile;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.BrickException;
import com.elronor.collaboration.transport.BrickManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING",
        justification = "we want to use the default encoding.")
public abstract class ExportProfile {

    protected Party party;
    protected Element organizationProfileElement;
    /**
     * Collects warnings raised during export, such as ISDN controllers that could not be read.
     * Each exporter instance starts with an empty one.
     */
    protected ImportExportDetails details = new ImportExportDetails();
    /**
     * Must be set before any build method runs. Every element here is created through it, and the
     * SNMP password is encrypted through it.
     */
    protected ProfileIoUtil util;


    /**
     * Builds the router element. The X.25 and ISDN children are always written with their enabled
     * flag as "true" or "false". Their detail children and attributes are only added when that
     * flag is true, so a disabled protocol exports as an empty element carrying only the flag.
     */
    protected Element buildBrickElement(final Brick brick) {

        Element brickElement = util.createCopElement(ProfileConstant.BRICK);

        Element host = util.createCopElement(ProfileConstant.BRICK_HOST, brick.getHost());
        brickElement.add(host);
        Element name = util.createCopElement(ProfileConstant.BRICK_NAME,
                brick.getLogicalName());
        brickElement.add(name);
        Element x25 = util.createCopElement(ProfileConstant.BRICK_X25);
        x25.addAttribute(ProfileConstant.BRICK_X25_ENABLED_ATT.getValue(),
                String.valueOf(brick.isX25Enabled()));
        // SNMP password, SNMP port and syslog table id are only exported for X.25-enabled routers.
        if (brick.isX25Enabled()) {
            Element snmpPassword =
                    util.createCopElement(
                            ProfileConstant.BRICK_X25_SNMP_PASSWD,
                            util
                                    .encryptPassword(brick
                                            .getSnmpCommunityPassword()));
            // The SNMP password is written in encrypted form, and this attribute marks the value
            // as encrypted for whoever reads the profile.
            snmpPassword.addAttribute(ProfileConstant.ENCRYPTED
                    .getValue(), ProfileConstant.TRUE.getValue());
            x25.add(snmpPassword);
            Element snmpPort = util.createCopElement(ProfileConstant.BRICK_X25_SNMP_PORT,
                    String.valueOf(brick.getSnmpPort()));
            x25.add(snmpPort);
            Element syslogTableId =
                    util.createCopElement(ProfileConstant.BRICK_X25_SYSLOG_TABLE_ID,
                            brick.getSyslogTableId());
            x25.add(syslogTableId);
            // Max outgoing calls is an attribute on the X.25 element, not a child. Like the other
            // X.25 details, it is only written when X.25 is enabled.
            x25.addAttribute(ProfileConstant.BRICK_X25_MAX_OUTCALLS.getValue(),
                    String.valueOf(brick.getX25MaxOutCalls()));
        }
        brickElement.add(x25);
        Element isdn = util.createCopElement(ProfileConstant.BRICK_ISDN);
        isdn.addAttribute(ProfileConstant.BRICK_ISDN_ENABLED_ATT
                .getValue(), String.valueOf(brick.isIsdnEnabled()));
        // The CAPI port and controllers are only exported for ISDN-enabled routers.
        if (brick.isIsdnEnabled()) {
            isdn.add(util.createCopElement(
                    ProfileConstant.BRICK_ISDN_CAPI_PORT, String.valueOf(brick
                            .getCapiPort())));
            // A failure to list controllers does not abort the export. It is recorded as a warning
            // in details, and the ISDN element is still added with its CAPI port.
            try {
                for (BrickController brickController : BrickManager.getControllersForBrick(brick)) {
                    Element controller = buildControllerElement(brickController);
                    isdn.add(controller);
                }
            } catch (BrickException ex) {
                details.warn("Error retrieving ISDN controllers for router " + brick 
                        + ", they won't be exported", ex);
            }
        }
        brickElement.add(isdn);

        return brickElement;
    }

    /**
     * Index and max outgoing calls are always written as attributes. The description is optional.
     */
    protected Element buildControllerElement(final BrickController controller) {
        Element controllerElement = util.createCopElement(ProfileConstant.CONTROLLER);
        controllerElement.addAttribute(ProfileConstant.CONTROLLER_INDEX_ATT
                .getValue(), String.valueOf(controller.getControllerIndex()));
        controllerElement.addAttribute(ProfileConstant.CONTROLLER_MAX_OUTCALLS_ATT
                .getValue(), String.valueOf(controller.getMaxOutCalls()));
        // The description child is omitted when the description is null, empty or only whitespace
        // (StringUtils.isBlank).
        if (!StringUtils.isBlank(controller.getDescription())) {
            Element desc = util.createCopElement(
                    ProfileConstant.CONTROLLER_DESCRIPTION, controller
                            .getDescription());
            controllerElement.add(desc);
        }
        return controllerElement;
    }

    /**
     * Defaults to false until setIsFromPeerNetwork is called.
     */
    protected boolean isFromPeerNetwork;

    public void setIsFromPeerNetwork(boolean isFromPeerNetwork) {
        this.isFromPeerNetwork = isFromPeerNetwork;
    }


    /**
     * The transport type checks below compare case-insensitively against each class's
     * TRANSPORT_TYPE constant. A null ep, or a null transport type, throws NullPointerException.
     */
    protected boolean isFtpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FtpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isFtpsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FtpsExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Compares against the embedded FTP server's transport type constant, not
     * FtpServerExchangePoint's.
     */
    protected boolean isFtpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isSftpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SftpExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Compares against the embedded SFTP server's transport type constant, not
     * SftpServerExchangePoint's.
     */
    protected boolean isSftpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMqExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MQSeriesExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMqSslExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MQSeriesSslExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isJmsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                JmsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isFilesystemExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FileSystemExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Unlike the other checks, this one tests the class hierarchy rather than the transport type
     * string. Any subclass of these four types counts, whatever its transport type. A null ep
     * returns false here instead of throwing.
     */
    protected boolean isGenericFTPExchangePoint(ExchangePoint ep) {
        boolean isFtpBasedTransport =
                ep instanceof FtpExchangePoint
                        || ep instanceof SftpExchangePoint
                        || ep instanceof FtpServerExchangePoint
                        || ep instanceof SftpServerExchangePoint;
        return isFtpBasedTransport;
    }

    protected boolean isSmtpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SmtpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isSmtpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SmtpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPopExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PopExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpsServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpsServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTcpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTcpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTLSServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTLSServerExchangePoint.TRANSPORT_TYPE);
    }

    
    protected boolean isOftpX25ServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpX25ServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpIsdnServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpIsdnServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTcpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTcpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isEbicsLocalExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                EbicsLocalExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isEbicsPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                EbicsPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTLSExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTLSExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpX25ExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpX25ExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpIsdnExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpIsdnExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpSharedExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpSharedExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITTLSServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitTLSServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITTLSExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitTLSExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITTLSPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitTLSPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isXIBExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                XibExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAPIExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                ApiExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAPIServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                ApiServerExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * True for either the X.420 or the X.435 subsystem variant.
     */
    protected boolean isX400SubsystemExchangePoint(ExchangePoint ep) {
        return isX420SubsystemExchangePoint(ep) || isX435SubsystemExchangePoint(ep);
    }

    protected boolean isX420SubsystemExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X420SubsystemExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isX435SubsystemExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X435SubsystemExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * True for either the X.420 or the X.435 variant.
     */
    protected boolean isX400ExchangePoint(ExchangePoint ep) {
        return isX420ExchangePoint(ep) || isX435ExchangePoint(ep);
    }

    protected boolean isX420ExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X420ExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isX435ExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X435ExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPluggableTransport(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PluggableExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPluggableServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PluggableServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isWebDAVServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                WebDAVServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isWebDAVExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                WebDAVExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isB2BiExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                B2BiExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpTlsServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpTlsServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpTlsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpTlsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAsynchronousXibExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AsynchronousXibExchangePoint.TRANSPORT_TYPE);
    }
    
    protected boolean isAsynchronousJmsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AsynchronousJmsExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Matches only when the transport type fits and the friendly name equals "Global B2Bi Server
     * Exchange Point" exactly; that name check is case-sensitive. Any other B2Bi server exchange
     * point, or one with a null friendly name, returns false.
     */
    protected boolean isB2BiServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                B2BiServerExchangePoint.TRANSPORT_TYPE)
                && "Global B2Bi Server Exchange Point".equals(ep
                        .getFriendlyName());
    }
    

    protected boolean isAS4HttpsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AS4HttpsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAS4HttpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AS4HttpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAS4PollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AS4PollingExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Hook for subclasses that need to add message attributes for an exchange point to the given
     * element. The default adds nothing.
     */
    protected void handleMessageAttributes(ExchangePoint ep, Element element) {
        // no-op by default
    }

    /**
     * Uses a new ExportMessagingIds on each call. util, organizationProfileElement and party must
     * be set before this runs.
     */
    protected void buildMessagingIdElement() {
        new ExportMessagingIds().buildMessagingIdElement(
                util, organizationProfileElement, party);
    }
}
