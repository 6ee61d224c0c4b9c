package com.elronor.persistence.providers.jpa;

import org.apache.openjpa.kernel.Broker;
import org.apache.openjpa.persistence.EntityManagerFactoryImpl;
import org.apache.openjpa.persistence.EntityManagerImpl;

/**
 * The OpenJPA entity manager factory of the "Interchange" persistence unit. Its entity managers
 * are InterchangeEntityManagers.
 */
public class InterchangeEntityManagerFactory extends EntityManagerFactoryImpl
{
  private static final long serialVersionUID = 1L;

  /**
   * For OpenJPA, which creates the factory from the openjpa.EntityManagerFactory setting and then
   * hands it the broker factory.
   */
  public InterchangeEntityManagerFactory()
  {
  }

  /**
   * OpenJPA's factory has just added detaching on rollback to each broker; the unit's own
   * openjpa.AutoDetach setting (close) stands instead, so instances survive a rollback with their
   * restored state.
   */
  @Override
  protected EntityManagerImpl newEntityManagerImpl(Broker broker)
  {
    broker.setAutoDetach(getConfiguration().getAutoDetachConstant());
    return new InterchangeEntityManager(this, broker);
  }
}
