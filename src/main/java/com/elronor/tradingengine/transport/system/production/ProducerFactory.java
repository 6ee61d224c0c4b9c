/*
 * Turns an outbound exchange point into a ready Producer and keeps a count of handed-out producers
 * for each exchange point. A caller asks the shared factory for a producer, either from a message
 * or from an exchange point directly. The factory checks that an asynchronous exchange point is
 * complete, then hands the exchange point a fresh visitor; the visit method for its concrete type
 * builds transport settings and the matching producer, or throws for inbound-only types. The
 * factory stamps the exchange point's object id on the producer and raises that id's count, and
 * returnProducer lowers it again, so each getProducer that returns a producer should be paired
 * with one returnProducer. Visit failures arrive as VisitException, which the factory wraps in
 * TransportException, while rejected types throw IllegalArgumentException that passes through
 * unwrapped.
 */
package com.elronor.tradingengine.transport.system.production;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.SecureApiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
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
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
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
import com.elronor.collaboration.transport.pluggable.PluggableTransportException;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.webtrader.WebTraderExchangePoint;
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.api.ApiClientSettings;
import com.elronor.tradingengine.transport.api.SecureApiClientSettings;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientSettings;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;
import com.elronor.tradingengine.transport.http.WebDAVClientSettings;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;
import com.elronor.tradingengine.transport.mllp.MllpClientSettings;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientSettings;
import com.elronor.tradingengine.transport.oftp.OftpClientSettings;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;
import com.elronor.tradingengine.transport.pluggable.PluggableSettingsImpl;
import com.elronor.tradingengine.transport.sftp.SftpClientSettings;
import com.elronor.tradingengine.transport.system.production.producers.AS4Producer;
import com.elronor.tradingengine.transport.system.production.producers.ApiProducer;
import com.elronor.tradingengine.transport.system.production.producers.B2BiProducer;
import com.elronor.tradingengine.transport.system.production.producers.EbicsProducer;
import com.elronor.tradingengine.transport.system.production.producers.FileSystemProducer;
import com.elronor.tradingengine.transport.system.production.producers.FtpProducer;
import com.elronor.tradingengine.transport.system.production.producers.HttpProducer;
import com.elronor.tradingengine.transport.system.production.producers.JmsProducer;
import com.elronor.tradingengine.transport.system.production.producers.MQSeriesProducer;
import com.elronor.tradingengine.transport.system.production.producers.MllpProducer;
import com.elronor.tradingengine.transport.system.production.producers.OftpProducer;
import com.elronor.tradingengine.transport.system.production.producers.PesitProducer;
import com.elronor.tradingengine.transport.system.production.producers.PluggableProducer;
import com.elronor.tradingengine.transport.system.production.producers.Producer;
import com.elronor.tradingengine.transport.system.production.producers.SftpProducer;
import com.elronor.tradingengine.transport.system.production.producers.SmtpProducer;
import com.elronor.tradingengine.transport.system.production.producers.WebDAVProducer;
import com.elronor.tradingengine.transport.system.production.producers.WebTraderProducer;
import com.elronor.tradingengine.transport.system.production.producers.X400Producer;
import com.elronor.tradingengine.transport.x400.X400ClientSettings;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibClientSettings;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibProducer;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class creates producers (and outbound connectors) for documents.
 */
public class ProducerFactory
{
    /**
     * Static, so the nested static Visitor writes to this same logger without needing a factory
     * instance.
     */
    private static Logger logger = Logger.getLogger(ProducerFactory.class);
    /**
     * Created eagerly when the class loads and swapped only by resetInstance; every counter lives
     * on whichever instance is current.
     */
    private static ProducerFactory instance = new ProducerFactory();
    // map of OID to an integer denoting number of active producers
    private HashMap<String, Integer> activeProducers = new HashMap<String, Integer>();


    /**
     * Returns the instance that is current at call time. A caller that cached an earlier instance
     * keeps reading and updating that instance's counts after a reset.
     */
    public static ProducerFactory getInstance()
    {
        // No lazy creation is needed here because the static initializer already built the
        // instance.
        return instance;
    }


    /**
     * Replaces the shared instance with a fresh one.
     */
    public static void resetInstance()
    {
        // The new instance starts with an empty counter map. Counts held by the previous instance
        // are not carried over.
        instance = new ProducerFactory();
    }



    /**
     * @param message the message for which to fetch a producer
     * @return a Producer that corresponds to the production ep of the message
     */
    public synchronized Producer getProducer(Message message) throws TransportException
    {
        // The debug guard skips building the concatenated string when debug logging is off, which
        // matters on a path taken once per outbound message.
        if(logger.isDebugEnabled())
        {
            // Logs the core id before delegating, so a later failure in the overload can be traced
            // back to the message that caused it.
            logger.debug("Getting producer for message with core id = " + message.getCoreId());
        }

        // Delegates to the exchange-point overload. A message with no production exchange point
        // therefore gets a null producer and no counter change. This call nests inside the same
        // monitor, which is fine because Java locks are re-entrant.
        return getProducer(message.getProductionExchangePoint());
    }


