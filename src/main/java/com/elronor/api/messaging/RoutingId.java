package com.elronor.api.messaging;

import java.io.Serializable;

/**
 * An identifier that describes an entity in the collaboration. System specific
 * entity types are represented by different routing types.
 * <p>
 * <b>Note:</b> Since the same entity can have multiple identifiers and same
 * identifier can be used by different entities this cannot be used as a strong
 * identification in any way.
 * </p>
 */
public interface RoutingId extends Serializable {

	/**
	 * Return routing id for this entity.
	 */
	public String getRoutingId();

	/**
	 * Return routing type of this id.
	 *
	 * @return routing type
	 */
	public String getType();
}
