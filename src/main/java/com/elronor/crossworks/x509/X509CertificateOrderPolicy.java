package com.elronor.crossworks.x509;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class finds the issuer links; subclasses decide where each certificate goes through
 * addSelfIssued and addNext. isCompletePath reflects only the most recent order call on this
 * instance.
 */
public abstract class X509CertificateOrderPolicy 
{
   private boolean isCompletePath;
   
   
   /**
    * Order the given X509 certificate list.<br/>
    * <br/>
    * If the X509CertificatePath begins with the user certificate, the following 
    * is the standard order that the certificates will be inserted into the 
    * ordered List:
    * <li/>
    * <ul>[user certificate]</ul>
    * <ul>...</ul>
    * <ul>[intermediate certificate directly signing user certificate]</ul>
    * <ul>[other intermediate certificates...]</ul>
    * <ul>[CA certificate that is self issued]</ul>
    * <br/>
    * The order is based on the issuer links between the X509Certificate objects.  
    *
    *<b>Should behave as follows:</b>
    *<ul>If the certChain is empty; return an empty List</ul>
    * <ul>If the certChain is populated with a single certificate; return a List with that certificate</ul>
    * <ul>If the certChain is populated with an entire certificate chain that is out of order;
    *        return a List that has an order that follows the chain: The user certificate first,
    *        then the issuer of the user certificate, then the issuer of the second certificate...</ul>
    * <ul>If the certChain is populated with a partial certificate chain, (say all certificates minus
    *        the last certificate in the chain); return a List ordered as stated above with the not
    *        present first in the path.  Basically, if you were to validate a CertPath that was
    *        returned as ordered, the first error message would be complaining about the missing
    *        last certificate of the chain.</ul>
    * <ul>No other behavior has been accounted for.</ul>
    * 
    * @return List with the ordered certificates                 
    */
   public List<X509Certificate> order(List<X509Certificate> certs) 
      throws Error
   {
      try
      {
         X509Certificate x509cert = null;
         
         LinkedList<X509Certificate> orderedList = new LinkedList<X509Certificate>();
         // Works on a copy, so removals never touch the caller's list.
         List<X509Certificate> copy = new LinkedList<X509Certificate>(certs);

         Iterator<X509Certificate> iterator = copy.iterator();
         
         // Find the first self-signed certificate; the rest of the path
         // is appended to it.  Without one, the path is incomplete and
         // is handled by orderIncompletePath(). 
         while(iterator.hasNext())
         {          
            x509cert = iterator.next();
            if(x509cert.isSelfSigned())
            {
               addSelfIssued(orderedList, x509cert);
               iterator.remove();
               break;
            }
         }
   
         // This relies on addSelfIssued adding exactly one entry. With no self-signed certificate
         // the list stays empty, and the original list goes to the incomplete ordering.
         if(orderedList.size() != 1)
         {
             isCompletePath = false;
             return orderIncompletePath(certs);
         }
   
         // Found the self-signed certificate in the path
         isCompletePath = true;
         // The self-signed certificate has already been removed from the copy. Each match below
         // becomes the new x509cert, and the next search looks for a certificate it issued.
         iterator = copy.iterator();
         
         while(iterator.hasNext())
         {
            X509Certificate temp = iterator.next();
            
            // Finds the next certificate in the path and appends it 
            // to the List
            if(x509cert == temp || temp.isIssuedBy(x509cert))
            {
               addNext(orderedList, temp);
               x509cert = temp;
               iterator.remove();
               
               // Gotta reset and iterator here because if we've 
               // received a certificate path that has a bad link
               // in it, like say, the list:
               //    1. EE Certificate
               //    2. Intermediate CA certificate
               //    3. Self-Issued CA Certificate
               //    4. Second Intermediate CA Certificate
               // The result without resetting the iterator would be, the
               // Ordered List would look like:
               //
               //          |--------| <- #1 Added First 
               //          |   EE   |
               //          |--------|
               //          
               //          |    ^   |
               //          |   |||  |
               //          |    |   |
               //          |--------| <- #2 Added Second
               //          |  Int   |
               //          |--------| 
               //          |    ^ X | <- X = missing link, can't find cert 
               //          |   |||  |
               //          |    |   |           
               //          |--------| <- #3 Added Third
               //          |  Self  |
               //          |--------|
               //          
               //          |    ^   |
               //          |   |||  |
               //          |    |   |
               //          |--------| <- #4 The second intermediate
               //          |  Int   |
               //          |--------|
               // By resetting the iterator the search will start over again
               // at the beginning of the certificate once a link is found
               // so that the next ordered item isn't missed.
               iterator = copy.iterator();
            }
         }
         
         // Certificates with no issuer link to the growing chain stay in the copy and are left out
         // of the result.
         return orderedList;
      }
      catch(Exception e) 
      {
         // Any exception is rethrown as an Error with its cause kept, so callers catching
         // Exception will not catch it.
         throw (Error) new Error(
            "Unable to order path of " + certs.size() + " certificates").initCause(e);
      }
   }
   
