package com.elronor.tradingengine.transport.ftp;

import org.apache.log4j.Logger;

/**
 * This class is used for storing/formatting an FTP reply. This is a
 * special object that is different than a regular ftp reply because
 * it can denote more than just a basic completed ftp reply. It can
 * denote a multiple line reply or a "partially completed" reply.
 * 
 * In addition this object is used to denote an FTP_IS_EMPTY reply and
 * a finishedReading reply.
 */
public class FtpReply
{
     /**
      * Logger
      */
     private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.FtpReply");

     /**
      * FTP reply text.
      */
     private StringBuffer replyText = new StringBuffer();

     /**
      * Three-digit reply code.
      */
     private String replyCode = null;

     /**
      * Reply description.
      */
     private String replyDescription;

     /**
      * Indicator as to whether the reply is complete.
      */
     private boolean isComplete = false;

     /** 1st digit of a 3-digit reply code for preliminary positive replies */
     private static final char FIRST_DIGIT_PRELIMINARY_REPLY = '1';

     /** 1st digit of a 3-digit reply code for success (positive) replies */
     private static final char FIRST_DIGIT_SUCCESS_REPLY = '2';

     /** 1st digit of a 3-digit reply code for intermediate positive replies */
     private static final char FIRST_DIGIT_INTERMEDIATE_REPLY = '3';

     /** 1st digit of a 3-digit reply code for transient errors */     
     private static final char FIRST_DIGIT_TRANSIENT_ERROR_REPLY = '4';

     /** 1st digit of a 3-digit reply code for definite errors */
     private static final char FIRST_DIGIT_ERROR_REPLY = '5';

     /** Reply code for FILE_NOT_FOUND when doing RETR or STOR */
     public static final String FILE_NOT_FOUND_RC = "550";

     /** Reply code for FILE_NOT_FOUND_IBM when doing RETR or STOR */
     public static final String FILE_NOT_FOUND_IBM_RC = "450";

     /** Reply code for ACCT_NEEDED when doing RETR or STOR */
     public static final String ACCT_NEEDED_RC = "332";

     /** Reply code for ACCT_NEEDED_FOR_STORE when doing STOR */
     public static final String ACCT_NEEDED_FOR_STORE_RC = "532";

     /** Reply code for READY_FOR_SEND_OR_RETR when doing RETR or STOR */
     public static final String READY_FOR_SEND_OR_RETR_RC = "350";
     
     /** Reply code for Control connection is closed */
     public static final String CONTROL_CONNECTION_CLOSED = "221";
     /**
      * Adds a line of text to this reply. If the line parses and
      * is correctly formatted then this object is updated. Amount
      * of newline characters, if any, should be taken into
      * account when building up the line.
      */
     public void addLine( String replyLine )
          throws FtpReplyException
     {
     	if(logger.isDebugEnabled())
     		logger.debug("Adding replyLine to reply: " + replyLine);
     	
         // Rejected before anything is appended, so a null never reaches replyText or the parsing
         // below.
         if( null == replyLine )
         {
      		throw new FtpReplyException("Error parsing FTP Reply. Reply is null." );
         }

         // Once the closing line has been seen, further lines belong to another reply; rejecting
         // them keeps two replies from merging into one object.
         if( isComplete )
              throw new FtpReplyException( "Attempt to call addLine when " +
                                       "FTP reply is already complete." );

         // The raw line is appended before parsing, so it stays in replyText even if parsing the
         // code throws.
         replyText.append( replyLine );
         // handle first line special
         if( isFirstReplyLine() )
         {
              // Only the first line sets the code and description. It needs at least four
              // characters: "150 Opening" gives code "150" and description "Opening".
              extractReplyCode( replyLine );
              extractReplyDescription( replyLine );
              // A hyphen as the fourth character, as in "220-Welcome", starts a multi-line reply
              // that ends only at a line beginning "220 ".
              if( isSingleLineReply( replyLine ) )
                   isComplete = true;
              return;
         }
         // Middle lines of a multi-line reply are kept in the text but not parsed; the description
         // always comes from the first line.
         if( isLastReplyLine(replyLine) )
              isComplete = true;
    }

     private void extractReplyCode( String replyLine )
            throws FtpReplyException
     {
          if( replyLine.length() < 4 )
               throw new FtpReplyException ("FTP reply line was shorter than 4 characters: " + replyLine );

          replyCode = replyLine.substring ( 0, 3 );
          if (logger.isDebugEnabled()) {
          	logger.debug("ReplyCode: " + replyCode);
          	
          }
          try
          {
               int replyCodeInt = Integer.parseInt( replyCode );
               // Accepts parsed values from 99 to 999; a sign or letters among the first three
               // characters fail parseInt and are reported below.
               if( replyCodeInt < 99 || replyCodeInt > 999 )
                    throw new FtpReplyException( "FTP reply code not three digits: " + replyCode + "; replyLine=" + replyLine);
              
          }
          catch( NumberFormatException nfe )
          {
               throw new FtpReplyException ("FTP reply code not numeric: " + replyCode + "; replyLine=" + replyLine, nfe );
          }
     }

