/*
 * Maps a transport exchange point to a matching tester object using the visitor pattern. getTester
 * creates a throwaway factory, which creates a fresh Visitor and passes it to the exchange point's
 * accept method. accept calls a visit method on the Visitor, and that method stores a newly built
 * tester in the Visitor's single field. The factory then reads that field back, so accept has to
 * run before the tester is read. A VisitException raised during the visit is wrapped in a
 * TransportException, while a visit that stores nothing ends in an IllegalStateException.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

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
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePointTester;

import org.apache.log4j.Logger;

/**
 * Factory to create tester for each <code>ExchangePoint</code> type.
 *    
 */
public class ExchangePointTesterFactory {

   /**
    * Static logger shared by every Visitor method. It is named after the outer factory class, so
    * the debug lines from all visit methods appear under that one logger name.
    */
   private static Logger logger = Logger.getLogger(ExchangePointTesterFactory.class.getName());
   
   /**
    * Creates and returns <code>AbstractExchangePointTester</code> instance
    * according to <code>ExchangePoint</code> type
    * 
    * @param exchangePoint the ExchnagePoint to create tester for
    * @return the created ExchnagePoint tester
    * @throws TransportException
    */
   public static AbstractExchangePointTester getTester(ExchangePoint exchangePoint) throws TransportException {
      // Each call gets a new factory, and with it a new Visitor, so nothing is kept between calls.
      // Two concurrent calls never share a tester field.
      return new ExchangePointTesterFactory().getExchangePointTester(exchangePoint);
   }
   
   /////////////////////////////////////////////////////////////////
   // Private constructor (Static utility objects are created "on demand"
   /////////////////////////////////////////////////////////////////
   private ExchangePointTesterFactory() { 
      // No code required 
   }
       
   /**
    * Creates tester for the given <code>ExchangePoint</code>  
    *  
    * @param exchangePoint the exchangePoint instance
    * @return the created <code>AbstractExchangePointTester<code> instance
    * @throws TransportException
    */
   private AbstractExchangePointTester getExchangePointTester(ExchangePoint exchangePoint) 
      throws TransportException {
      // The try covers both accept and the getter, but only VisitException is translated. The
      // IllegalStateException from getExchangePointTester and any other unchecked exception pass
      // out unwrapped.
      try {
         // A fresh Visitor starts with a null tester field. A point whose visit method stores
         // nothing therefore cannot pick up a tester left over from an earlier lookup.
         Visitor v = new Visitor(); 
         // Dispatch step: accept selects the visit method for the point's concrete type, and that
         // method fills the Visitor's field. A null exchangePoint makes this line throw
         // NullPointerException, which is not wrapped.
         exchangePoint.accept(v);
         // This read must follow accept. Read before it, the field is still null and the getter
         // throws.
         return v.getExchangePointTester();
      } catch (VisitException e) {
         // Callers see only the transport layer's checked exception, built from the caught
         // VisitException.
         throw new TransportException(e);
      }      
   }
   
   ////////////////////////////////////////////////////////////////////////////////////////////////
   static class Visitor implements ExchangePointVisitor {

      /**
       * Result slot written by whichever visit method runs; the last write wins. For a shared OFTP
       * point, the write comes from the sibling method it delegates to, not from
       * visitOftpSharedExchangePoint itself.
       */
      private AbstractExchangePointTester exchangePointTester; 

      /**
       * Package-private and without setup: the field stays null until a visit method assigns it.
       */
      Visitor() {
         super();
      }

      public AbstractExchangePointTester getExchangePointTester() {
         // Fails fast instead of returning null. Null here means no visit method stored a tester,
         // for example a shared OFTP point whose polled point matched none of the four
         // transport-type checks.
         if (exchangePointTester == null) {
            throw new IllegalStateException("The exchangePointTester is null");
         } else {
            return exchangePointTester;
         }
      }

      /**
       * Every visit method follows one pattern: log at debug level, build a tester around the
       * visited point, and overwrite the field. With this unguarded call, the message is
       * concatenated and toString runs even when debug output is off.
       */
      public void visitApiExchangePoint(ApiExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating ApiExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new ApiExchangePointTester(exchangePoint); 
      }

      /**
       * The secure API point has its own tester class rather than sharing the one built for the
       * plain API point above.
       */
      public void visitSecureApiExchangePoint(SecureApiExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating SecureApiExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new SecureApiExchangePointTester(exchangePoint); 
      }

