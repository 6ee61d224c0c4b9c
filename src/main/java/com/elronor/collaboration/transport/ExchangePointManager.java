/*
 * Looks up, sorts and rewires persisted exchange points for the rest of the program, using a
 * single shared instance. Most lookups build a LegacyQuery on the current entity manager and
 * filter on the integration, enabled and consumptionProps attributes, where a null
 * consumptionProps marks a producer. Query failures are wrapped in ExchangePointManagerException.
 * The import path, replaceOrIgnoreIfDuplicate, does one of three things: it keeps the imported
 * point, discards it, or swaps it in for an existing one. When swapping, it repoints polling
 * partners, service outputs and protocols, and two instance fields carry the old object id and
 * group permissions from the removal step to the restore steps. The other methods give points
 * unique friendly names and decide whether a point is in use or is a party default.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.util.GroupUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.BusinessProtocolsUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Eagerly created singleton with a private constructor. The import state lives in instance fields,
 * so one replace call must finish its restore steps before another replace starts; otherwise the
 * saved oid and permissions are overwritten.
 */
public final class ExchangePointManager
{
	private static final Logger logger = Logger.getLogger(ExchangePointManager.class);

	/**
	 * Entity attribute that links a public exchange point to its private-side counterpart.
	 * getPublicExchangePoint searches on it in reverse.
	 */
	private static final String PRIVATE_EXCHANGEPOINT_ATTR = "privateExchangePoint";

	private static final ExchangePointManager instance = new ExchangePointManager();

	// Application permissions of a replaced integration exchange point, kept
	// until they are restored for the imported exchange point.
	private Map<String, List<String>> applicationPermissionsToRestore = Collections.emptyMap();

	/**
	 * Object id of the point being replaced, captured before that point is removed.
	 * restoreApplicationPermissions swaps it for the new id in saved resource strings, and
	 * restoreCommunityCollabRules uses it to find rule nodes and message-check actions. It stays
	 * set after the call returns.
	 */
	private String originalExchangeOid;

	public static ExchangePointManager getInstance()
	{
		return instance;
	}

	private ExchangePointManager()
	{
	}

	/**
	 * Starts from all consumer points with subsystem points kept, adds every ubiquitous point,
	 * then drops each point whose owning party is missing or has a different id. A null partyId is
	 * rejected before any query runs.
	 */
	public Collection<ExchangePoint> getConsumerExchangePointsForParty(final PartyId partyId) throws ExchangePointManagerException
	{
		if (partyId == null)
			throw new IllegalArgumentException("partyId is null");

		final Collection<ExchangePoint> exchangePoints = getConsumerExchangePoints(false);
		// getConsumerExchangePoints removed the ubiquitous points, so they are added back here
		// whether or not they have consumption properties. They are still subject to the owner
		// filter below.
		exchangePoints.addAll(getUbiquitousExchangePoints());

		final Iterator<ExchangePoint> it = exchangePoints.iterator();
		while (it.hasNext())
		{
			ExchangePoint ep = it.next();
			// Ownership is compared by PartyId equality, and points with no owner are always
			// dropped.
			if (ep.getOwningParty() == null || !partyId.equals(ep.getOwningParty().getId()))
			{
				it.remove();
			}
		}

		return exchangePoints;
	}

	/**
	 * Filters the enabled trading consumers in memory. It keeps only points whose business
	 * protocol has the requested type and whose protocol owner has the given id, and removes
	 * points with no protocol. With a null partyId no owned point survives, because equals(null)
	 * is false.
	 */
	public Collection<ExchangePoint> getConsumerTradingExchangePoints(final PartyId partyId, final String bizProtocolType)
			throws ExchangePointManagerException
	{
		final Collection<ExchangePoint> exchangePoints = getConsumerTradingExchangePoints();

		final Iterator<ExchangePoint> it = exchangePoints.iterator();
		while (it.hasNext())
		{
			ExchangePoint ep = it.next();

			// The owner comes from the protocol here, not from ep.getOwningParty() as in
			// getConsumerExchangePointsForParty.
			BusinessProtocol bp = BusinessProtocol.getInstance(ep);

			if (bp == null || !bp.getType().equals(bizProtocolType))
			{
				it.remove();
			}
			else
			{
				Party owningParty = bp.getOwningParty();

				if (owningParty == null || !owningParty.getId().equals(partyId))
				{
					it.remove();
				}
			}
		}

		return exchangePoints;
	}