    /**
     * This method returns a producer for a specified exchangePoint
     *
     * @param productionExchangePoint the exchange point for which to get a producer
     * @return a fully initialized Producer, or null if the exchange point is null
     * @throws TransportException if there is an error getting it
     */
    public synchronized Producer getProducer(ExchangePoint productionExchangePoint) throws TransportException
    {
        // This try covers both the completeness VisitException thrown just below and any
        // VisitException raised by a visit method. Both end up wrapped by the catch at the end of
        // the method.
        try
        {
            // if the ep is null there will be no outbound connector
            if(productionExchangePoint == null)
            {
                // Returning here happens before any counting. A null result therefore has no count
                // that would need to be given back through returnProducer.
                return null;
            }


            // synchronous exchange points skip the completeness check
            if(!productionExchangePoint.isSynchronous() && !productionExchangePoint.isComplete())
            {
                // The friendly name appears twice in the text. For a name of Orders, the message
                // reads "Error creating producer for: Orders The exchange Orders seems to be
                // incomplete".
                String msg = "Error creating producer for: " + productionExchangePoint.getFriendlyName() +
                    " The exchange " + productionExchangePoint.getFriendlyName() + " seems to be incomplete";

                // Logged at error level before throwing, because the caller only sees the wrapped
                // TransportException.
                logger.error(msg);
                // Thrown inside the try on purpose, so the catch below converts it into a
                // TransportException just like a visit failure.
                throw new VisitException(msg);
            }


            // A fresh visitor per call keeps one call's producer field from leaking into another.
            // The method's synchronization also lets only one call at a time use a given factory.
            Visitor visitor = new Visitor();
            // The exchange point picks which visit method runs for its concrete type. Each visit
            // method in the Visitor either assigns its producer or throws, and a thrown
            // IllegalArgumentException escapes this method without being wrapped.
            productionExchangePoint.accept(visitor);
            // The producer is read only after accept has returned normally, so by this point no
            // visit method has thrown.
            Producer producer = visitor.getProducer();



            // set the prod ep id on the producer
            Long prodExchangePointId = productionExchangePoint.getObjectId();
            // A null object id is mapped to -1. An exchange point that has no id yet therefore
            // gets id -1, and all such exchange points share the counter key "-1".
            producer.setProductionExchangePointID(prodExchangePointId == null ? -1 : prodExchangePointId.longValue());

            // The count rises only after a producer was built and stamped. Any earlier failure
            // leaves the counter unchanged, so nothing needs to be returned for it.
            incrementActiveProducerCount(prodExchangePointId == null ? -1 : prodExchangePointId.longValue());


            // The caller now owns the producer and should hand it back through returnProducer when
            // done.
            return producer;
        }
        catch(VisitException e)
        {
            // wrap it in a TransportException
            throw new TransportException(e);
        }
    }


    /**
     * Decrements the active producer count for the producer's exchange point.
     */
    public synchronized void returnProducer(Producer producer)
    {
        // Uses the id stamped in getProducer, so the key matches the one that was incremented. For
        // example, id 42 was stored under "42" and is decremented under "42".
        decrementActiveProducerCount(producer.getProductionExchangePointID());
    }


    /**
     * Returns the map field itself rather than a copy, so the caller sees later updates. Keys are
     * decimal strings of exchange point ids, or "-1" for exchange points without an id. Unlike
     * getProducer and returnProducer, this method is not synchronized.
     */
    public HashMap<String, Integer> getActiveProducers()
    {
        // Values are counts of producers that were handed out and not yet returned for each key.
        return activeProducers;
    }



    /**
     * Called only from the synchronized getProducer, so the read-modify-write below runs under the
     * factory lock. A key with no entry counts as zero: the first call for id 42 stores 1, and the
     * next stores 2.
     */
    private void incrementActiveProducerCount(long exchangePointId)
    {
        // Default used when the exchange point has never been counted.
        int numActiveProducers = 0;
        // The map uses string keys, so the long id is converted here. For example, -1 becomes "-1"
        // and 42 becomes "42".
        String exchangePointKey = Long.toString(exchangePointId);


        // A null result means this exchange point has not been counted on this factory instance.
        Integer numActiveProducersWrapper = activeProducers.get(exchangePointKey);

        // Only an existing entry replaces the zero default; otherwise the count starts fresh at
        // zero.
        if (numActiveProducersWrapper != null)
        {
            numActiveProducers = numActiveProducersWrapper.intValue();
        }


        if(logger.isDebugEnabled())
        {
            // The logged value is the count after the increment, which is the same value stored
            // below.
            logger.debug("Incrementing outstanding producers for Exchangepoint OID " + 
                     exchangePointId + " to " + 
                     (numActiveProducers+1));
        }


        // The int sum is autoboxed back to Integer for the map.
        activeProducers.put(exchangePointKey,
                            numActiveProducers+1);
    }
    /**
     * Called only from the synchronized returnProducer. It expects a prior increment for the same
     * id, because the stored count is unboxed directly in both the log and the update. For
     * example, a count of 2 becomes 1, and a count of 1 becomes 0, which stays in the map as 0
     * rather than being removed.
     */
    private void decrementActiveProducerCount(long exchangePointId)
    {
        // Builds the key the same way as the increment does, so both methods address the same
        // entry.
        String exchangePointKey = Long.toString(exchangePointId);


        // The stored count is looked up once and then reused for both the log line and the new
        // value.
        Integer numActiveProducersWrapper = activeProducers.get(exchangePointKey);

        if(logger.isDebugEnabled())
        {
            // The logged value is the count after the decrement, matching what is written next.
            logger.debug("Decrementing outstanding producers for Exchangepoint OID " + 
                         exchangePointId + " to " + 
                         (numActiveProducersWrapper.intValue()-1));
        }


        // set the new val...
        activeProducers.put(exchangePointKey,
                            numActiveProducersWrapper.intValue()-1);
    }




