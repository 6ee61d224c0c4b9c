package com.elronor.tradingengine.transport.oftp;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.crossworks.util.Util;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Utility class for performing operations such as byte conversion and
 * buffer reading.
 */
public class OftpUtil
{

	private static final Logger logger = Logger.getLogger(OftpUtil.class
			.getName());

	/**
	 * Undoes sign extension, e.g. (byte) 0xFF gives 255 rather than -1.
	 */
	public static short getUnsignedByte(byte b)
	{
		return (short) (0xFF & b);
	}

	/**
	 * Convert a Byte Buffer to a byte array. The length of buffer is used to
	 * size the new array.
	 * 
	 * @param buffer
	 *            The ByteBuffer to convert
	 * @return the byte array
	 */
	public static byte[] byteBufferToArray(ByteBuffer buffer)
	{
		// initialize the array to the appropriate size and copy the data.
		buffer.rewind();
		// After rewind(), remaining() equals the limit, so the copy covers index 0 up to the limit
		// whatever the previous position was. The buffer is left with its position at the limit.
		byte[] array = new byte[buffer.remaining()];
		for (int i = 0; i < array.length; i++)
			array[i] = buffer.get();

		return array;
	}

	/**
	 * Converts bytes to String but limits the number of bytes which needed to
	 * be converted to limit the size of the result. Arrays longer than 128
	 * bytes are shown as their first and last 64 bytes.
	 * 
	 * @param buffer
	 *            Byte array to convert
	 * @return String representation of the data
	 */
	public static String arrayToString(byte[] buffer)
	{
		int size = buffer.length;
		// Example: a 200-byte array shows bytes 0-63, then "...", then bytes 136-199. Exactly 128
		// bytes are shown in full.
		if (size <= 128)
			return Util.toString(buffer, 0, size);

		return Util.toString(buffer, 0, 64) + "..."
				+ Util.toString(buffer, size - 64, 64);
	}

	public static OftpExchangePoint findOftpExchangePointBySSIDCode(String ssidCode)
	{
		EntityManager dm = PersistenceUtil.currentEntityManager();
		// Matches on the credential username only. Override usernames are not searched here.
		final LegacyQuery q = PersistenceUtil.createLegacyQuery( dm, OftpExchangePoint.class);
		q.appendEQ("security.credentials.usernamePassword.username", ssidCode);

		return (OftpExchangePoint) q.findOnly();
	}

	/**
	 * Find the <code>ExchangePoint</code> given the SSID code. If the given
	 * exchange point is a local SSID, use it. Otherwise if the exchange point
	 * has a local SSID override, find find the local SSID based on the override
	 * point.
	 * 
	 * @param ssidCode The non-local/unique SSID
	 * @param bpType The Business Protocol Type
	 * @return The local <code>ExchangePoint</code>
	 */
	public static ExchangePoint findLocalOftpExchangePointBySSIDCode(String ssidCode, String bpType)
	{
		EntityManager dm = PersistenceUtil.currentEntityManager();
		// The first search covers every exchange point type by credential username. Override
		// usernames on OFTP points are searched only when it finds nothing.
		LegacyQuery q = PersistenceUtil.createLegacyQuery( dm, ExchangePoint.class);
		q.appendEQ("security.credentials.usernamePassword.username", ssidCode);
		Collection<ExchangePoint> eps = (Collection<ExchangePoint>)q.execute();
		if( eps.isEmpty() )
		{
			q = PersistenceUtil.createLegacyQuery( dm, OftpExchangePoint.class);
			q.appendEQ("usernamePasswordOverride.username", ssidCode);
			eps = (Collection<ExchangePoint>)q.execute();
		}
		// Returns on the first usable match, so the result depends on the order of the query
		// results.
		for (ExchangePoint ep : eps)
		{
			if( ep.getOwningParty() instanceof LocalParty )
				return ep;
			// Any owner that is not a LocalParty is cast to RemoteParty; an owner of another type
			// throws ClassCastException.
			RemoteParty remoteParty = (RemoteParty) ep.getOwningParty();
			Collection<LocalParty> localParties = remoteParty.getAuthorizationLocalParties();
			for( LocalParty localParty : localParties )
			{
				BusinessProtocol bp = localParty.getPublicBusinessProtocol(bpType);
				// Only the local party's public protocol of type bpType with an enabled exchange
				// point is accepted. Parties without one are skipped.
				if( bp != null && bp.getExchangePointIfEnabled() != null)
					return bp.getExchangePointIfEnabled();
			}
		}
		// null when no local exchange point can be reached by either search.
		return null;
	}

