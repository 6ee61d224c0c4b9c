package com.elronor.collaboration.agreements;

import com.elronor.collaboration.transport.ExchangePoint;

/**
 * Can optionally deliver an acknowledgment message upon receipt of a business document. Corresponds with
 * reliableMessaging specification elements.
 *
 * @see ExchangePoint
 */
public abstract class AckDeliveryAgreementStandard extends AgreementStandard
    {
    /**
     * Non-public default constructor.
     */
    protected AckDeliveryAgreementStandard()
        {
        }

    /**
     * Creates the standard for the given agreement.
     *
     * @param agreement The agreement this standard belongs to
     */
    public AckDeliveryAgreementStandard(Agreement agreement)
        {
        // The owning agreement is handed to AgreementStandard. Whether acknowledgments are sent at
        // all is decided by the subclass's ack delivery exchange, with null meaning none is sent.
        super(agreement);
        }

    /**
     * If not null, specifies how to deliver acknowledgment messages to the local party. If this property is null, the
     * acknowledgment receipt will not be sent at all.
     *
     * @return A defined exchangePoint for this agreement or null if acks are not requested
     */
    public abstract ExchangePoint getAckDeliveryExchange();

    /**
     * If not null, specifies how to deliver acknowledgment messages to the local party. If this property is null, the
     * acknowledgment receipt will not be sent at all.
     *
     * @param exchangePoint The acknowledgment receipt delivery exchangePoint or null if no ack is requested
     */
    public abstract void setAckDeliveryExchange(ExchangePoint exchangePoint);

    /**
     * The id of the exchange point to override acks on this agreement.
     *
     * @return The exchange id of the exchange point to override acks on this agreement
     */
    public abstract String getAckDeliveryExchangeOverrideId();
    }