	public Collection<ExchangePoint> getConsumerTradingExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			// Query terms are integration = false AND enabled = true AND consumptionProps IS NOT
			// NULL, which selects enabled trading consumers.
			final LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					ExchangePoint.class);
			query.appendEQ("integration",
					Boolean.FALSE);
			query.appendAnd();
			query.appendEQ("enabled",
					Boolean.TRUE);
			query.appendAnd();
			query.appendIsNotNull("consumptionProps");

			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get consumer trading exchange points",
					e);
		}
	}

	/**
	 * Returns every integration point, whether consumer or producer, enabled or disabled.
	 */
	public Collection<ExchangePoint> getIntegrationExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			final LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					ExchangePoint.class);
			query.appendEQ("integration",
					Boolean.TRUE);

			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get integration exchange points",
					e);
		}
	}

	/**
	 * Same as getIntegrationExchangePoints, except that rows whose stored className is the B2Bi
	 * server exchange point class are excluded.
	 */
	public Collection<ExchangePoint> getIntegrationExchangePointsExcludeB2BiServer() throws ExchangePointManagerException
	{
		try
		{
			final LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					ExchangePoint.class);
			query.appendEQ("integration",
					Boolean.TRUE);
			query.appendAnd();
			query.appendNE("className",
					B2BiServerExchangePoint.class.getName());

			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get integration exchange points",
					e);
		}
	}

	/**
	 * Consumers are points with non-null consumptionProps; no class filter is applied.
	 */
	public Collection<ExchangePoint> getIntegrationConsumerExchangePoints() throws ExchangePointManagerException
	{
		return getIntegrationExchangePoints(true,
				null);
	}

	public Collection<ExchangePoint> getIntegrationProducerExchangePoints() throws ExchangePointManagerException
	{
		return getIntegrationExchangePoints(false,
				null);
	}

	/**
	 * filter holds fully qualified class names matched against className. A null or empty filter
	 * means no class restriction.
	 */
	public Collection<ExchangePoint> getIntegrationProducerExchangePoints(Collection<String> filter) throws ExchangePointManagerException
	{
		return getIntegrationExchangePoints(false,
				filter);
	}

	/**
	 * Builds integration = true AND consumptionProps IS [NOT] NULL. For a non-empty filter it
	 * appends AND ( className = f1 OR className = f2 ... ). Example: filters [A, B] give "... AND
	 * (className = A OR className = B)". The OR is emitted only while another filter follows, so
	 * there is never a trailing OR.
	 */
	private Collection<ExchangePoint> getIntegrationExchangePoints(boolean isConsumer,
			Collection<String> filters) throws ExchangePointManagerException
	{
		try
		{
			final LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					ExchangePoint.class);
			query.appendEQ("integration",
					Boolean.TRUE);
			query.appendAnd();
			if (isConsumer)
			{
				query.appendIsNotNull("consumptionProps");
			}
			else
			{
				query.appendIsNull("consumptionProps");
			}

			// The begin and end block keep the OR chain from binding with the AND terms before it.
			if (CollectionUtils.isNotEmpty(filters))
			{
				query.appendAnd();
				query.appendBeginBlock();
				for (Iterator<String> it = filters.iterator(); it.hasNext();)
				{
					String filter = it.next();
					query.appendEQ("className",
							filter);
					if (it.hasNext())
					{
						query.appendOr();
					}
				}
				query.appendEndBlock();
			}

			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get integration consumer exchange points",
					e);
		}
	}

	/**
	 * Unlike the exchange point lookups, this path does not catch and wrap exceptions, so a query
	 * failure propagates as thrown. Filter values are matched against the protocol type, not a
	 * class name.
	 */
	public Collection<BusinessProtocol> getIntegrationProducerBusinessProtocols(Collection<String> filter,
			final boolean isComplete,
			final boolean isEnabled) throws ExchangePointManagerException
	{
		return getIntegrationBusinessProtocols(false,
				filter,
				isComplete,
				isEnabled);
	}

	/**
	 * Same shape as getIntegrationExchangePoints, but it queries BusinessProtocol and reaches
	 * point fields through the exchangePoint path. isComplete adds exchangePoint.url IS NOT NULL
	 * and isEnabled adds exchangePoint.enabled = true. Passing false for either flag just omits
	 * that term; it does not require the opposite.
	 */
	private Collection<BusinessProtocol> getIntegrationBusinessProtocols(boolean isConsumer,
			Collection<String> filters,
			final boolean isComplete,
			final boolean isEnabled)
	{
		final LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(
				getEntityManager(),
				BusinessProtocol.class);
		query.appendEQ("integration",
				Boolean.TRUE);
		query.appendAnd();
		if (isConsumer)
		{
			query.appendIsNotNull("exchangePoint.consumptionProps");
		}
		else
		{
			query.appendIsNull("exchangePoint.consumptionProps");
		}

		if (isComplete)
		{
			query.appendAnd();
			query.appendIsNotNull("exchangePoint.url");
		}

		if (isEnabled)
		{
			query.appendAnd();
			query.appendEQ("exchangePoint.enabled",
					Boolean.valueOf(true));
		}

		if (CollectionUtils.isNotEmpty(filters))
		{
			query.appendAnd();
			query.appendBeginBlock();
			for (Iterator<String> it = filters.iterator(); it.hasNext();)
			{
				String filter = it.next();
				query.appendEQ("type",
						filter);
				if (it.hasNext())
				{
					query.appendOr();
				}
			}
			query.appendEndBlock();
		}

		return query.execute();
	}

	/**
	 * Only a LocalParty yields results; any other party kind, or a null party from the party
	 * manager, gives an empty list. The result is enabled integration producers sorted by friendly
	 * name, excluding both B2Bi classes and every point already used by one of the party's
	 * integration protocols.
	 */
	public Collection<ExchangePoint> getEnabledUnreferencedIntegrationProducerExchangePoints(final PartyId partyId) throws ExchangePointManagerException
	{
		try
		{
			final Party party = PartyManagerFactory.getPartyManager().getPartyById(partyId);
			if (party instanceof LocalParty)
			{
				final LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
						ExchangePoint.class);
				query.appendAscendingOrder("friendlyName");
				query.appendEQ("integration",
						Boolean.TRUE);
				query.appendAnd();
				query.appendIsNull("consumptionProps");
				query.appendAnd();
				query.appendNE("className",
						B2BiExchangePoint.class.getName());
				query.appendAnd();
				query.appendNE("className",
						B2BiServerExchangePoint.class.getName());
				query.appendAnd();
				query.appendEQ("enabled",
						Boolean.valueOf(true));

				// Adds one jpaId <> id term per protocol. For example, protocols whose points have
				// ids 7 and 9 add "AND jpaId <> 7 AND jpaId <> 9"; with no protocols no terms are
				// added.
				for(BusinessProtocol bp : ((LocalParty)party).getIntegrationBusinessProtocols())
				{
					query.appendAnd();
					query.appendNE("jpaId",
							bp.getExchangePoint().getJpaId());
				}

				return query.execute();
			}
			else
			{
				return Collections.emptyList();
			}
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get integration consumer exchange points",
					e);
		}
	}

	/**
	 * Enabled integration producers sorted by friendly name, with no class exclusions and no party
	 * filter.
	 */
	public Collection<ExchangePoint> getEnabledIntegrationProducerExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			final LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					ExchangePoint.class);
			query.appendAscendingOrder("friendlyName");
			query.appendEQ("integration",
					Boolean.TRUE);
			query.appendAnd();
			query.appendEQ("enabled",
					Boolean.TRUE);
			query.appendAnd();
			query.appendIsNull("consumptionProps");
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get integration consumer exchange points",
					e);
		}
	}

	/**
	 * Returns the first enabled server point for the party and integration flag that is an FTP
	 * server point with SSL on, or null if there is none. When several match, the pick follows the
	 * query's result order. Failures are not wrapped here.
	 */
	public ServerExchangePoint getFTPSExchangePoint(Party party,
			boolean integration)
	{
		final LegacyQuery<ServerExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
				ServerExchangePoint.class);
		query.appendEQ("party",
				party);
		query.appendAnd();
		query.appendEQ("integration",
				Boolean.valueOf(integration));
		query.appendAnd();
		query.appendEQ("enabled",
				Boolean.valueOf(true));

		final List<ServerExchangePoint> exchangePointList = query.execute();
		for (ServerExchangePoint exchangePoint : exchangePointList)
		{
			if (exchangePoint instanceof FtpServerExchangePoint)
			{
				if (exchangePoint.isSsl())
				{
					return exchangePoint;
				}
			}
		}

		return null;
	}

	/**
	 * All ServerExchangePoint rows; getConsumerExchangePoints subtracts these from the consumers.
	 */
	public Collection<ServerExchangePoint> getEmbeddedServerExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<ServerExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					ServerExchangePoint.class);
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get embedded server exchange points",
					e);
		}
	}

	/**
	 * All UbiquitousExchangePoint rows. They are subtracted from consumers and re-added per party
	 * in getConsumerExchangePointsForParty.
	 */
	public Collection<UbiquitousExchangePoint> getUbiquitousExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<UbiquitousExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					UbiquitousExchangePoint.class);
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get ubiquitous exchange points",
					e);
		}
	}

	public Collection<SubsystemExchangePoint> getSubsystemExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<SubsystemExchangePoint> query = PersistenceUtil.createLegacyQuery(
					getEntityManager(),
					SubsystemExchangePoint.class);
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get subsystem exchange points",
					e);
		}
	}

	/**
	 * Resolves the party and then its default business protocol, returning null when either is
	 * missing. Party manager failures are wrapped.
	 */
	public ExchangePoint getExchangePoint(PartyId partyId) throws ExchangePointManagerException
	{
		if (partyId == null)
		{
			throw new IllegalArgumentException("partyId is null");
		}

		try
		{
			final Party party = PartyManagerFactory.getPartyManager().getPartyById(partyId);
			if (party == null)
				return null;

			final BusinessProtocol bp = party.getDefaultBusinessProtocol();
			if (bp == null)
				return null;

			return bp.getExchangePoint();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get exchange point using id [" + partyId
					+ "]",
					e);
		}
	}

	public Collection<ExchangePoint> getExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					ExchangePoint.class);
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get exchange points",
					e);
		}
	}

	/**
	 * The query only requires a party to be set. The loop then keeps points whose owning party is
	 * present and not local, so local-party points are excluded.
	 */
	public Collection<ExchangePoint> getAllPartnerExchangePoints() throws ExchangePointManagerException
	{
		try
		{

			LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					ExchangePoint.class);

			query.appendNE("party",
					null);
			Collection<ExchangePoint> allPartyEPs = query.execute();
			Collection<ExchangePoint> partnerEPs = new ArrayList<ExchangePoint>();

			for (ExchangePoint ep : allPartyEPs)
			{
				if ((null != ep.getOwningParty()) && !ep.getOwningParty().isLocal())
				{
					partnerEPs.add(ep);

				}
			}
			return partnerEPs;
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get partner exchange points",
					e);
		}
	}

	/**
	 * Returns all persisted points of the given entity class.
	 */
	public <T extends ExchangePoint> Collection<T> getExchangePoints(Class<T> type) throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<T> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					type);
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get exchange points of type [" + type
					+ "]",
					e);
		}
	}

	/**
	 * Collects the non-blank URLs of all points of the type into a HashSet, so duplicate URLs
	 * collapse and order is not kept.
	 */
	public <T extends ExchangePoint> Collection<String> getExchangePointsUrls(Class<T> type) throws ExchangePointManagerException
	{
		try
		{
			Collection<String> exchangePointsUrls = new HashSet<String>();
			for (ExchangePoint exchangePoint : this.getExchangePoints(type))
			{
				if (!StringUtils.isBlank(exchangePoint.getUrl()))
				{
					exchangePointsUrls.add(exchangePoint.getUrl());
				}
			}
			return exchangePointsUrls;
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("getExchangePointsUrls caught Exception",
					e);
		}
	}

	/**
	 * Starts from all points with consumptionProps set, then subtracts embedded server points and
	 * ubiquitous points, plus subsystem points when asked. Which items removeAll matches depends
	 * on ExchangePoint.equals. Each call runs up to three extra queries.
	 */
	public Collection<ExchangePoint> getConsumerExchangePoints(boolean shouldExcludeSubsystems) throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					ExchangePoint.class);
			query.appendIsNotNull("consumptionProps");
			Collection<ExchangePoint> exchangePoints = query.execute();
			exchangePoints.removeAll(this.getEmbeddedServerExchangePoints());
			exchangePoints.removeAll(this.getUbiquitousExchangePoints());
			if (shouldExcludeSubsystems)
			{
				exchangePoints.removeAll(this.getSubsystemExchangePoints());
			}

			return exchangePoints;
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get consumer exchange points",
					e);
		}
	}

	/**
	 * The default form excludes subsystem points.
	 */
	public Collection<ExchangePoint> getConsumerExchangePoints() throws ExchangePointManagerException
	{
		return getConsumerExchangePoints(true);
	}

	/**
	 * Producers are points with null consumptionProps, including integration and trading points,
	 * enabled or not.
	 */
	public Collection<ExchangePoint> getProducerExchangePoints() throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					ExchangePoint.class);
			query.appendIsNull("consumptionProps");
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get producer exchange points",
					e);
		}
	}

	/**
	 * The string id is validated and converted to a Long before the primary-key lookup.
	 * EntityManager.find returns null when no row has that id. A conversion failure is wrapped
	 * together with the raw id.
	 */
	public ExchangePoint getExchangePoint(String exchangePointId) throws ExchangePointManagerException
	{
		try
		{
			Long decodedExchangePointId = FortifyValidator.getValidLong(exchangePointId);
			return getEntityManager().find(ExchangePoint.class,
					decodedExchangePointId);
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get exchange point by ID ["
					+ exchangePointId
					+ "]",
					e);
		}
	}

	/**
	 * Delegates to the identity's own find using the current entity manager.
	 */
	public ExchangePoint getExchangePoint(DataStoreIdentity<ExchangePoint> exchangeIdentity) throws ExchangePointManagerException
	{
		try
		{
			return exchangeIdentity.find(getEntityManager());
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get exchange point by identity: "
					+ exchangeIdentity,
					e);
		}
	}

	/**
	 * Reverse lookup: the public point is the one whose privateExchangePoint attribute references
	 * the given private-side point. Returns the query's first match.
	 */
	public ExchangePoint getPublicExchangePoint(ExchangePoint privateSideExchangePoint) throws ExchangePointManagerException
	{
		if (privateSideExchangePoint == null)
		{
			throw new IllegalArgumentException("The given ExchangePoint is null");
		}

		try
		{
			LegacyQuery<ExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					ExchangePoint.class);
			query.appendEQ(PRIVATE_EXCHANGEPOINT_ATTR,
					privateSideExchangePoint);
			return query.findFirst();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get public exchange point",
					e);
		}
	}

	/**
	 * Both ep and its friendly name must be non-null. Binds the name and this point's jpaId to a
	 * named count query and returns true for any count above zero.
	 */
	public boolean isExchangePointFriendlyNameDefined(ExchangePoint ep)
	{
		if (ep == null)
		{
			throw new IllegalArgumentException("The specified ExchangePoint is null.");
		}
		if (ep.getFriendlyName() == null)
		{
			throw new IllegalArgumentException("The ExchangePoint's friendlyName is null.");
		}
		TypedQuery<Long> q = getEntityManager().createNamedQuery("ExchangePointFriendlyNameCountExcludeThis",
				Long.class);
		q.setParameter("friendlyName",
				ep.getFriendlyName());
		q.setParameter("id",
				Long.valueOf(ep.getJpaId()));

		return q.getSingleResult() > 0L;
	}

	/**
	 * setMaxResults(1) caps the fetch at one row; returns null when nothing matches.
	 */
	public ExchangePoint getExchangePointByFriendlyName(String name)
	{
		TypedQuery<ExchangePoint> q = getEntityManager().createNamedQuery("ExchangePointByFriendlyName",
				ExchangePoint.class);
		q.setParameter("friendlyName",
				name);
		q.setMaxResults(1);
		List<ExchangePoint> result = q.getResultList();
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Replaces or ignores the import exchange point if its associated exchange
	 * point already exists.
	 *
	 * @param importedExchange The imported exchange point.
	 * @param existingExchange The existing exchange point, possibly <code>null</code>.
	 * @param details The {@link ImportExportDetails} to put results in.
	 * @param importMode The mode to use for importing exchange points.
	 * @param isIntegration <code>true</code> if the service being imported is an
	 * integration service.
	 * @param isConsumer <code>true</code> if the service being imported is a consumer
	 * service.
	 * @param partyName The name of the party owning the imported exchange point.
	 * @return The imported exchange point or the existing exchange point.
	 */
	public ExchangePoint replaceOrIgnoreIfDuplicate(ExchangePoint importedExchange,
			ExchangePoint existingExchange,
			ImportExportDetails details,
			ImportMode importMode,
			boolean isIntegration,
			boolean isConsumer,
			String partyName)
	{

		// Read before any change, so the IGNORE branch can delete the imported protocol and the
		// replace branch can attach it to the owning party.
		BusinessProtocol importedProtocol = BusinessProtocol.getInstance(importedExchange);

		// If there's no existing exchange point in the same context, use the imported one
		if (!isExistingExchangeInSameContextAsImportingExchange(existingExchange,
				importedExchange,
				isIntegration,
				isConsumer,
				partyName))
		{
			// Reached when there is no existing point, or when it matches neither the party name
			// nor the integration classification. Nothing is deleted on this path.
			details.info("Using the imported exchange [" + importedExchange.getFriendlyName()
					+ ":"
					+ importedExchange.getIdAsString()
					+ "]");
			return importedExchange;
		}
		else if (ImportMode.IGNORE.equals(importMode))
		{
			String msg = "Ignoring exchange point [" + importedExchange.getFriendlyName() + ":"
					+ importedExchange.getIdAsString()
					+ "],"
					+ " it already exists ["
					+ existingExchange.getFriendlyName()
					+ ":"
					+ existingExchange.getIdAsString()
					+ "]";

			details.info(msg);

			// When a protocol wraps the imported point, the protocol is removed; the point itself
			// is removed only when there is no protocol.
			if (importedProtocol != null)
			{
				PersistenceUtil.currentEntityManager().remove(importedProtocol);
			}
			else
			{
				PersistenceUtil.currentEntityManager().remove(importedExchange);
			}
			return existingExchange;
		}

		// At this point, we will replace the existing exchange point with
		// the imported one

		String msg = "Replacing existing exchange [" + existingExchange.getFriendlyName() + ":"
				+ existingExchange.getIdAsString()
				+ "], "
				+ "with imported exchange ["
				+ importedExchange.getFriendlyName()
				+ ":"
				+ importedExchange.getIdAsString()
				+ "].";
		details.info(msg);

		// Repointing happens before any removal, so the document service, PeSIT partners and
		// service outputs refer to the imported point once the existing one is gone.
		DocumentService owningService = existingExchange.getDocumentService();
		if (owningService != null)
		{
			owningService.setExchangePoint(importedExchange);
		}

		reAssignPesitPollingExchangeDependency(existingExchange,
				importedExchange);

		reAssignRemotePesitExchangeDependency(existingExchange,
				importedExchange);

		reAssignServiceOutputDeliveries(existingExchange,
				importedExchange);

		// Clears the sender/receiver and splitter actions from the existing point before the
		// removal steps below.
		existingExchange.removeSenderReceiverActions();
		existingExchange.removeSplitterActions();

		// Store application permissions until the end, then restore
		storeApplicationPermissions(existingExchange);

		// Remember the oid before the existing exchange point is removed
		originalExchangeOid = existingExchange.getObjectIdAsString();

		// Flags the existing point as being handled by an import before the protocol and entity
		// removals below.
		existingExchange.setDuringImport(true);

		// Three cases follow. An integration protocol is kept and only its exchange point is
		// swapped. A trading protocol is removed from its owner and the imported protocol is added
		// in its place. With no protocol, the existing point is removed directly.
		BusinessProtocol existingProtocol = BusinessProtocol.getInstance(existingExchange);
		if (existingProtocol != null)
		{
			if (existingProtocol.isIntegration())
			{
				// The existing integration protocol survives and now points to the imported point,
				// so the imported protocol is redundant and is removed. Group references to the
				// old oid are dropped before removal, and restoreApplicationPermissions re-adds
				// them with the new oid.
				existingProtocol.setExchangePoint(importedExchange);

				if (importedProtocol != null)
				{
					PersistenceUtil.currentEntityManager().remove(importedProtocol);
				}

				GroupUtil.getInstance().removeReferences(existingExchange.getObjectIdAsString());
				PersistenceUtil.currentEntityManager().remove(existingExchange);
			}
			else
			{
				// For trading points, polling and sharing partners are moved to the imported point
				// before the protocol is detached.
				reassignPollingExchangePoints(existingExchange,
						importedExchange);

				Party owningParty = existingProtocol.getOwningParty();

				if (owningParty != null)
				{
					// Local parties hold the protocol as a public protocol; other parties hold it
					// as a plain protocol. In both cases the order is detach, remove, attach. A
					// failed detach or attach is only logged and does not stop the import.
					if (owningParty instanceof LocalParty)
					{
						if (!((LocalParty) owningParty).removePublicBusinessProtocol(existingProtocol))
						{
							logger.warn("Failure removing existing protocol, it may've already been removed, BP: "
									+ existingProtocol);
						}

						PersistenceUtil.currentEntityManager().remove(existingProtocol);

						if (!((LocalParty) owningParty).addPublicBusinessProtocol(importedProtocol))
						{
							logger.warn("Failure adding importing protocol, BP: " + importedProtocol);
						}
					}
					else
					{
						if (!owningParty.removeBusinessProtocol(existingProtocol))
						{
							logger.warn("Failure removing existing protocol, it may've already been removed, BP: "
									+ existingProtocol);
						}

						PersistenceUtil.currentEntityManager().remove(existingProtocol);

						if (!owningParty.addBusinessProtocol(importedProtocol))
						{
							logger.warn("Failure adding importing protocol, BP: " + importedProtocol);
						}
					}
				}
				else
				{
					// With no owning party, the existing protocol is just removed.
					PersistenceUtil.currentEntityManager().remove(existingProtocol);
				}
			}
		}
		else
		{
			// Without a protocol, group references are cleared only for integration points.
			if (existingExchange.isIntegration())
			{
				GroupUtil.getInstance().removeReferences(existingExchange.getObjectIdAsString());
			}

			PersistenceUtil.currentEntityManager().remove(existingExchange);
		}

		// Must run after the removals above, because both restore steps read the permissions and
		// oid captured earlier in this call.
		restoreApplicationPermissions(importedExchange);

		restoreCommunityCollabRules(importedExchange);

		return importedExchange;
	}

	/**
	 * Returns true when the existing point's owner has exactly the given party name, or when the
	 * existing point is integration, isIntegration is set, and the consumer flags match. Returns
	 * false if either point is null. Example: an existing integration consumer owned by "B" and an
	 * import for "A" flagged integration and consumer give true by the second rule. The caller's
	 * flags are used, not the imported point's own flags.
	 */
	private boolean isExistingExchangeInSameContextAsImportingExchange(final ExchangePoint existingExchange,
			final ExchangePoint importedExchange,
			boolean isIntegration,
			boolean isConsumer,
			String importedExchangeOwningPartyName)
	{
		if (existingExchange == null || importedExchange == null)
		{
			return false;
		}

		// First check if there's an existing exchange point that's owned by the
		// importing party.
		Party existingExchangeOwningParty = existingExchange.getOwningParty();
		if (existingExchangeOwningParty != null)
		{
			// getPartyName() is called with equals, so it must be non-null when an owner exists. A
			// null partyName argument never matches.
			if (existingExchangeOwningParty.getPartyName().equals(importedExchangeOwningPartyName))
			{
				return true;
			}
		}

		// If the existing exchange point is of the same classification
		// (i.e. integration/consumer) as the importing exchange point we are
		// trying to replace it with, we can reuse it
		if (existingExchange.isIntegration() && isIntegration)
		{
			if (existingExchange.isConsumer() == isConsumer)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Dispatches on the old point's type and moves each poller or sharer that targets it onto
	 * newExchangePoint. newExchangePoint must be castable to the same type, or a
	 * ClassCastException is thrown. The HTTPS branch comes first because HttpsExchangePoint is
	 * passed where HttpExchangePoint is required, so it is a subtype. If the branches were
	 * reversed, HTTPS points would take the HTTP branch and skip the EBICS update.
	 */
	public void reassignPollingExchangePoints(final ExchangePoint exchangePoint,
			final ExchangePoint newExchangePoint)
	{
		if (exchangePoint instanceof OftpExchangePoint)
		{
			// Only the first matching polling point and the first matching shared point are moved,
			// since these lookups return a single result.
			OftpPollingExchangePoint pollingExchange = getOftpPollingExchangePoint((OftpExchangePoint) exchangePoint);
			if (pollingExchange != null)
			{
				pollingExchange.setRemoteOftpExchangePointToPoll((OftpExchangePoint) newExchangePoint);
			}

			OftpSharedExchangePoint sharingExchange = getOftpSharedExchangePoint((OftpExchangePoint) exchangePoint);
			if (sharingExchange != null)
			{
				sharingExchange.setSharedOftpExchangePointToPoll((OftpExchangePoint) newExchangePoint);
			}
		}
		else if (exchangePoint instanceof PesitExchangePoint)
		{
			for (PesitPollingExchangePoint pollingExchangePoint : getPesitPollingExchangePoints((PesitExchangePoint) exchangePoint))
			{
				pollingExchangePoint.setRemotePesitExchangePoint((PesitExchangePoint) newExchangePoint);
			}
		}
		else if (exchangePoint instanceof HttpsExchangePoint)
		{
			for (EbicsPollingExchangePoint pollingExchangePoint : getEbicsPollingExchangePoints((HttpsExchangePoint) exchangePoint))
			{
				pollingExchangePoint.setRemoteEbicsExchangePoint((HttpsExchangePoint) newExchangePoint);
			}
			for (AS4PollingExchangePoint pollingExchangePoint : getAs4PollingExchangePoints((HttpsExchangePoint) exchangePoint))
			{
				pollingExchangePoint.setRemoteAS4ExchangePoint((HttpsExchangePoint) newExchangePoint);
			}
		}
		else if (exchangePoint instanceof HttpExchangePoint) {
			for (AS4PollingExchangePoint pollingExchangePoint : getAs4PollingExchangePoints((HttpExchangePoint) exchangePoint))
			{
				pollingExchangePoint.setRemoteAS4ExchangePoint((HttpExchangePoint) newExchangePoint);
			}
		}
	}

	/**
	 * Applies only when both points are PeSIT points. It follows the polling link stored on the
	 * old point and repoints that poller at the imported point. reassignPollingExchangePoints, by
	 * contrast, queries for all pollers.
	 */
	private void reAssignPesitPollingExchangeDependency(ExchangePoint existingExchange,
			ExchangePoint importedExchange)
	{
		if (existingExchange instanceof PesitExchangePoint
				&& importedExchange instanceof PesitExchangePoint)
		{
			PesitPollingExchangePoint pollingExchangePoint = ((PesitExchangePoint) existingExchange).getPollingExchangePoint();
			if (pollingExchangePoint != null)
			{
				pollingExchangePoint.setRemotePesitExchangePoint((PesitExchangePoint) importedExchange);
			}
		}
	}

	/**
	 * The reverse link: when both are PeSIT polling points, the remote PeSIT point the old poller
	 * targeted now names the imported poller as its polling point.
	 */
	private void reAssignRemotePesitExchangeDependency(ExchangePoint existingExchange,
			ExchangePoint importedExchange)
	{
		if (existingExchange instanceof PesitPollingExchangePoint
				&& importedExchange instanceof PesitPollingExchangePoint)
		{
			final PesitExchangePoint remoteExchangePoint = ((PesitPollingExchangePoint) existingExchange).getRemotePesitExchangePoint();
			if (remoteExchangePoint != null)
			{
				remoteExchangePoint.setPollingExchangePoint((PesitPollingExchangePoint) importedExchange);
			}
		}
	}

	/**
	 * Only integration producers have document service outputs delivered through them. Each such
	 * output is redirected to the imported point.
	 */
	private void reAssignServiceOutputDeliveries(ExchangePoint existingExchange,
			ExchangePoint importedExchange)
	{
		if (existingExchange.isIntegration() && !existingExchange.isConsumer())
		{
			for (DocumentServiceOutput output : DocumentServiceApi.getInstance().getDocumentServicesOutputAssociatedWithExchangePoint(existingExchange))
			{
				output.setExchangePoint(importedExchange);
			}
		}
	}

	/**
	 * Gives ep a friendly name that no other point uses, first creating a default name if it is
	 * blank. On a clash it fetches the names that start with the name plus a space, then appends a
	 * counter. Example: with a blank suffix and an existing "Orders", the suffix becomes " ". A
	 * space-only suffix counts as blank, so the loop tries "Orders 1", then "Orders 2", and so on
	 * while those are taken. Any rename is reported as a warning in details.
	 */
	public void populateExchangePointName(ExchangePoint ep, ImportExportDetails details,
			String suffix)
	{
		if (logger.isDebugEnabled()) logger.debug("exchange [" + ep.getFriendlyName() + "]");

		if (StringUtils.isBlank(ep.getFriendlyName()))
		{
			createExchangePointName(ep);
		}

		String originalFriendlyName = ep.getFriendlyName();
		// isExchangePointFriendlyNameDefined throws on a null name, so createExchangePointName
		// above must have produced one.
		if (isExchangePointFriendlyNameDefined(ep))
		{
			String initialName = ep.getFriendlyName();
			// The LIKE pattern is the base name plus " %", so only names that continue the base
			// name with a space are candidates for the collision checks below.
			TypedQuery<String> query = getEntityManager().createQuery("SELECT DISTINCT(ep.friendlyName) FROM "
					+ ExchangePoint.class.getSimpleName()
					+ " ep WHERE ep.friendlyName LIKE :friendlyName",
					String.class);
			query.setParameter("friendlyName",
					initialName + " %");

			List<String> results = query.getResultList();

			if (StringUtils.isBlank(suffix))
			{
				suffix = " ";
			}

			int count = 0;
			boolean isUnique = false;
			String newName = initialName + suffix;

			// StringUtils.isNotBlank treats whitespace-only text as blank, so the default " "
			// suffix skips this direct check and always goes to the counter loop.
			if (StringUtils.isNotBlank(suffix))
			{
				isUnique = !CollectionUtil.containsIgnoreCase(results,
						newName);
			}

			if (!isUnique)
			{
				// The pre-increment makes 1 the first number tried. The loop stops at the first
				// candidate not in results, compared ignoring case.
				do
				{
					newName = initialName + suffix + ++count;
				}
				while (CollectionUtil.containsIgnoreCase(results,
						newName));
			}

			ep.setFriendlyName(newName);
		}

		// Compares against the name after createExchangePointName, so generating a default name
		// alone is not reported.
		if (!ep.getFriendlyName().equals(originalFriendlyName))
		{
			details.warn("Changed exchange point name from [" + originalFriendlyName
					+ "] to ["
					+ ep.getFriendlyName()
					+ "]");
		}
	}

	/**
	 * Uses an empty suffix and a fresh ImportExportDetails, so any rename warning is not seen by
	 * the caller.
	 */
	public void populateExchangePointName(ExchangePoint ep)
	{
		populateExchangePointName(ep,
				"");
	}

	/**
	 * Same as the details form, but the rename warning goes to a throwaway ImportExportDetails.
	 */
	public void populateExchangePointName(ExchangePoint ep, String suffix)
	{
		populateExchangePointName(ep,
				new ImportExportDetails(),
				suffix);
	}

	public void populateExchangePointName(ExchangePoint ep, ImportExportDetails details)
	{
		populateExchangePointName(ep,
				details,
				"");
	}

	/**
	 * Overwrites any existing name with initialName before making it unique.
	 */
	public void populateExchangePointName(String initialName, ExchangePoint ep)
	{
		ep.setFriendlyName(initialName);
		populateExchangePointName(ep,
				"");
	}

	public void populateExchangePointName(String initialName, ExchangePoint ep, String suffix)
	{
		ep.setFriendlyName(initialName);
		populateExchangePointName(ep,
				suffix);
	}

	/**
	 * Creates a default name for a given ExchangePoint, if the EP has no name.
	 *
	 * @param ep An ExchangePoint to assign a name
	 */
	public void createExchangePointName(ExchangePoint ep)
	{
		String oldName = ep.getFriendlyName();

		if (StringUtils.isBlank(oldName))
		{
			// Builds "<party name>-<label>" when there is an owner, otherwise just the label
			// ExchangePointHelper gives for the transport type. For example, owner "North" with
			// label "FTP" gives "North-FTP". Uniqueness is not checked here.
			StringBuilder generatedName = new StringBuilder();
			if (ep.getOwningParty() != null)
			{
				generatedName.append(ep.getOwningParty().getPartyName());
				generatedName.append("-");
			}

			generatedName.append(ExchangePointHelper.getUserFriendlyNameForTransportType(ep.getTransportType()));

			ep.setFriendlyName(generatedName.toString());
		}

		if (logger.isDebugEnabled()) logger.debug("exchange name was [" + oldName + "], now ["
				+ ep.getFriendlyName()
				+ "]");
	}

	/**
	 * Only integration points have their group permissions saved; for other points the field keeps
	 * whatever it held before.
	 */
	private void storeApplicationPermissions(ExchangePoint existingExchange)
	{
		if (!existingExchange.isIntegration())
			return;

		// Each map key is a group name and each value is the list of resource strings that
		// reference the old oid.
		applicationPermissionsToRestore = GroupUtil.getInstance().getResourcesWithOid(existingExchange.getObjectIdAsString());
	}

	/**
	 * For each saved group, looks the group up again by name and adds each resource string with
	 * originalExchangeOid replaced by the new oid. Groups that no longer exist are logged once per
	 * resource and skipped.
	 */
	private void restoreApplicationPermissions(ExchangePoint importedExchange)
	{
		if (!importedExchange.isIntegration())
			return;

		String newOid = importedExchange.getObjectIdAsString();

		for (Map.Entry<String, List<String>> mapEntry : applicationPermissionsToRestore.entrySet())
		{
			String groupName = mapEntry.getKey();
			Group group = GroupUtil.getInstance().getGroup(groupName);
			for (String applicationPermission : mapEntry.getValue())
			{
				if (group == null)
				{
					logger.warn("unable to add reference [" + applicationPermission + "] because the group ["
							+ groupName
							+ "] was not found.");
					continue;
				}

				// replaceOnce changes only the first occurrence; for example "res:OLD:OLD" becomes
				// "res:NEW:OLD".
				String newReference = StringUtils.replaceOnce(applicationPermission,
						originalExchangeOid,
						newOid);
				group.addResource(newReference);
			}
		}
	}

	/**
	 * Renames every collaboration rule node found under the old oid to the imported point's id
	 * string. The tree is taken for update; the finally block writes it back if any node changed
	 * and releases it otherwise. This pairs every acquire with an update or release, even when
	 * findNode throws.
	 */
	private void restoreCommunityCollabRules(ExchangePoint importedExchange)
	{
		boolean altered = false;
		CollaborationNode collabTree = null;
		try
		{
			collabTree = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
			DecisionNode[] nodes = collabTree.findNode(originalExchangeOid);

			for (DecisionNode node : nodes)
			{
				node.setName(importedExchange.getIdAsString());
				altered = true;
			}
		}
		finally
		{
			if (altered)
			{
				CollaborationManager.getInstance().updateCollaborationTree(collabTree);
			}
			else
			{
				CollaborationManager.getInstance().releaseCollaborationTree(collabTree);
			}
		}

		// Runs after the tree has been saved or released, outside the try. It rewrites
		// message-check actions from the old oid to the new id string.
		BusinessProtocolsUtil.replaceExchangePointsFromMessageCheckActions(originalExchangeOid,
				importedExchange.getIdAsString());
	}

	public DefaultExchangePointSettings getDefaultExchangePointSettings()
	{
		return DefaultExchangePointSettings.getInstance();
	}

	/**
	 * epClass is not bounded to ExchangePoint, so any entity with a party attribute can be queried
	 * this way.
	 */
	public <T> Collection<T> getExchangePointsOwnedByParty(Class<T> epClass, Party party)
			throws ExchangePointManagerException
	{
		try
		{
			LegacyQuery<T> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
					epClass);
			query.appendEQ("party",
					party);
			return query.execute();
		}
		catch (Exception e)
		{
			throw new ExchangePointManagerException("Unable to get exchange points for party: "
					+ party,
					e);
		}
	}

	/**
	 * A null service gives an empty list without running a query.
	 */
	public List<ExchangePoint> getExchangePointsAssociatedWithDocService(DocumentService docService)
	{
		if (docService == null)
		{
			return Collections.emptyList();
		}
		TypedQuery<ExchangePoint> query = getEntityManager().createNamedQuery("ExchangePointsAssociatedWithDocumentService",
				ExchangePoint.class);
		query.setParameter("documentService",
				docService);
		return query.getResultList();
	}

	/**
	 * @return The {@link EntityManager} used to query
	 */
	protected EntityManager getEntityManager()
	{
		// Every query in this class resolves the entity manager on each call, so results belong to
		// whatever persistence context is current at that moment.
		return PersistenceUtil.currentEntityManager();
	}

	/**
	 * Finds the B2Bi point bound to the given application extension using the query's findOnly.
	 */
	public B2BiExchangePoint getB2BiExchangePointUsingApplicationExtension(ApplicationExtension appExt)
	{
		LegacyQuery<B2BiExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
				B2BiExchangePoint.class);
		query.appendEQ("applicationExtension",
				appExt);
		return query.findOnly();
	}

	/**
	 * The OFTP lookups return the first result or null. The private overloads take an explicit
	 * EntityManager, and the public ones pass the current one.
	 */
	public OftpPollingExchangePoint getOftpPollingExchangePoint(final OftpExchangePoint remoteExchange)
	{
		return getOftpPollingExchangePoint(remoteExchange,
				getEntityManager());
	}

	private OftpPollingExchangePoint getOftpPollingExchangePoint(final OftpExchangePoint remoteExchange,
			final EntityManager em)
	{
		TypedQuery<OftpPollingExchangePoint> query = em.createNamedQuery("ExchangePoints.findOftpPollingExchangeFromRemoteExchange",
				OftpPollingExchangePoint.class);
		query.setParameter("remoteOftpExchangePointToPoll",
				remoteExchange);

		List<OftpPollingExchangePoint> results = query.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	public OftpSharedExchangePoint getOftpSharedExchangePoint(final OftpExchangePoint remoteExchange)
	{
		return getOftpSharedExchangePoint(remoteExchange,
				getEntityManager());
	}

	private OftpSharedExchangePoint getOftpSharedExchangePoint(final OftpExchangePoint remoteExchange, final EntityManager em)
	{
		TypedQuery<OftpSharedExchangePoint> query = em.createNamedQuery("ExchangePoints.findOftpSharedExchangeFromRemoteExchange",
				OftpSharedExchangePoint.class);
		query.setParameter("sharedOftpExchangePointToPoll",
				remoteExchange);

		List<OftpSharedExchangePoint> results = query.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * The EBICS, PeSIT and AS4 lookups return every poller that targets the remote point, which
	 * may be an empty list.
	 */
	public List<EbicsPollingExchangePoint> getEbicsPollingExchangePoints(final HttpsExchangePoint remoteExchange)
	{
		return getEbicsPollingExchangePoints(remoteExchange,
				getEntityManager());
	}

	private List<EbicsPollingExchangePoint> getEbicsPollingExchangePoints(final HttpsExchangePoint remoteExchange, final EntityManager em)
	{
		TypedQuery<EbicsPollingExchangePoint> query = em.createNamedQuery("ExchangePoints.findEbicsPollingExchangesFromRemoteExchange",
				EbicsPollingExchangePoint.class);
		query.setParameter("remoteEbicsExchangePoint",
				remoteExchange);
		return query.getResultList();
	}

	public List<PesitPollingExchangePoint> getPesitPollingExchangePoints(final PesitExchangePoint remoteExchange)
	{
		return getPesitPollingExchangePoints(remoteExchange,
				getEntityManager());
	}

	private List<PesitPollingExchangePoint> getPesitPollingExchangePoints(final PesitExchangePoint remoteExchange, final EntityManager em)
	{
		TypedQuery<PesitPollingExchangePoint> query = em.createNamedQuery("ExchangePoints.findPesitPollingExchangesFromRemoteExchange",
				PesitPollingExchangePoint.class);
		query.setParameter("remotePesitExchangePoint",
				remoteExchange);
		return query.getResultList();
	}

	public List<AS4PollingExchangePoint> getAs4PollingExchangePoints(final HttpExchangePoint remoteExchange)
	{
		return getAs4PollingExchangePoints(remoteExchange,
				getEntityManager());
	}

	private List<AS4PollingExchangePoint> getAs4PollingExchangePoints(final HttpExchangePoint remoteExchange, final EntityManager em)
	{
		TypedQuery<AS4PollingExchangePoint> query = em.createNamedQuery("ExchangePoints.findAs4PollingExchangesFromRemoteExchange",
			AS4PollingExchangePoint.class);
		query.setParameter("remoteAS4ExchangePoint",
			remoteExchange);
		return query.getResultList();
	}

	/**
	 * Without a party id, the default-point check is skipped.
	 */
	public boolean canExchangePointStatusBeChanged(ExchangePoint pt)
	{
		return canExchangePointStatusBeChanged(null,
				pt);
	}

	/**
	 * True when the point is already disabled, or when it has no application usages and is not the
	 * party's default. Example: an enabled, unused point that is the party default gives false;
	 * the same point disabled gives true. The usage check runs even when the point is disabled,
	 * because both locals are computed before they are combined.
	 */
	public boolean canExchangePointStatusBeChanged(String partyId, ExchangePoint pt)
	{
		final boolean isDisabled = !pt.isEnabled();

		final boolean isNotUsed = !hasApplicationUsages(pt);

		final boolean isNotDefault = (partyId == null || !isDefaultEp(partyId,
				pt));
		return isDisabled || (isNotUsed && isNotDefault);
	}

	/**
	 * Returns the referencing parties of the point's business protocol, or an empty list when it
	 * has none; the raw EMPTY_LIST needs the unchecked cast.
	 */
	public Collection<Party> getApplicationUsagesInParties(final ExchangePoint pt)
	{
		BusinessProtocol bp = BusinessProtocol.getInstance(pt);
		return (Collection<Party>) (bp == null ? Collections.EMPTY_LIST : bp.getReferencingParties());
	}

	/**
	 * Equivalent to hasApplicationUsages(pt, false).
	 */
	public boolean hasApplicationUsages(final ExchangePoint pt)
	{
		// Points matching isObsoleteB2BIntegration count as unused regardless of any references.
		if (isObsoleteB2BIntegration(pt))
		{
			return false;
		}

		if (pt.isIntegration())
		{
			// An integration point is in use if a web service connection or document service uses
			// it, or a party references its protocol.
			return hasIntegrationApplicationUsages(pt) || !getApplicationUsagesInParties(pt).isEmpty();
		}
		else
		{
			return hasTradingApplicationUsages(pt,
					false);
		}
	}

	/**
	 * checkIfLinkedEnabledExchangePoints matters only for trading points, where it counts only
	 * enabled linked AS4 pollers.
	 */
	public boolean hasApplicationUsages(final ExchangePoint pt, boolean checkIfLinkedEnabledExchangePoints)
	{
		if (isObsoleteB2BIntegration(pt))
		{
			return false;
		}

		if (pt.isIntegration())
		{
			return hasIntegrationApplicationUsages(pt) || !getApplicationUsagesInParties(pt).isEmpty();
		}
		else
		{
			return hasTradingApplicationUsages(pt,
					checkIfLinkedEnabledExchangePoints);
		}
	}

	/**
	 * True only for an integration point of the pluggable transport type whose definition name
	 * equals one of the two fixed names. The && short-circuit means the cast is reached only after
	 * the transport type check passes.
	 */
	public boolean isObsoleteB2BIntegration(final ExchangePoint pt)
	{
		return pt.isIntegration() &&
				PluggableExchangePoint.TRANSPORT_TYPE.equals(pt.getTransportType()) &&
				("Synchrony B2Bi Express - Delivery".equals(((PluggableExchangePoint) pt).getDefinitionName()) ||
						"Synchrony B2Bi Express - Pickup".equals(((PluggableExchangePoint) pt).getDefinitionName()));
	}

	/**
	 * Only AS4 HTTP and HTTPS points can have AS4 pollers; the count query must be positive, and
	 * it counts only enabled pollers when the flag is set.
	 */
	private boolean hasLinkedAS4PollingExchangePoints(final ExchangePoint exchangePoint, boolean checkIfLinkedEnabledExchangePoints)
	{
		return (exchangePoint instanceof AS4HttpExchangePoint || exchangePoint instanceof AS4HttpsExchangePoint) && buildAS4PollingExchangePointUsageQuery((HttpExchangePoint) exchangePoint, checkIfLinkedEnabledExchangePoints).executeCountQuery() > 0;
	}

	/**
	 * Looks for another enabled exchange point among the party's business protocols, skipping any
	 * whose friendly name equals the given point's. The given point's name must be non-null, and
	 * each protocol is expected to have an exchange point.
	 */
	public static boolean isEnabledExchangeAvailable(Party party, ExchangePoint exchangePoint)
	{
		for (BusinessProtocol bp : party.getBusinessProtocols())
		{
			final ExchangePoint ep = bp.getExchangePoint();
			final boolean sameFriendlyName = exchangePoint.getFriendlyName().equals(ep.getFriendlyName());
			if (sameFriendlyName)
			{
				continue;
			}
			if (ep.isEnabled())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the same poller query without the enabled filter; returns an empty list for any other
	 * point type.
	 */
	public Collection<AS4PollingExchangePoint> getAS4PollingExchangePoints(final ExchangePoint exchangePoint)
	{
		if ((exchangePoint instanceof AS4HttpsExchangePoint || exchangePoint instanceof AS4HttpExchangePoint))
		{
			return buildAS4PollingExchangePointUsageQuery((HttpExchangePoint) exchangePoint, false).execute();
		}
		return Collections.emptyList();
	}

	/**
	 * Always filters on remoteAS4ExchangePoint; checkIfEnabled adds enabled = true.
	 */
	private LegacyQuery<AS4PollingExchangePoint> buildAS4PollingExchangePointUsageQuery(final HttpExchangePoint exchangePoint, final boolean checkIfEnabled)
	{
		final EntityManager entityManager = PersistenceUtil.currentEntityManager();
		final LegacyQuery<AS4PollingExchangePoint> query = PersistenceUtil.createLegacyQuery(entityManager, AS4PollingExchangePoint.class);
		query.appendEQ("remoteAS4ExchangePoint", exchangePoint);

		if (checkIfEnabled)
		{
			query.appendAnd();
			query.appendEQ("enabled", Boolean.valueOf(true));
		}
		return query;
	}

	/**
	 * Linked AS4 pollers are checked first and count even without a license. The agreement,
	 * connection, document agreement and metadata profile checks run only when isB2BiLicensed is
	 * true, and the method returns at the first non-empty result.
	 */
	private boolean hasTradingApplicationUsages(final ExchangePoint pt, boolean checkIfLinkedEnabledExchangePoints)
	{
		// AS4 polling exchange points linked to this one count as usages
		if (hasLinkedAS4PollingExchangePoints(pt, checkIfLinkedEnabledExchangePoints))
		{
			return true;
		}

		// Without the license, no further usages are looked for and the point counts as unused
		// unless AS4 pollers were found above.
		if (!LicenseManager.getInstance().isB2BiLicensed())
		{
			return false;
		}

		if (!AgreementsApi.getAgreementStandardsUsingExchangePoint(pt).isEmpty())
		{
			return true;
		}

		if (!ApplicationConnectionManager.getWebServiceConnectionsUsingExchangePoint(pt).isEmpty())
		{
			return true;
		}

		if (!DocumentAgreementApi.getDAOutputsUsingExchangePoint(pt).isEmpty())
		{
			return true;
		}

		if (!DocumentAgreementApi.getDAOutputsOBAgreementUsingExchangePoint(pt).isEmpty())
		{
			return true;
		}

		if (!MetadataProfileApi.getMDPOutputsUsingExchangePoint(pt).isEmpty())
		{
			return true;
		}

		if (!MetadataProfileApi.getMDPOutputsOBAgreementUsingExchangePoint(pt).isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	 * Either a web service connection or an associated document service counts as a usage.
	 */
	private boolean hasIntegrationApplicationUsages(final ExchangePoint pt)
	{
		return !ApplicationConnectionManager.getWebServiceConnectionsUsingExchangePoint(pt).isEmpty() || !DocumentServiceApi.getInstance().getDocumentServicesAssociatedWithExchangePoint(pt).isEmpty();
	}

	/**
	 * partyId is wrapped in a PartyId, and a PartyManagerException counts as not default.
	 */
	public boolean isDefaultEp(final String partyId, final ExchangePoint exchangePoint)
	{
		try
		{
			PartyManager pm = PartyManagerFactory.getPartyManager();
			Party partyForDefaultEp = pm.getPartyById(new PartyId(partyId));
			return isDefaultEp(partyForDefaultEp,
					exchangePoint);
		}
		catch (PartyManagerException pme)
		{
			return false;
		}
	}

	/**
	 * Compares by reference (==), not equals. A local party uses its default public protocol and
	 * also matches that protocol's private-side point; other parties use their default protocol.
	 * With no party or no default protocol, defaultEp stays null, so only a null exchangePoint
	 * returns true.
	 */
	public boolean isDefaultEp(final Party partyForDefaultEp, final ExchangePoint exchangePoint)
	{
		ExchangePoint defaultEp = null;

		if (null != partyForDefaultEp)
		{
			BusinessProtocol bp;
			if (partyForDefaultEp.isLocal())
			{
				bp = ((LocalParty) partyForDefaultEp).getDefaultPublicBusinessProtocol();
			}
			else
			{
				bp = partyForDefaultEp.getDefaultBusinessProtocol();
			}

			if (null != bp)
			{
				defaultEp = bp.getExchangePoint();

				if (partyForDefaultEp.isLocal())
				{
					// A local default point with no private side gives null here, which then
					// matches only a null argument.
					final ExchangePoint privateEp = defaultEp.getPrivateExchangePoint();
					return (exchangePoint == defaultEp || exchangePoint == privateEp);
				}
			}
		}
		return exchangePoint == defaultEp;
	}
}