	public static int getReleaseLevel(String protocolVersion, boolean useRFC2204)
	{
		// protocolVersion must be non-null. "1.3" and any unrecognised value both fall through to
		// a 1.3 level.
		if (protocolVersion.equals("2.0"))
			return OftpConstants.PROTOCOL_VERSION_2;

		if (protocolVersion.equals("1.4"))
			return OftpConstants.PROTOCOL_VERSION_1_4;

		return useRFC2204 ? OftpConstants.PROTOCOL_VERSION_1_3_RFC2204
				: OftpConstants.PROTOCOL_VERSION_1_3_RFC5024;
	}

	public static char convertFromRecordFormat(RecordFileAccess.RecordFormat recFormat)
	{

		// Both text record formats map to the same OFTP text format.
		if (RecordFileAccess.RecordFormat.VARIABLE_TEXT.equals(recFormat) || RecordFileAccess.RecordFormat.FIXED_TEXT.equals(recFormat))
		{
			return OftpConstants.FILE_FORMAT_TEXT;
		}
		else if (RecordFileAccess.RecordFormat.VARIABLE_BINARY.equals(recFormat))
		{
			return OftpConstants.FILE_FORMAT_VARIABLE_FORMAT_BINARY;
		}
		else if (RecordFileAccess.RecordFormat.FIXED_BINARY.equals(recFormat))
		{
			return OftpConstants.FILE_FORMAT_FIXED_FORMAT_BINARY;
		}
		// null or unlisted record formats become unstructured binary. Comparing via equals on the
		// constant keeps null from throwing.
		return OftpConstants.FILE_FORMAT_UNSTRUCTURED_BINARY;
	}

	/**
	 * Returns the OIDs of the OFTP exchange points of the remote partner for the
	 * protocol version in the given settings, or <code>null</code> if none exist.
	 */
	public static List<Long> getOFTPExchangePointOIDS(OftpProtocolSettings oftpProtocolSettings)
	{
		final TypedQuery<Long> query = PersistenceUtil.currentEntityManager().createNamedQuery( "ExchangePoints.findOftpExchangeFromRemotePartnerAndVersion", Long.class);
		// Both 1.3 release levels map to "1.3", so this query cannot tell the RFC 2204 and RFC
		// 5024 variants apart.
		query.setParameter("version", getOftpProtocolVersion(oftpProtocolSettings.getProtocolReleaseLevel()));
		query.setParameter("partnerOID", Long.valueOf(oftpProtocolSettings.getRemotePartnerOID()));
		List<Long> results = query.getResultList();

		// Callers get null, not an empty list, when nothing matches.
		if (results != null && results.size() > 0) {
			if(logger.isDebugEnabled())
				logger.debug("Found " + results.size() + " OFTP Exchange Points for Partner");
			return results;
		}

		if( logger.isDebugEnabled() )
			logger.debug("No OFTP Exchange Points found for Partner ");

		return null;
	}

	private static String getOftpProtocolVersion(int protocolReleaseLevel)
	{
		// An unrecognised release level is logged and returned as "".
		String version = "";
		if( protocolReleaseLevel == OftpConstants.PROTOCOL_VERSION_2 )
		{
			if(logger.isDebugEnabled())
				logger.debug("Detected OFTP protocol release level 2.0 in OftpProtocolSettings");
			version = "2.0";
		}
		else if(  protocolReleaseLevel == OftpConstants.PROTOCOL_VERSION_1_4)
		{
			if( logger.isDebugEnabled() )
					logger.debug("Detected OFTP protocol release level 1.4 in OftpProtocolSettings");
			version = "1.4";
		}
		else if( protocolReleaseLevel == OftpConstants.PROTOCOL_VERSION_1_3_RFC2204)
		{
			if( logger.isDebugEnabled() )
				logger.debug("Detected OFTP protocol release level 1.3 RFC 2204 in OftpProtocolSettings");
			version = "1.3";
		}
		else if( protocolReleaseLevel == OftpConstants.PROTOCOL_VERSION_1_3_RFC5024 )
		{
			if( logger.isDebugEnabled() )
				logger.debug("Detected OFTP protocol release level 1.3 RFC 5024 in OftpProtocolSettings");
			version = "1.3";
		}
		else
		{
			logger.warn("Unable to determine OFTP Protocol version from OftpProtocolSettings release level: " + protocolReleaseLevel);
		}

		return version;
	}
}