     private void extractReplyDescription( String replyLine )
            throws FtpReplyException
     {
          if( replyLine.length() < 4 )
               throw new FtpReplyException( "FTP reply line was shorter than 4 characters: " + replyLine );

          // Everything after the code and its separator, trimmed; "226 Transfer complete\r\n"
          // gives "Transfer complete".
          replyDescription = replyLine.substring( 4 ).trim();

     }

     private boolean isFirstReplyLine()
     {
          // Only the first line sets replyCode, so a null code means no first line has parsed yet.
          return  null == replyCode;
     }
     
     /*
      * The last line of a multi-line reply repeats the reply code followed by a space.
      */
     private boolean isLastReplyLine( String replyLine )
     {
           // The length check keeps charAt(3) in range. A line repeating the code with '-' after
           // it, or any other text, does not end the reply.
           return replyLine.length()>3 && replyCode.equals( replyLine.substring( 0, 3 ) )
                      && ' ' == replyLine.charAt(3);
     }
     
     private boolean isSingleLineReply( String replyLine )
     {
          // Called only after extractReplyCode has confirmed at least four characters, so
          // charAt(3) is in range.
          return '-' != replyLine.charAt(3);
     }

     /** Determines whether or not the FTP reply is completed. */
     public boolean finishedReading ()
     {
         return isComplete;
     }

     /** Determines if the FTP reply is empty. */
     public boolean isEmpty ()
     {
         return replyText.length() == 0;
     }

     /** Retrieves the 3-digit code from the reply. */
     public String getReplyCode()
     {
          return replyCode;
     }

     /** Retrieves the text description after the 3-digit reply code. */
     public String getReplyDescription()
     {
          return replyDescription;
     }

     /** Determines if the reply code is that of a FILE_NOT_FOUND. */
     public boolean fileNotFound() throws FtpReplyException
     {
          // Every reply-code query throws until the reply is complete, so no caller acts on a
          // multi-line reply that is still being read.
          if( !isComplete )
               throw new FtpReplyException( "Attempt to call fileNotFound " +
                                                 "before reply is complete." );

          // Both 550 and 450 count as file not found, so a server that reports a missing file with
          // the transient 4xx code is handled the same way.
          return ( replyCode.equals( FILE_NOT_FOUND_RC ) ||
                 replyCode.equals( FILE_NOT_FOUND_IBM_RC ));
     }

     /** Determines if the reply code indicates that an account needs created
       * for RETR and STOR only. */
     public boolean acctNeeded() throws FtpReplyException
     {
          if( !isComplete )
               throw new FtpReplyException( "Attempt to call acctNeeded " +
                                                 "before reply is complete." );

          return replyCode.equals( ACCT_NEEDED_RC );
     }

     /** Determines if the reply code is that of a preliminary positive reply. */
     public boolean isPreliminaryReply() throws FtpReplyException
     {
          if( !isComplete )
               throw new FtpReplyException( "Attempt to call isPreliminaryReply " +
                                                 "before reply is complete." );

          return replyCode.charAt( 0 ) == FIRST_DIGIT_PRELIMINARY_REPLY;
     }

     /** Determines if the reply code is that of a success (positive) reply. */
     public boolean isSuccessReply() throws FtpReplyException
     {
          if( !isComplete )
               throw new FtpReplyException( "Attempt to call isSuccessReply " +
                                                 "before reply is complete." );
          return replyCode.charAt( 0 ) == FIRST_DIGIT_SUCCESS_REPLY;
     }
     
     /** Determines if the reply code is that of a intermediate positive reply. */
     public boolean isIntermediateReply() throws FtpReplyException
     {
          if( !isComplete )
               throw new FtpReplyException( "Attempt to call isIntermediateReply " +
                                                 "before reply is complete." );
          return replyCode.charAt( 0 ) == FIRST_DIGIT_INTERMEDIATE_REPLY;
     }
     
     /** Determines if the reply code is that of an error reply. */
     public boolean isErrorReply() throws FtpReplyException
     {
          if( !isComplete )
               throw new FtpReplyException( "Attempt to call isErrorReply " +
                                                 "before reply is complete." );

          // Transient 4xx and permanent 5xx replies both count as errors; a caller that must tell
          // them apart has to check the code itself.
          return replyCode.charAt( 0 ) == FIRST_DIGIT_ERROR_REPLY
               || replyCode.charAt( 0 ) == FIRST_DIGIT_TRANSIENT_ERROR_REPLY;
     }

     public String toString ()
     {
          return replyText.toString();
     }
     
     /**
      * Returns a String version of the FTPReply with the appropriate tags indicating
      * the end of a line.
      * Also, the entire message is contained on a single line.
      * This can be useful when logging.
      *
      * @return  a String version of the FTPReply with the appropriate tags indicating
      * the end of a line. Also, the entire message is contained on a single line.
      */
     public String toStringLoggable()
     {
         // Only CRLF pairs become "<CRLF>"; a bare LF is left as a real line break.
         return toString().replaceAll("\r\n", "<CRLF>");
     }

}
