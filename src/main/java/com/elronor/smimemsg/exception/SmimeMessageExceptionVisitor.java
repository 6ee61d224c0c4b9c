package com.elronor.smimemsg.exception;

/**
 * Visitor Pattern interface to SmimeMessageExceptions.
 * 
 * 
 */
public interface SmimeMessageExceptionVisitor {
    /**
     * Called by the SmimeMessageVerificationCertificateValidationException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitVerificationCertificateValidationException(SmimeMessageVerificationCertificateValidationException e);
    /**
     * Called by the SmimeMessageEncryptionCertificateValidationException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitEncryptionCertificateValidationException(SmimeMessageEncryptionCertificateValidationException e);
    /**
     * Called by the SmimeMessageSigningCertificateValidationException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitSigningCertificateValidationException(SmimeMessageSigningCertificateValidationException e);
    /**
     * Called by the SmimeMessageDecompressionException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitDecompressionException(SmimeMessageDecompressionException e);
    /**
     * Called by the SmimeMessageDecryptionException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitDecryptionException(SmimeMessageDecryptionException e);
    /**
     * Called by the SmimeMessageGeneralException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitGeneralException(SmimeMessageGeneralException e);
    /**
     * Called by the SmimeMessageSecurityException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitSecurityException(SmimeMessageSecurityException e);
    /**
     * Called by the SmimeMessageSignatureVerificationException for a particular visitor.
     * <i>Note this is invoked by the exception. Do not call it directly.</i>
     */
    public void visitSignatureValidationException(SmimeMessageSignatureVerificationException e); 
    
}
