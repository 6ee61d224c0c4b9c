package com.elronor.api.messaging;

/**
 * Encapsulates routing identifier information, associating this reference with a particular system-specific type.
 */
public class SimpleRoutingId implements RoutingId {

	/**
	 * Default constructor. Instantiates an instance of this object.
	 */
	public SimpleRoutingId() {
	}

	public SimpleRoutingId(String routingId) {
		// The type stays null with this constructor.
		this.routingId = routingId;
	}

	public SimpleRoutingId(String routingId, String type) {
		// Neither value is checked. With no equals or hashCode of its own, two instances with the
		// same id and type are still unequal under equals.
		this.routingId = routingId;
		this.type = type;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String getRoutingId() {
		return routingId;
	}

	/**
	 * Set the system-specific routingId referenced by this instance.
	 *
	 * @param routingId system-specific routingId referenced by this instance
	 */
	public void setRoutingId(String routingId) {
		this.routingId = routingId;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String getType() {
		return type;
	}

	/**
	 * Set the system-specific type that this instance refers to.
	 *
	 * @param type routing identifier type information that this instance refers to
	 */
	public void setType(String type) {
		this.type = type;
	}

    /**
	 * Routing identifier referenced by an instance of this object.
	 */
	protected String routingId;

	/**
	 * System-specific routing identifier type reference.
	 */
	protected String type;

}