      /**
       * Server-side API points get a tester separate from the two client-side API testers above.
       */
      public void visitApiServerExchangePoint(ApiServerExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating ApiServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new ApiServerExchangePointTester(exchangePoint);      
      }

      public void visitHttpExchangePoint(HttpExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating HttpExchangePointTester for " + exchangePoint.toString());
         // Plain HTTP and HTTPS points get separate testers here. The AS4 HTTP and HTTPS methods
         // further down reuse these same two tester classes.
         exchangePointTester =  new HttpExchangePointTester(exchangePoint);       
      }

      public void visitHttpsExchangePoint(HttpsExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating HttpsExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new HttpsExchangePointTester(exchangePoint);
      }
      
      public void visitHttpServerExchangePoint(HttpServerExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating HttpServerExchangePointTester for " + exchangePoint.toString());
         // HTTP and HTTPS server points each get a tester class distinct from the client-side HTTP
         // ones.
         exchangePointTester = new HttpServerExchangePointTester(exchangePoint);
      }
      
      public void visitHttpsServerExchangePoint(HttpsServerExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating HttpsServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new HttpsServerExchangePointTester(exchangePoint);
      }
      
      /**
       * FTP and SFTP server points are split into embedded and bundled variants, and each variant
       * has its own tester class.
       */
      public void visitFtpEmbeddedServerExchangePoint(FtpEmbeddedServerExchangePoint exchangePoint) 
         throws VisitException {
         logger.debug("Creating FtpEmbeddedServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new FtpEmbeddedServerExchangePointTester(exchangePoint);
      }    
      
      public void visitFtpBundledServerExchangePoint(FtpBundledServerExchangePoint exchangePoint) 
         throws VisitException {
         logger.debug("Creating FtpBundledServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new FtpBundledServerExchangePointTester(exchangePoint);
      }

      public void visitSftpEmbeddedServerExchangePoint(SftpEmbeddedServerExchangePoint exchangePoint)
         throws VisitException {
         logger.debug("Creating SftpEmbeddedServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new SftpEmbeddedServerExchangePointTester(exchangePoint);
      }    
      
      public void visitSftpBundledServerExchangePoint(SftpBundledServerExchangePoint exchangePoint) 
         throws VisitException {
         logger.debug("Creating SftpBundledServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new SftpBundledServerExchangePointTester(exchangePoint);
      }

      public void visitFtpExchangePoint(FtpExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating FtpExchangePointTester for " + exchangePoint.toString());
         // The client-side FTP tester is separate from both FTP server testers above.
         exchangePointTester = new FtpExchangePointTester(exchangePoint);
      }

      public void visitSftpExchangePoint(SftpExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating SftpExchangePointTester for " + exchangePoint.toString());
         // SFTP client points likewise get their own tester, separate from the embedded and
         // bundled SFTP server testers.
         exchangePointTester = new SftpExchangePointTester(exchangePoint);         
      }

      public void visitFileSystemExchangePoint(FileSystemExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating FileSystemExchangePointTester for " + exchangePoint.toString());
         // File-system points are tested by their own tester class, built the same way as the
         // network ones.
         exchangePointTester = new FileSystemExchangePointTester(exchangePoint);
      }

      public void visitJmsExchangePoint(JmsExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating JmsExchangePointTester for " + exchangePoint.toString());
         // Synchronous JMS points get this tester; the asynchronous kind is handled in the next
         // method with a different class.
         exchangePointTester = new JmsExchangePointTester(exchangePoint);
      }

      /**
       * Unlike most visit methods, this one declares no VisitException, so it cannot raise that
       * checked exception. It builds an AsynchronousJmsExchangePointTester, not the one made in
       * visitJmsExchangePoint.
       */
      public void visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint exchangePoint) {
            logger.debug("Creating JmsExchangePointTester for " + exchangePoint.toString());
            exchangePointTester = new AsynchronousJmsExchangePointTester(exchangePoint);
      }
      
      public void visitXibExchangePoint(XibExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating XibExchangePointTester for " + exchangePoint.toString());
         // XibExchangePointTester is imported from the xibconnector package rather than this one,
         // so this branch depends on that package's tester.
         exchangePointTester = new XibExchangePointTester(exchangePoint);
      }

      public void visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating AsynchronousXibExchangePointTester for " + exchangePoint.toString());
         // The asynchronous Xib point gets a tester distinct from the one in visitXibExchangePoint
         // above.
         exchangePointTester = new AsynchronousXibExchangePointTester(exchangePoint);
      }

      public void visitPopExchangePoint(PopExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating PopExchangePointTester for " + exchangePoint.toString());
         // Mail retrieval via POP has its own tester; the SMTP variants follow.
         exchangePointTester = new PopExchangePointTester(exchangePoint);
      }

      /**
       * No throws clause, like visitSmtpServerExchangePoint below. Java lets an implementing
       * method omit checked exceptions that the interface method declares.
       */
      public void visitSmtpExchangePoint(SmtpExchangePoint exchangePoint) {
         logger.debug("Creating SmtpExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new SmtpExchangePointTester(exchangePoint);
      }

      public void visitSmtpServerExchangePoint(SmtpServerExchangePoint exchangePoint) {
         logger.debug("Creating SmtpServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new SmtpServerExchangePointTester(exchangePoint);
      }

      public void visitMQSeriesExchangePoint(MQSeriesExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating MQSeriesExchangePointTester for " + exchangePoint.toString());
         // The plain and SSL MQSeries points map to two different tester classes.
         exchangePointTester = new MQSeriesExchangePointTester(exchangePoint);         
      }

      public void visitMQSeriesSslExchangePoint(MQSeriesSslExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating MQSeriesSslExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new MQSeriesSslExchangePointTester(exchangePoint);         
      }
      
      public void visitPluggableExchangePoint(PluggableExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating PluggableExchangePointTester for " + exchangePoint.toString());
         // Pluggable client points have a tester separate from the pluggable server tester built
         // near the end.
         exchangePointTester = new PluggableExchangePointTester(exchangePoint);         
      }
      
      public void visitWebTraderExchangePoint(WebTraderExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating WebTraderExchangePointTester for " + exchangePoint.toString());
         // Web trader points are handled like the others: logged, then wrapped in their own
         // tester.
         exchangePointTester = new WebTraderExchangePointTester(exchangePoint);         
      }

      public void visitOftpTcpExchangePoint(OftpTcpExchangePoint exchangePoint) throws VisitException {
         // From here on, most methods guard the debug call, so the message and toString are built
         // only when debug logging is enabled. The stored tester is the same either way.
         if (logger.isDebugEnabled()) {
            logger.debug("Creating OftpTcpExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new OftpTcpExchangePointTester(exchangePoint);
      }

      public void visitOftpTLSExchangePoint(OftpTLSExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating OftpTLSExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new OftpTLSExchangePointTester();    
      }

      public void visitOftpX25ExchangePoint(OftpX25ExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating OftpX25ExchangePointTester for " + exchangePoint.toString());
         }
         // Each OFTP transport kind (TCP, TLS, X25, ISDN, polling) gets its own client tester. The
         // four non-polling methods are also reached from visitOftpSharedExchangePoint.
         exchangePointTester = new OftpX25ExchangePointTester(exchangePoint);
      }

      public void visitOftpIsdnExchangePoint(OftpIsdnExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
             logger.debug("Creating OftpIsdnExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new OftpIsdnExchangePointTester(exchangePoint);
      }

      public void visitOftpPollingExchangePoint(OftpPollingExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
             logger.debug("Creating OftpPolliungExchangePointTester for " + exchangePoint.toString());
         }
         // The polling OFTP point is not among the types visitOftpSharedExchangePoint delegates
         // to, so it is reached only through its own accept.
         exchangePointTester = new OftpPollingExchangePointTester(exchangePoint);
      }

      public void visitEBICSLocalExchangePoint(EbicsLocalExchangePoint exchangePoint) throws VisitException {
         if(logger.isDebugEnabled()) {
            logger.debug("Creating EbicsLocalExchangePointTester for " + exchangePoint.toString());
         }
         // EBICS local and polling points map to separate tester classes.
         exchangePointTester = new EbicsLocalExchangePointTester(exchangePoint);
      }

      public void visitEbicsPollingExchangePoint(EbicsPollingExchangePoint exchangePoint) throws VisitException {
         if(logger.isDebugEnabled()) {
            logger.debug("Creating EbicsPollingExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new EbicsPollingExchangePointTester(exchangePoint);
      }
      
      /**
       * A shared OFTP point gets no tester of its own. It is resolved to the point it polls, and
       * the visit method for that point's transport type stores the tester. Example: if the polled
       * point reports OftpTcpExchangePoint.TRANSPORT_TYPE, visitOftpTcpExchangePoint runs and the
       * field ends up holding an OftpTcpExchangePointTester built for the inner point, not the
       * wrapper.
       */
      public void visitOftpSharedExchangePoint(OftpSharedExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
             logger.debug("Creating OftpSharedExchangePointTester for " + exchangePoint.toString());
         }
         
         // The polled point must be non-null, since getTransportType is called on it before any
         // branch is taken.
         OftpExchangePoint ep = exchangePoint.getSharedOftpExchangePointToPoll();
         
         // Dispatch here is by transport-type string, not instanceof. Each cast assumes the string
         // agrees with the runtime class; otherwise a ClassCastException is thrown. If no branch
         // matches, nothing is stored and the later getter call throws IllegalStateException.
         if (ep.getTransportType().equals(OftpIsdnExchangePoint.TRANSPORT_TYPE)) {
            // Calling the sibling visit method directly reuses its logging and tester
            // construction. With debug on, two lines appear: one for the wrapper and one for the
            // inner point.
            visitOftpIsdnExchangePoint((OftpIsdnExchangePoint) ep);
         } else if (ep.getTransportType().equals(OftpX25ExchangePoint.TRANSPORT_TYPE)) {
            visitOftpX25ExchangePoint((OftpX25ExchangePoint) ep);
         } else if (ep.getTransportType().equals(OftpTLSExchangePoint.TRANSPORT_TYPE)) {
            visitOftpTLSExchangePoint((OftpTLSExchangePoint) ep);
         } else if (ep.getTransportType().equals(OftpTcpExchangePoint.TRANSPORT_TYPE)) {
            visitOftpTcpExchangePoint((OftpTcpExchangePoint) ep);
         }
      }

      public void visitOftpTcpServerExchangePoint(OftpTcpServerExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating OftpTcpServerExchangePointTester for " + exchangePoint.toString());
         }
         // OFTP server points get testers separate from the client-side OFTP testers, one per
         // transport kind.
         exchangePointTester = new OftpTcpServerExchangePointTester(exchangePoint);
      }

      public void visitOftpTLSServerExchangePoint(OftpTLSServerExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating OftpTLSServerExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new OftpTLSServerExchangePointTester(exchangePoint);    
      }

      public void visitOftpX25ServerExchangePoint(OftpX25ServerExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating OftpX25ServerExchangePointTester for " + exchangePoint.toString());
         }
         // The X25 server point is handled like the other OFTP server kinds: the guarded log, then
         // its own tester.
         exchangePointTester = new OftpX25ServerExchangePointTester(exchangePoint);

      }

      public void visitOftpIsdnServerExchangePoint(OftpIsdnServerExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
             logger.debug("Creating OftpIsdnServerExchangePointTester for " + exchangePoint.toString());
         }
         // The ISDN server tester completes the four OFTP server kinds, which mirror the four
         // client kinds the shared point can delegate to.
         exchangePointTester = new OftpIsdnServerExchangePointTester(exchangePoint);
      }
      
      public void visitPesitExchangePoint(PesitExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating PesitExchangePointTester for " + exchangePoint.toString());
         // The Pesit methods mix guarded and unguarded debug calls. That affects only whether the
         // message is built when debug is off.
         exchangePointTester = new PesitExchangePointTester(exchangePoint);         
      }
      
      public void visitPesitPollingExchangePoint(PesitPollingExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating PesitPollingExchangePointTester for " + exchangePoint.toString());
         }
         // Polling Pesit points get a tester separate from the plain Pesit client tester above.
         exchangePointTester = new PesitPollingExchangePointTester(exchangePoint);         
      }
      
      public void visitAS4PollingExchangePoint(AS4PollingExchangePoint exchangePoint) throws VisitException {
          if (logger.isDebugEnabled()) {
             logger.debug("Creating AS4PollingExchangePointTester for " + exchangePoint.toString());
          }
          // Only the polling AS4 point has an AS4-specific tester; the two AS4 methods below reuse
          // the general HTTP testers.
          exchangePointTester = new AS4PollingExchangePointTester(exchangePoint);         
       }
      
      public void visitAS4HttpsExchangePoint(AS4HttpsExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating AS4HttpsExchangePointTester for " + exchangePoint.toString());
         }
         // The AS4 HTTPS point is tested with the general HTTPS tester, so that tester's
         // constructor accepts this point type as well.
         exchangePointTester = new HttpsExchangePointTester(exchangePoint);         
      }
      
      public void visitAS4HttpExchangePoint(AS4HttpExchangePoint exchangePoint) throws VisitException {
          if (logger.isDebugEnabled()) {
             logger.debug("Creating AS4HttpExchangePointTester for " + exchangePoint.toString());
          }
          // Likewise, the AS4 HTTP point is tested with the general HTTP tester used in
          // visitHttpExchangePoint.
          exchangePointTester = new HttpExchangePointTester(exchangePoint);         
       }
      
      public void visitPesitTLSExchangePoint(PesitTLSExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating PesitTLSExchangePointTester for " + exchangePoint.toString());
         // TLS Pesit client and polling points each have a tester class distinct from their
         // non-TLS counterparts.
         exchangePointTester = new PesitTLSExchangePointTester(exchangePoint);         
      }
      
      public void visitPesitTLSPollingExchangePoint(PesitTLSPollingExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating PesitTLSPollingExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new PesitTLSPollingExchangePointTester(exchangePoint);         
      }
      
      public void visitPesitServerExchangePoint(PesitServerExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating PesitServerExchangePointTester for " + exchangePoint.toString());
         // Pesit server points, plain and TLS, get testers separate from the client-side Pesit
         // ones.
         exchangePointTester = new PesitServerExchangePointTester(exchangePoint);         
      }

      public void visitPesitTLSServerExchangePoint(PesitTLSServerExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating PesitTLSServerExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new PesitTLSServerExchangePointTester(exchangePoint);
      }

      public void visitX400ExchangePoint(X400ExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating X400ExchangePointTester for " + exchangePoint.toString());
         // X400 points and X400 subsystem points map to two different tester classes.
         exchangePointTester = new X400ExchangePointTester(exchangePoint);         
      }

      public void visitX400SubsystemExchangePoint(X400SubsystemExchangePoint exchangePoint) throws VisitException {
         logger.debug("Creating X400SubsystemExchangePointTester for " + exchangePoint.toString());
         exchangePointTester = new X400SubsystemExchangePointTester(exchangePoint);
      }

      public void visitWebDAVExchangePoint(WebDAVExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating WebDAVExchangePointTester for " + exchangePoint.toString());
         }
         // WebDAV client and server points each get their own tester, separate from the plain HTTP
         // testers.
         exchangePointTester = new WebDAVExchangePointTester(exchangePoint);         
      }