    /**
     * A single-use collector. Each visit method for a production-capable type builds settings and
     * stores a producer, and each inbound-only type throws IllegalArgumentException. Because the
     * class is static, it holds no reference to the factory and touches no counters.
     */
    static class Visitor implements ExchangePointVisitor
    {
        /**
         * Stays null until a visit method assigns it.
         */
        private Producer producer;


        /**
         * There is no state to prepare, because the producer is assigned only by the visit
         * methods.
         */
        public Visitor()
        {
            // nothing to do here...
        }


        /**
         * Returns null if no visit method assigned a producer.
         */
        public Producer getProducer()
        {
            // The factory reads this once, right after accept returns.
            return producer;
        }



  /**
   * Builds API client settings and then an ApiProducer. The settings variable is declared outside
   * the try and the catch always throws, so it is definitely assigned by the time the producer is
   * constructed.
   */
  public void visitApiExchangePoint(ApiExchangePoint exchangePoint)
                           throws VisitException
  {
	// Uses the same debug guard as the other visits, so the exchange point is only turned into a
	// string when debug logging is on.
	if(logger.isDebugEnabled())
        	{
            	logger.debug("Creating ApiProducer for: " + exchangePoint);
        	}

        ApiClientSettings settings;

        try
        {
            // Any exception while building settings is caught below, whatever its type.
            settings = TransportSettingsBuilder.getSettings(exchangePoint);
        }
        catch (Exception e)
        {
            String msg = "Error creating ApiProducer for: " + exchangePoint;
            logger.error(msg, e);
            // The cause is kept, and its message is appended to the text. The result reads "Error
            // creating ApiProducer for: <exchange point>; <cause message>".
            throw new VisitException(msg + "; " + e.getMessage(), e);
        }

        // Construction sits outside the try, so an exception from the ApiProducer constructor is
        // not converted to VisitException.
        producer = new ApiProducer(settings);
  }

  /**
   * The secure variant builds SecureApiClientSettings but ends in the same ApiProducer class as
   * the plain API visit.
   */
  public void visitSecureApiExchangePoint(SecureApiExchangePoint exchangePoint)
                                      throws VisitException
  {
	if(logger.isDebugEnabled())
        	{
            	logger.debug("Creating ApiProducer for: " + exchangePoint);
        	}

        SecureApiClientSettings settings;

        try
        {
            // Only the settings type differs from the plain API visit; the error handling that
            // follows is identical.
            settings = TransportSettingsBuilder.getSettings(exchangePoint);
        }
        catch (Exception e)
        {
            String msg = "Error creating ApiProducer for: " + exchangePoint;
            logger.error(msg, e);
            throw new VisitException(msg + "; " + e.getMessage(), e);
        }

        // The same producer class serves both the plain and the secure API exchange points.
        producer = new ApiProducer(settings);
  }

  /**
   * Rejects the server type. IllegalArgumentException is unchecked and is not caught by
   * getProducer's VisitException handler, so callers receive it unwrapped.
   */
  public void visitApiServerExchangePoint(ApiServerExchangePoint exchangePoint)
                                      throws VisitException
  {
		logger.error("ApiServerExchangePoint Cannot be used for production!");
        	throw new IllegalArgumentException("ApiServerExchangePoint Cannot be used for production!");
  }

        /**
         * Builds HTTP client settings and an HttpProducer. visitAS4HttpExchangePoint also reaches
         * this method by delegation.
         */
        public void visitHttpExchangePoint(HttpExchangePoint exchangePoint)
                                   throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating HttpProducer for: " + exchangePoint);
            }

            HttpClientSettings settings;

            try
            {
                // The error text below omits "for", unlike most other visits. It reads "Error
                // creating HttpProducer: <exchange point>; <cause>".
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating HttpProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            // As in the API visit, the constructor call sits outside the try block.
            producer = new HttpProducer(settings);
        }