   /**
    * Order an X509 certificate list that contains no self-signed
    * certificate.<br/>
    * <br/>
    * Starting from the first certificate of the list, its issuers are
    * placed before it and the certificates it issued are placed after it.
    * The resulting chain is then handed to the policy's addNext ordering.
    * 
    * @return List with the ordered certificates                  
    */
   public List<X509Certificate> orderIncompletePath(List<X509Certificate> certs) 
      throws Error
   {  
      try
      {
         X509Certificate curCert = null;
         
         LinkedList<X509Certificate> orderedList = new LinkedList<X509Certificate>();
   
         List<X509Certificate> copy = new LinkedList<X509Certificate>(certs);

         // An empty path has nothing to order
         if(copy.isEmpty())
         {
            return orderedList;
         }

         Iterator<X509Certificate> iterator = copy.iterator();
       
         // Provide two passes of the incomplete path. First pass inserts to
         // the beginning of the List and the 2nd pass insert at the end of 
         // the List
         X509Certificate beginCert = iterator.next();
         // The first certificate of the list is the anchor; both passes grow the chain outward
         // from it.
         orderedList.addFirst(beginCert);
         iterator.remove();
         
         // First Pass
         curCert = beginCert;
         while(iterator.hasNext())
         {
            X509Certificate temp = iterator.next();
            
            if(curCert.isIssuedBy(temp))
            {
               orderedList.addFirst(temp);
               
               iterator.remove();
               // The scan restarts after each match so an issuer earlier in the copy is still
               // found. Each match removes one certificate, so the loop always ends.
               iterator = copy.iterator();
               curCert = temp;
            }
         }
         
         // Second pass
         curCert = beginCert;
         iterator = copy.iterator();
         
         while(iterator.hasNext())
         {
            X509Certificate temp = iterator.next();
            
            if(temp.isIssuedBy(curCert))
            {
               orderedList.add(temp);
               
               iterator.remove();
               iterator = copy.iterator();
               curCert = temp;
            }
         }
         
         // Re-add the linked certificates through the policy so the
         // result follows the policy's order
         LinkedList<X509Certificate> orderedToPolicyList = 
            new LinkedList<X509Certificate>();

         // Example: for [Int, EE, Int2], where EE is issued by Int and Int by Int2, the first pass
         // gives [Int2, Int] and the second gives [Int2, Int, EE]. The policy then re-adds them in
         // that sequence.
         iterator = orderedList.iterator();
         while(iterator.hasNext())
         {
            addNext(orderedToPolicyList, iterator.next());
         }
   
         // Certificates not linked to the first certificate by issuer links are not returned.
         return orderedToPolicyList;
      }
      catch(Exception e) 
      {
         throw (Error) new Error(
            "Unable to order incomplete path of " + certs.size() + " certificates").initCause(e);
      }
   }
   
   /**
    * Both hooks receive the list being built; this class ignores their return value.
    */
   protected abstract LinkedList addSelfIssued(LinkedList<X509Certificate> orderedList, X509Certificate selfIssued);
   
   protected abstract LinkedList addNext(LinkedList<X509Certificate> orderedList, X509Certificate selfIssued);
   
   /**
    * Determine if the certificate path that is passed to this policy is
    * a complete path, i.e., contains the root CA certificate.  This
    * method should be called after an order of the certificate path
    * has been performed 
    * 
    * @return true if the certificate path is complete; false otherwise 
    */
   public boolean isCompletePath()
   {
      return isCompletePath;
   }
}
