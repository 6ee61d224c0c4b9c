package com.elronor.persistence.providers.jpa;

import com.elronor.persistence.providers.jpa.openjpa.LifeCycleManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.openjpa.persistence.EntityManagerFactoryValue;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactory;
import org.apache.openjpa.persistence.PersistenceProviderImpl;

/**
 * The JPA provider of the "Interchange" persistence unit (JpaPropertiesAdapter names it in
 * javax.persistence.provider): OpenJPA, with InterchangeEntityManagerFactory as the factory
 * type unless the properties name another. Each factory forwards the load, store and delete events
 * of every entity to its JDO callbacks through a LifeCycleManager.
 */
public class InterchangePersistenceProvider extends PersistenceProviderImpl
{
  private static final String FACTORY_PROPERTY = "openjpa." + EntityManagerFactoryValue.KEY;

  @Override
  public OpenJPAEntityManagerFactory createEntityManagerFactory(String name, String resource, Map m)
  {
    Map<Object, Object> properties = (m == null) ? new HashMap<Object, Object>() : new HashMap<Object, Object>(m);
    if (!properties.containsKey(FACTORY_PROPERTY))
    {
      properties.put(FACTORY_PROPERTY, InterchangeEntityManagerFactory.class.getName());
    }
    OpenJPAEntityManagerFactory factory = super.createEntityManagerFactory(name, resource, properties);
    if (factory != null)
    {
      factory.addLifecycleListener(new LifeCycleManager(), (Class[]) null);
    }
    return factory;
  }
}
