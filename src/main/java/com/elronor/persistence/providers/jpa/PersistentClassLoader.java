/*
 * Keeps one shared instance that, on first request, opens an entity manager, makes OpenJPA load
 * metadata for each class name from PersistenceClassUtil, and stores the described types of all
 * loaded metadata as a set; later calls return that set without touching the repository.
 */
package com.elronor.persistence.providers.jpa;

import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import com.elronor.persistence.util.PersistenceClassUtil;
import org.apache.openjpa.meta.ClassMetaData;
import org.apache.openjpa.meta.MetaDataRepository;
import org.apache.openjpa.persistence.OpenJPAEntityManagerSPI;

/**
 * Lazily loads and caches the persistent classes known to the OpenJPA metadata repository.
 */
public class PersistentClassLoader
{
  private static final Logger logger = Logger.getLogger(PersistentClassLoader.class);

  private static PersistentClassLoader instance = new PersistentClassLoader();

  /**
   * Volatile so that the double-checked locking below publishes a fully built set to other
   * threads.
   */
  private volatile HashSet<Class> persistentClasses;

  public static PersistentClassLoader getInstance()
  {
    return instance;
  }

  private PersistentClassLoader()
  {
  }

  public Collection<Class> getPersistentClasses()
  {
    HashSet<Class> result = persistentClasses;
    if (result == null)
    {
      synchronized (this)
      {
        result = persistentClasses;
        if (result == null)
        {
          EntityManager entityManager = PersistenceUtil.createEntityManager();
          try
          {
            MetaDataRepository repository = ((OpenJPAEntityManagerSPI) entityManager).getConfiguration()
              .getMetaDataRepositoryInstance();
            for (String name : PersistenceClassUtil.getClassNames())
            {
              // Resolving each class here puts its metadata in the repository before getMetaDatas
              // is read.
              repository.getMetaData(Class.forName(name, true, Thread.currentThread().getContextClassLoader()), null, true);
            }
            ClassMetaData[] metaDatas = repository.getMetaDatas();
            result = new HashSet<>(metaDatas.length);
  
            for (ClassMetaData cmd : metaDatas)
            {
              result.add(cmd.getDescribedType());
            }

            // Assigned only after the set is complete; if a class name cannot be loaded, the field
            // stays null and the next call tries again.
            persistentClasses = result;
          }
          catch (ClassNotFoundException e)
          {
            throw new IllegalStateException(e);
          }
          finally
          {
            entityManager.close();
          }
        }
      }
    }

    return result;
  }
}