        /**
         * Builds HTTPS settings, then chooses the producer class from the business protocol of the
         * exchange point's source exchange point. visitAS4HttpsExchangePoint also reaches this
         * method.
         */
        public void visitHttpsExchangePoint(HttpsExchangePoint exchangePoint)
                                    throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating HttpsProducer for: " + exchangePoint);
            }

            HttpsClientSettings settings;

            try
            {
                // Settings are built before the protocol check, so both producer classes receive
                // the same HttpsClientSettings.
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating HttpsProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

			// get the business protocol of the source exchange point
			BusinessProtocol bp = BusinessProtocol.getInstance(exchangePoint.getSourceExchangePoint());


			// if the business protocol is EBICS, we need to use an EBICS producer...
			if (bp.getType().equals("EBICS"))
			{
				// Chosen only when the source's protocol type is exactly "EBICS", a case-sensitive
				// match. For example, a type of "ebics" falls through to HttpProducer.
				producer = new EbicsProducer(settings);
			}
			else
			{
            	// Any other protocol type, including those of AS4 HTTPS exchange points delegated
            	// here, gets a plain HttpProducer.
            	producer = new HttpProducer(settings);
			}
        }

        /**
         * Server-side HTTP exchange points are rejected with an unchecked exception that
         * getProducer does not wrap.
         */
        public void visitHttpServerExchangePoint(HttpServerExchangePoint exchangePoint)
                                   throws VisitException
        {
                logger.error("HttpServerExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("HttpServerExchangePoint Cannot be used for production!");
        }

        /**
         * Same rejection as for the plain HTTP server type.
         */
        public void visitHttpsServerExchangePoint(HttpsServerExchangePoint exchangePoint)
                                   throws VisitException
        {
                  logger.error("HttpsServerExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("HttpsServerExchangePoint Cannot be used for production!");
        }

        /**
         * Outbound delivery for an embedded FTP server exchange point goes through
         * FileSystemProducer with file-system settings, not through an FtpProducer.
         */
        public void visitFtpEmbeddedServerExchangePoint(FtpEmbeddedServerExchangePoint exchangePoint)
                            throws VisitException
        {

            if(logger.isDebugEnabled())
            {
                logger.debug("Creating FileSystemProducer for embedded FTP " + 
                             "exchange: " + 
                             exchangePoint);
            }

            try
            {
                // Here construction sits inside the try, so an exception from either building the
                // settings or creating the producer is wrapped as VisitException.
                FileSystemClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new FileSystemProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating FileSystemProducer " + 
                             "for embedded FTP exchange: " + 
                             exchangePoint;
                logger.error(msg, e);
                // The wrapped message keeps the cause text after a semicolon, for example
                // "...embedded FTP exchange: <exchange point>; <cause>".
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }


        /**
         * The bundled SFTP server type is rejected, whereas the embedded variant below is
         * accepted.
         */
        public void visitSftpBundledServerExchangePoint(SftpBundledServerExchangePoint exchangePoint)
                                   throws VisitException
        {
                logger.error("SftpBundledServerExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("SftpBundledServerExchangePoint Cannot be used for production!");
        }

        /**
         * Handles embedded SFTP the same way as embedded FTP: file-system settings feed a
         * FileSystemProducer.
         */
        public void visitSftpEmbeddedServerExchangePoint(SftpEmbeddedServerExchangePoint exchangePoint)
                            throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating FileSystemProducer for embedded SFTP " + 
                             "exchange: " + 
                             exchangePoint);
            }

            try
            {
                FileSystemClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                // Built inside the try, so constructor failures are wrapped too.
                producer = new FileSystemProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating FileSystemProducer " + 
                             "for embedded SFTP exchange: " + 
                             exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }

        /**
         * The bundled FTP server type is rejected, unlike the embedded FTP type above, which is
         * served by a FileSystemProducer.
         */
        public void visitFtpBundledServerExchangePoint(FtpBundledServerExchangePoint exchangePoint)
                                   throws VisitException
        {
                logger.error("FtpBundledServerExchangePoint Cannot be used for production!");

                throw new IllegalArgumentException("FtpBundledServerExchangePoint Cannot be used for production!");
        }


        /**
         * Builds FTP client settings and an FtpProducer. Both steps sit inside the try, so either
         * can fail into a VisitException.
         */
        public void visitFtpExchangePoint(FtpExchangePoint exchangePoint)
                              throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating FtpProducer for: " + exchangePoint);
            }

            try
            {
                FtpClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new FtpProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating FtpProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }


        /**
         * Builds SFTP client settings and an SftpProducer, with both steps wrapped.
         */
        public void visitSftpExchangePoint(SftpExchangePoint exchangePoint)
                              throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating SftpProducer for: " + exchangePoint);
            }

            try
            {
                SftpClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new SftpProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating SftpProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }


        /**
         * Builds file-system settings straight from the exchange point and creates a
         * FileSystemProducer, with both steps wrapped.
         */
        public void visitFileSystemExchangePoint(FileSystemExchangePoint exchangePoint)
                                     throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating FileSystemProducer for: " + exchangePoint);
            }

            try
            {
                FileSystemClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new FileSystemProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating FileSystemProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }


        /**
         * Builds JMS client settings and a JmsProducer. Only this synchronous JMS type is accepted
         * for production.
         */
        public void visitJmsExchangePoint(JmsExchangePoint exchangePoint)
                              throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating JmsProducer for: " + exchangePoint);
            }

            try
            {
                JmsClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new JmsProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating JmsProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }


        /**
         * Rejects AsynchronousJmsExchangePoint. This method declares no checked exception, since
         * it only ever throws an unchecked one.
         */
        public void visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint exchangePoint)
        {
            logger.error("AsynchronousJmsExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("AsynchronousJmsExchangePoint Cannot be used for production!");
        }


        /**
         * Builds Xib client settings and an XibProducer from the xibconnector package, with both
         * steps wrapped.
         */
        public void visitXibExchangePoint(XibExchangePoint exchangePoint)
                          throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating XibProducer for: " + exchangePoint);
            }

            try
            {
                XibClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new XibProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating XibProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }

        /**
         * Rejects the asynchronous Xib type without logging an error first, unlike the other
         * rejecting visits.
         */
        public void visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint ep)
            throws VisitException
        {
            throw new IllegalArgumentException("The AsynchronousXibExchangePoint cannot be used for production");
        }

        /**
         * POP exchange points are rejected with an unchecked exception that passes through
         * getProducer unwrapped.
         */
        public void visitPopExchangePoint(PopExchangePoint popExchangePoint)
        {
            logger.error("POP Cannot be used for production!");
            throw new IllegalArgumentException("POP Cannot be used for production!");
        }

        /**
         * Builds SMTP settings and refuses them unless they report themselves complete, then
         * creates an SmtpProducer.
         */
        public void visitSmtpExchangePoint(SmtpExchangePoint smtpExchangePoint)
                                    throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating EmailProducer for: " + smtpExchangePoint);
            }

            SmtpClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(smtpExchangePoint);
                // The TransportException thrown for incomplete settings is caught by the catch
                // below, because that catch covers every Exception. It is then wrapped, giving
                // "Error creating Smtp producer for: <exchange point>; SmtpClientSettings are not
                // complete. ...".
                if(!settings.areComplete())
                {
                    throw new TransportException("SmtpClientSettings are not complete.  Check Delivery Exchange or Global SMTP Settings.");
                }
            }
            catch (Exception e)
            {
                String msg = "Error creating Smtp producer for: " + smtpExchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            // This line is reached only with settings that passed the completeness check.
            producer = new SmtpProducer(settings);
        }

        /**
         * The SMTP server type is rejected. Outbound mail goes through visitSmtpExchangePoint
         * instead.
         */
        public void visitSmtpServerExchangePoint(SmtpServerExchangePoint exchangePoint)
        {
            logger.error("SmtpServerExchangePoint Cannot be used for production!");
            throw new IllegalArgumentException("SmtpServerExchangePoint Cannot be used for production!");
        }


        /**
         * Builds MQ Series client settings and an MQSeriesProducer. Construction sits outside the
         * try.
         */
        public void visitMQSeriesExchangePoint(MQSeriesExchangePoint exchangePoint)
                              throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating MQSeriesProducer for: " + exchangePoint);
            }

            MQSeriesClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating MQSeriesProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new MQSeriesProducer(settings);
        }


        /**
         * The SSL variant uses the same MQSeriesClientSettings type and MQSeriesProducer class as
         * the plain MQ Series visit.
         */
        public void visitMQSeriesSslExchangePoint(MQSeriesSslExchangePoint exchangePoint)
                              throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating MQSeriesProducer for: " + exchangePoint);
            }

            MQSeriesClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating MQSeriesProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new MQSeriesProducer(settings);
        }


        /**
         * Builds pluggable settings and a PluggableProducer.
         */
        public void visitPluggableExchangePoint(PluggableExchangePoint exchangePoint)
                                    throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating PluggableProducer for: " + exchangePoint);
            }

            PluggableSettingsImpl settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch(PluggableTransportException e)
            {
                String msg = "Error creating PluggableProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            // Constructed outside the try, after the settings were built successfully.
            producer = new PluggableProducer(settings);
        }


        /**
         * Settings come from a file-system exchange point derived from this exchange point, not
         * from the WebTrader exchange point itself, and they feed a WebTraderProducer.
         */
        public void visitWebTraderExchangePoint(WebTraderExchangePoint exchangePoint)
                                    throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating WebTraderProducer for: " + exchangePoint);
            }

            try
            {
                // Deriving the file-system exchange point happens inside the try, so a failure
                // there is wrapped like a settings failure.
                FileSystemClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint.createFileSystemExchangePoint());
                producer = new WebTraderProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating WebTraderProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }


        /**
         * The four OFTP client visits (TCP, TLS, X.25 and ISDN) share the same shape:
         * OftpClientSettings are built and fed into an OftpProducer. visitOftpSharedExchangePoint
         * also reaches them.
         */
        public void visitOftpTcpExchangePoint(OftpTcpExchangePoint exchangePoint)
                                  throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating OftpProducer for: " + exchangePoint);
            }

            OftpClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating OftpProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            // Construction sits outside the try, as in the HTTP visits.
            producer = new OftpProducer(settings);
        }

        /**
         * TLS variant; it differs from the TCP visit only in the static type of the exchange point
         * passed to the settings builder.
         */
        public void visitOftpTLSExchangePoint(OftpTLSExchangePoint exchangePoint)
                                  throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating OftpProducer for: " + exchangePoint);
            }

            OftpClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating OftpProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new OftpProducer(settings);
        }

        /**
         * X.25 variant; it follows the same settings-then-producer sequence as the TCP visit.
         */
        public void visitOftpX25ExchangePoint(OftpX25ExchangePoint exchangePoint)
                                  throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating OftpProducer for: " + exchangePoint);
            }

            OftpClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating OftpProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new OftpProducer(settings);
        }

        /**
         * ISDN variant; it is also the first type checked by the shared OFTP dispatch.
         */
        public void visitOftpIsdnExchangePoint(OftpIsdnExchangePoint exchangePoint)
                                  throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating OftpProducer for: " + exchangePoint);
            }

            OftpClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating OftpProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new OftpProducer(settings);
        }

        /**
         * Local EBICS exchange points are rejected; outbound EBICS goes through the polling type
         * or the HTTPS protocol check.
         */
        public void visitEBICSLocalExchangePoint(EbicsLocalExchangePoint exchangePoint)
                              throws VisitException
        {
                logger.error("EbicsLocalExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("EbicsLocalExchangePoint Cannot be used for production!");
        }

        /**
         * Always yields an EbicsProducer from HTTPS settings, without the business-protocol check
         * that visitHttpsExchangePoint performs.
         */
        public void visitEbicsPollingExchangePoint(EbicsPollingExchangePoint exchangePoint)
                                   throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating EbicsProducer for: " + exchangePoint);
            }

        	HttpsClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating EbicsProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            // Built outside the try, after the settings succeeded.
            producer = new EbicsProducer(settings);
        }

        /**
         * The OFTP polling type is rejected outright, unlike the shared OFTP type below, which
         * delegates.
         */
        public void visitOftpPollingExchangePoint(OftpPollingExchangePoint exchangePoint)
                              throws VisitException
        {
                logger.error("OftpPollingExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("OftpPollingExchangePoint Cannot be used for production!");
        }

        /**
         * Resolves the shared exchange point to the OFTP exchange point it polls, then calls the
         * matching OFTP visit. That visit's producer, logging and error text are what the caller
         * sees.
         */
        public void visitOftpSharedExchangePoint(OftpSharedExchangePoint exchangePoint)
                                      throws VisitException
        {
            OftpExchangePoint ep = exchangePoint.getSharedOftpExchangePointToPoll();


            // Transport types are tested in the order ISDN, X.25, TLS, TCP, and the first match
            // wins. The cast in each branch relies on the transport type constant matching the
            // concrete class.
            if(ep.getTransportType().equals(OftpIsdnExchangePoint.TRANSPORT_TYPE))
            {
                visitOftpIsdnExchangePoint((OftpIsdnExchangePoint)ep);
            }
            else if(ep.getTransportType().equals(OftpX25ExchangePoint.TRANSPORT_TYPE))
            {
                visitOftpX25ExchangePoint((OftpX25ExchangePoint)ep);
            }
            else if(ep.getTransportType().equals(OftpTLSExchangePoint.TRANSPORT_TYPE))
            {
                visitOftpTLSExchangePoint((OftpTLSExchangePoint)ep);
            }
            else if(ep.getTransportType().equals(OftpTcpExchangePoint.TRANSPORT_TYPE))
            {
                visitOftpTcpExchangePoint((OftpTcpExchangePoint)ep);
            }
        }

        /**
         * The OFTP TCP server type is rejected with an unchecked exception that getProducer does
         * not wrap.
         */
        public void visitOftpTcpServerExchangePoint(OftpTcpServerExchangePoint exchangePoint)
                                  throws VisitException
        {
            logger.error("OftpServerExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("OftpServerExchangePoint Cannot be used for production!");
        }

        /**
         * The OFTP TLS server type is rejected in the same way.
         */
        public void visitOftpTLSServerExchangePoint(OftpTLSServerExchangePoint exchangePoint)
                                  throws VisitException
        {
            logger.error("Oftp2TLSServerExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("Oftp2TLSServerExchangePoint Cannot be used for production!");
        }

        /**
         * The OFTP X.25 server type is rejected.
         */
        public void visitOftpX25ServerExchangePoint(OftpX25ServerExchangePoint exchangePoint)
                                  throws VisitException
        {
            logger.error("OftpX25ServerExchangePoint cannot be used for production!");
                throw new IllegalArgumentException("OftpX25ServerExchangePoint cannot be used for production!");
        }

        /**
         * The OFTP ISDN server type is rejected.
         */
        public void visitOftpIsdnServerExchangePoint(OftpIsdnServerExchangePoint exchangePoint)
                                  throws VisitException
        {
            logger.error("OftpIsdnServerExchangePoint cannot be used for production!");
                throw new IllegalArgumentException("OftpIsdnServerExchangePoint cannot be used for production!");
        }

        /**
         * Builds PeSIT client settings and a PesitProducer. The polling visit below also reuses
         * this method for some of its cases.
         */
        public void visitPesitExchangePoint(PesitExchangePoint exchangePoint)
                            throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating PesitProducer for: " + exchangePoint);
            }

            PesitClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating PesitProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new PesitProducer(settings);
        }

        /**
         * Takes one of three paths. An integration exchange point is treated as plain PeSIT.
         * Otherwise the remote PeSIT exchange point must exist: a TLS remote leads to TLS
         * settings, and any other remote leads to plain settings.
         */
        public void visitPesitPollingExchangePoint(PesitPollingExchangePoint exchangePoint)
                                   throws VisitException
        {
            // The integration check comes first, so the remote exchange point is not consulted at
            // all in that case.
            if (exchangePoint.isIntegration())
            {
                // Passes the polling exchange point itself to the plain PeSIT visit, which builds
                // settings from it.
                visitPesitExchangePoint(exchangePoint);
            }
            else
            {
                PesitExchangePoint remotePesit = exchangePoint.getRemotePesitExchangePoint();

                // A missing remote raises VisitException, which getProducer wraps into
                // TransportException. The message ends with "Remote PeSIT exchange point is null".
                if(remotePesit == null)
                {
                    String msg = "Error creating PesitProducer: " + exchangePoint + ". Remote PeSIT exchange point is null";
                    logger.error(msg);
                    throw new VisitException(msg);
                }
                else if (remotePesit instanceof PesitTLSExchangePoint)
                {
                	if(logger.isDebugEnabled())
                	{
                    	logger.debug("Creating PesitProducer for: " + exchangePoint);
                	}

                	PesitClientSettings settings;

                	try
                	{
                    	// The TLS settings are built from the polling exchange point itself, not
                    	// from the remote. Only the remote's type decides which builder method is
                    	// called.
                    	settings = TransportSettingsBuilder.getTLSSettings(exchangePoint);
                	}
                	catch (Exception e)
                	{
                    	String msg = "Error creating PesitProducer: " + exchangePoint;
                    	logger.error(msg, e);
                    	throw new VisitException(msg + "; " + e.getMessage(), e);
                	}

                	producer = new PesitProducer(settings);
                }
                else
                {
                	// A non-TLS remote falls back to plain settings built from the polling
                	// exchange point.
                	visitPesitExchangePoint(exchangePoint);
                }
            }
        }

        /**
         * Requires a remote AS4 exchange point but does not use it further here. The AS4Producer
         * is created without settings.
         */
        public void visitAS4PollingExchangePoint(AS4PollingExchangePoint exchangePoint)
                                      throws VisitException
        {
        	HttpExchangePoint remoteHttp = exchangePoint.getRemoteAS4ExchangePoint();
            if(remoteHttp == null)
            {
                String msg = "Error creating AS4Producer: " + exchangePoint + ". Remote AS4PollingHTTP exchange point is null";
                logger.error(msg);
                // Thrown before any producer is assigned, so the caller gets a TransportException
                // and no count is recorded.
                throw new VisitException(msg);
            }

            producer = new AS4Producer();
        }

        /**
         * Delegates to the HTTPS visit, so AS4 over HTTPS goes through the same EBICS
         * business-protocol check. With debug on, both this message and the HTTPS one are logged.
         */
        public void visitAS4HttpsExchangePoint(AS4HttpsExchangePoint exchangePoint)
                                   throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating AS4Producer (HttpProducer) for: " + exchangePoint);
            }

			// The producer assigned by the HTTPS visit becomes this visit's result.
			visitHttpsExchangePoint(exchangePoint);
        }

        /**
         * Delegates to the HTTP visit, so the result is an HttpProducer rather than an
         * AS4Producer, despite the log text.
         */
        public void visitAS4HttpExchangePoint(AS4HttpExchangePoint exchangePoint)
                                   throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating AS4Producer (HttpProducer) for: " + exchangePoint);
            }

			visitHttpExchangePoint(exchangePoint);
        }

        /**
         * Builds PeSIT settings through the general builder and creates a PesitProducer. The
         * TLS-specific builder is not called here.
         */
        public void visitPesitTLSExchangePoint(PesitTLSExchangePoint exchangePoint)
                           throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating PesitProducer for: " + exchangePoint);
            }

            PesitClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating PesitProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new PesitProducer(settings);
        }

        /**
         * Unlike visitPesitPollingExchangePoint, this visit checks neither integration nor a
         * remote exchange point; it builds settings directly.
         */
        public void visitPesitTLSPollingExchangePoint(PesitTLSPollingExchangePoint exchangePoint)
                           throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating PesitProducer for: " + exchangePoint);
            }

            PesitClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(exchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating PesitProducer: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            producer = new PesitProducer(settings);
        }

        /**
         * The PeSIT server type is rejected.
         */
        public void visitPesitServerExchangePoint(PesitServerExchangePoint exchangePoint)
                                  throws VisitException
        {
            logger.error("PesitServerExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("PesitServerExchangePoint Cannot be used for production!");
        }

        /**
         * The PeSIT TLS server type is rejected.
         */
        public void visitPesitTLSServerExchangePoint(PesitTLSServerExchangePoint exchangePoint)
                                  throws VisitException
        {
            logger.error("PesitTLSServerExchangePoint Cannot be used for production!");
            throw new IllegalArgumentException("PesitTLSServerExchangePoint Cannot be used for production!");
        }

        /**
         * Builds X.400 client settings and an X400Producer; construction sits outside the try.
         */
        public void visitX400ExchangePoint(X400ExchangePoint x400ExchangePoint)
            throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating X400Producer for: " + x400ExchangePoint);
            }

            X400ClientSettings settings;

            try
            {
                settings = TransportSettingsBuilder.getSettings(x400ExchangePoint);
            }
            catch (Exception e)
            {
                String msg = "Error creating X400Producer: " + x400ExchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }

            this.producer = new X400Producer(settings);
        }

        /**
         * The X.400 subsystem type is rejected, while the plain X.400 type above is accepted.
         */
        public void visitX400SubsystemExchangePoint(X400SubsystemExchangePoint exchangePoint)
                throws VisitException
            {
                logger.error("X400SubsystemExchangePoint Cannot be used for production!");
                throw new IllegalArgumentException("X400SubsystemExchangePoint Cannot be used for production!");
        }

        /**
         * Handles the WebDAV server type like embedded FTP and SFTP, writing through a
         * FileSystemProducer with file-system settings.
         */
        public void visitWebDAVServerExchangePoint(WebDAVServerExchangePoint exchangePoint)
                       throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating FileSystemProducer for embedded WEBDAV " + 
                             "exchange: " + 
                             exchangePoint);
            }

            try
            {
                FileSystemClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                // Built inside the try, so constructor failures are wrapped too.
                producer = new FileSystemProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating FileSystemProducer " + 
                             "for embedded WEBDAV exchange: " + exchangePoint;

                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }

        /**
         * The WebDAV client type gets its own settings and a WebDAVProducer rather than a
         * file-system producer.
         */
        public void visitWebDAVExchangePoint(WebDAVExchangePoint exchangePoint)
                         throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating WebDAVProducer for: " + exchangePoint);
            }

            try
            {
                WebDAVClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new WebDAVProducer(settings);
            }
            catch (Exception e)
            {
                String msg = "Error creating WebDAVProducer for: " + exchangePoint;
                logger.error(msg, e);
                throw new VisitException(msg + "; " + e.getMessage(), e);
            }
        }

        /**
         * The pluggable server type is rejected; the client type is accepted in
         * visitPluggableExchangePoint.
         */
        public void visitPluggableServerExchangePoint(PluggableServerExchangePoint exchangePoint)
                                     throws VisitException
        {
            logger.error("PluggableServerExchangePoint Cannot be used for production!");
            throw new IllegalArgumentException("PluggableServerExchangePoint Cannot be used for production!");
        }

        /**
         * The B2Bi server type is rejected with an unchecked exception.
         */
        public void visitB2BiServerExchangePoint(B2BiServerExchangePoint exchangePoint)
                                throws VisitException
        {
            logger.error("B2BiServerExchangePoint cannot be used for production!");
            throw new IllegalArgumentException("B2BiServerExchangePoint cannot be used for production!");
        }

        /**
         * Nothing here can fail apart from the constructor itself, and there is no try, so any
         * exception it throws passes through unchanged.
         */
        public void visitB2BiExchangePoint(B2BiExchangePoint exchangePoint)
                          throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating B2Bi Producer for: " + exchangePoint);
            }

            // B2Bi producers are created without client settings
            this.producer = new B2BiProducer();
        }

        /**
         * MLLP server exchange points cannot be used for production.
         *
         * @param exchangePoint the visited exchange point
         * @throws IllegalArgumentException always
         */
        public void visitMllpServerExchangePoint(MllpServerExchangePoint exchangePoint) throws VisitException
        {
            logger.error("MllpServerExchangePoint cannot be used for production!");

            // Unchecked, so getProducer passes it through unwrapped even though this method
            // declares VisitException.
            throw new IllegalArgumentException("MllpServerExchangePoint cannot be used for production!");
        }

        /**
         * MLLP TLS server exchange points cannot be used for production.
         *
         * @param exchangePoint the visited exchange point
         * @throws IllegalArgumentException always
         */
        public void visitMllpTlsServerExchangePoint(MllpTlsServerExchangePoint exchangePoint) throws VisitException
        {
            logger.error("MllpTlsServerExchangePoint cannot be used for production!");

            // Same unchecked rejection as the plain MLLP server type.
            throw new IllegalArgumentException("MllpTlsServerExchangePoint cannot be used for production!");
        }

        /**
        * Creates an MLLP producer for the visited exchange point.
        *
        * @param exchangePoint the visited exchange point
        * @throws VisitException if the producer cannot be created
        */
        public void visitMllpExchangePoint(MllpExchangePoint exchangePoint) throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating MLLP Producer for: " + exchangePoint);
            }

            // No try here, so whatever building the settings or the producer throws leaves this
            // method unchanged. Only a VisitException among those would be wrapped by getProducer.
            MllpClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
            producer = new MllpProducer(settings);
        }

        /**
         * Creates an MLLP producer for the visited TLS exchange point.
         *
         * @param exchangePoint the visited exchange point
         * @throws VisitException if the settings cannot be built
         */
        public void visitMllpTlsExchangePoint(MllpTlsExchangePoint exchangePoint) throws VisitException
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Creating MLLP Producer for: " + exchangePoint);
            }

            try
            {
                // Only CertificateManagementException is caught. The VisitException keeps it as
                // the cause, but unlike other visits its message does not append the cause text.
                MllpClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
                producer = new MllpProducer(settings);
            }
            catch (CertificateManagementException e)
            {
                logger.error("Error building MLLP producer for ep: " + exchangePoint);

                throw new VisitException("Error building MLLP Producer for ep: " + exchangePoint, e);
            }
        }
    }
}