      public void visitWebDAVServerExchangePoint(WebDAVServerExchangePoint exchangePoint) throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating WebDAVServerExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new WebDAVServerExchangePointTester(exchangePoint);         
      }
      
      public void visitPluggableServerExchangePoint(PluggableServerExchangePoint exchangePoint)
      throws com.elronor.collaboration.VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating PluggableServerExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new PluggableServerExchangePointTester(exchangePoint);
      }

      public void visitB2BiServerExchangePoint(B2BiServerExchangePoint exchangePoint) 
            throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating B2BiServerExchangePointTester for " + exchangePoint.toString());
         }
         // B2Bi server and client points map to separate tester classes.
         exchangePointTester = new B2BiServerExchangePointTester(exchangePoint);         
      }
      
      public void visitB2BiExchangePoint(B2BiExchangePoint exchangePoint) 
            throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating B2BiExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new B2BiExchangePointTester(exchangePoint);         
      }

      public void visitMllpServerExchangePoint(MllpServerExchangePoint exchangePoint) 
            throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating MllpServerExchangePointTester for " + exchangePoint.toString());
         }
         // MLLP points come in four kinds, plain or TLS and client or server, and each kind gets
         // its own tester class.
         exchangePointTester = new MllpServerExchangePointTester(exchangePoint);
      }

      public void visitMllpExchangePoint(MllpExchangePoint exchangePoint) 
            throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating MllpExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new MllpExchangePointTester(exchangePoint);         
      }

      public void visitMllpTlsServerExchangePoint(MllpTlsServerExchangePoint exchangePoint) 
            throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating MllpTlsServerExchangePointTester for " + exchangePoint.toString());
         }
         exchangePointTester = new MllpTlsServerExchangePointTester(exchangePoint);
      }

      public void visitMllpTlsExchangePoint(MllpTlsExchangePoint exchangePoint) 
            throws VisitException {
         if (logger.isDebugEnabled()) {
            logger.debug("Creating MllpExchangePointTester for " + exchangePoint.toString());
         }
         // Last visit method: the TLS MLLP point gets its own tester class, separate from the
         // plain MLLP one built in visitMllpExchangePoint.
         exchangePointTester = new MllpTlsExchangePointTester(exchangePoint);         
      }
   }
}
