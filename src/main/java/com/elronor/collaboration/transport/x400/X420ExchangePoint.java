package com.elronor.collaboration.transport.x400;

import com.elronor.collaboration.transport.ExchangePointType;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * An X.420 (interpersonal messaging) exchange point for a partner. It adds nothing to the
 * X.400 settings it inherits.
 */
@Entity
@Table(name = "X420ExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class X420ExchangePoint extends X400ExchangePoint {

   /**
    * Taken from the enum constant's name, so the string always matches ExchangePointType.X420.
    */
   public static final String TRANSPORT_TYPE = ExchangePointType.X420.name();

   public X420ExchangePoint() {
      super();
   }

   /**
    * Returns the type of this exchange point.
    *
    * @return the type of this exchange point
    */
   public String getTransportType() {
      return TRANSPORT_TYPE;
   }

   /**
    * Returns copy of this exchange point instance.
    *
    * @return the copy
    */
   public Object copy() {
      Object theCopy = new X420ExchangePoint();
      copyInto(theCopy);
      return theCopy;
   }
}
