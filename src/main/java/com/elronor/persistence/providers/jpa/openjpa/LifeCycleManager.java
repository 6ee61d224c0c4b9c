package com.elronor.persistence.providers.jpa.openjpa;

import com.elronor.persistence.util.PersistenceUtil;

import javax.jdo.InstanceCallbacks;
import javax.persistence.EntityManager;

import org.apache.openjpa.event.DeleteListener;
import org.apache.openjpa.event.LifecycleEvent;
import org.apache.openjpa.event.LoadListener;
import org.apache.openjpa.event.StoreListener;

/**
 * Forwards OpenJPA delete, load and store events to the entity's JDO InstanceCallbacks. Sources
 * without that interface are ignored.
 */
public class LifeCycleManager implements DeleteListener, LoadListener, StoreListener{

    public void beforeDelete(LifecycleEvent event) {
        if (event.getSource() instanceof InstanceCallbacks) {
            ((InstanceCallbacks) event.getSource()).jdoPreDelete();
        }
    }

    /**
     * No JDO callback is forwarded for the after-delete, after-refresh and after-store events, so
     * these stay empty.
     */
    public void afterDelete(LifecycleEvent event) {
    }

    public void afterLoad(LifecycleEvent event) {

        Object source = event.getSource();

        // Suppress post load on loaded and closed objects.  These cases exist
        // on objects that are getting queried "lazily", usually by properties
        // that cause a second query to occur during the post load step of the first
        // query initiating by a caller.
        //
        if (source instanceof InstanceCallbacks) {
            EntityManager em = PersistenceUtil.getEntityManager(source);
            // A null entity manager counts as open, so post load still runs when none is found for
            // the object.
            boolean closed = ((em != null) && !em.isOpen());
            if (!closed) {
                ((InstanceCallbacks) event.getSource()).jdoPostLoad();
            }
        }
    }

    public void afterRefresh(LifecycleEvent event) {
    }

    /**
     * OpenJPA also fires before-store for unchanged instances that a cascade reaches at flush;
     * as in JDO, pre store runs only for new and changed (or deleted) instances.
     */
    public void beforeStore(LifecycleEvent event) {
        if (event.getSource() instanceof InstanceCallbacks && PersistenceUtil.isDirty(event.getSource())) {
            ((InstanceCallbacks) event.getSource()).jdoPreStore();
        }
    }

    public void afterStore(LifecycleEvent event) {
    }
}
