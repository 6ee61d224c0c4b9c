package com.dalrolia.collaboration.certexchange;

/**
 * Enumeration of Certificate Exchange Protocol Certificate Status.
 * These values completely describe the status of a certificate.
 */
public enum CertExchangeCertificateStatus {
	/**
	 * A certificate has been rejected by a user
	 */
	REJECTED {
		// Each constant overrides both methods, so exactly one of isAccepted and isRejected is
		// true for any status.
		@Override
		public boolean isAccepted() {
			return false;
		}

		@Override
		public boolean isRejected() {
			return true;
		}
	},
	/**
	 * A certificate has been accepted by a user.
	 */
	ACCEPTED {
		@Override
		public boolean isAccepted() {
			return true;
		}

		@Override
		public boolean isRejected() {
			return false;
		}	
	};
	
	/**
	 * @return true if this is ACCEPTED, false otherwise
	 */
	public abstract boolean isAccepted();
	
	/**
	 * @return true if this is REJECTED, false otherwise
	 */
	public abstract boolean isRejected();
}
