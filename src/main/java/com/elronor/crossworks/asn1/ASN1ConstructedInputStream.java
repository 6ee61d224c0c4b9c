package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows reading of inputstream which adheres to the DER standard for length's. When reading
 * a contructed DER datatype, you must account for the information in the
 * constructed type in order to know when the end of file has been reached.
 * This is most important in determining when the type length information
 * and the ASN messsage is seperated.
 *
 * For Example:
 * <a...
 * ......
 * </a>
 *
 * We know when the message ("......") begins and ends by using the Type and
 * Length information in the <a> message. This class adds that functionality
 * to an ASN1 inputStream.
 *
 */
public class ASN1ConstructedInputStream extends InputStream {

	// The fields below pertain to the link in which all the constructed types
	// are linked together. The beginning of the linked list would be the
	// outer constructed type followed by explicit and implicit types.
	// |totalLength| represents what we think the current outermost type length
	// of of the linked list is.
	// |subLength| represents what we think the current inner type length is
	// and is currently being read.
	// |indefiniteSubLength| and |indefiniteTotalLength| represent whether the
	// corresponding length is indefinite.
	// |idTag| is the tag that was originally at the outer most constructed type.
	
	
   
    protected ASN1InputStream in;
    
    /**
     * Every component header read from the stream must carry this tag.
     */
    protected int idTag;
    
    /**
     * Decremented as header and content bytes are consumed; -1 means indefinite.
     */
    protected int totalLength;
    
    protected int subLength;

    protected boolean indefiniteSubLength;
    
    protected boolean indefiniteTotalLength;

    /**
     * Once set, every read returns -1, and the underlying stream has already been closed.
     */
    protected boolean eof = false;



    /**
     * This stream starts off reading from it's link in the constructed
     * chain. If it's |subLength| indicates 0 then, it will seek for it
     * allowing to automatically skip parts that were not read from the
     * stream.
     */
    public ASN1ConstructedInputStream (ASN1InputStream in,
                                       int tag,
                                       int totalLength) {
        this.in = in;
        idTag = tag;
        this.totalLength = totalLength;

        if (totalLength == -1) {
          indefiniteTotalLength = true;
        } else {
          indefiniteTotalLength = false;
        }

        // Forces the tags of the first component to be read on the first read.
        subLength = -1;
        indefiniteSubLength = false;
    }


    /**
     * When reading from the constructed level of this inputStream, it needs
     * to ensure that the end ot the constructed type has not been reached. It
     * needs to first make sure that it's outside call information matches the
     * information at it's constructed level when reading.
     * |eof| speaks for the information directly above this one.
     */
    public int read()
        throws IOException {

        if (eof) return -1;

        // A subLength of zero or less means no component is open yet or the current one is used
        // up, so the next header is read.
        if (subLength <= 0) {
            int done = readASN1Tags ();
            if (done == -1) {
                eof = true;
                in.close();
                return done;
            }
        }

        if (subLength != 0) {
            int value = in.read();
            totalLength--;
            subLength--;

            return value;
        }

        // A zero-length component carries no content, so the call recurses to read the next
        // header.
        return (read ());
    }



    public int read(byte[] b, int off, int len)
        throws IOException {
        if (eof) return -1;
        if (len == 0) return 0;

        int read_count = 0;
        do {
            if (subLength <= 0) {
            	int done = readASN1Tags ();
                if (done == -1) {
                    eof = true;
                    in.close ();
                    break;
                }
            }

            if (subLength > 0) {
                // Reads never go past the current component, so header bytes are never copied into
                // b.
                int value = in.read(b, off, Math.min(len, subLength));
                if (value < 0) {
                    eof = true;
                    in.close ();
                    break;
                }
                
                if (!indefiniteTotalLength) {
                    totalLength -= value;
                }
                subLength -= value;
                off += value;
                len -= value;
                read_count += value;
            }
        } while (len > 0);
    
        // A call with len above 0 that copies no bytes reports -1.
        return read_count > 0 ? read_count : -1;
    }


    /**
     * Reads the tags from it's constructed link and ensures that the tag type
     * doesn't differ from it's original constructed type. Otherwise it could
     * possibly be reading the type length of a different type then expected.
     */
    protected int readASN1Tags()
        throws IOException {

        // Read the initial tag information:
        // 0x6  0x81  0x9b
        // | Tag | Length |

        // Stop once a definite total length has been consumed.
        if (totalLength <= 0 && !indefiniteTotalLength) {
            return -1;
        }

        int tag = in.readTag ();
        // The end of the underlying stream ends this stream, and so do end-of-contents octets,
        // which readTag consumes and reports as -1.
        if (tag == -1) return -1;

        if (tag != idTag) {
            // The tag is pushed back before throwing so the caller can read it again.
            in.unread (tag);
            throw new IOException ("Unexpected ASN.1 tag read from constructed input stream: " + tag);
        }

        // Counts a single byte for the tag.
        totalLength--;

        int lengthOctet = in.nextOctet ();
        // The short form and 0x80 count one length octet. The long form subtracts the count in the
        // low seven bits plus one, so 0x82 subtracts 3.
        if (lengthOctet <= 0x80) {
            totalLength--;
        } else {
        // If our first bit is 1, then we have a multibyte length.
        // So instead of using the length as the length, we use all 7 of those
        // bits as representing the length of the next set of bytes as a integer
        // unsigned value.
		
        	int numLengthOctets = lengthOctet & 0x7F;
        	totalLength -= numLengthOctets + 1;
        }
        
        subLength = in.readLength ();

        // Components with indefinite length are refused.
        if (subLength == -1) {
            indefiniteSubLength = true;
            throw new IOException ("Read indefinite length components from constructed" +
                                   " stream is not supported.");
        }

        // 0 signals that a header was read and a component is open.
        return 0;
    }

}
