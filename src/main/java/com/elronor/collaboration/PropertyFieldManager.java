package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityManager;

/**
 * Eagerly created singleton with no state; lookups go through the current thread's entity manager.
 */
public class PropertyFieldManager {

		/** This class is a singleton */
		private static final PropertyFieldManager instance =
				new PropertyFieldManager();

		/** Returns the singleton instance of this class
		 *
		 * @return the <code>PropertyFieldManager</code>
		 */
		public static PropertyFieldManager getInstance() {
			return instance;
		}

		/**
		 * Private constructor
		 */
		private PropertyFieldManager(){}

    
		/**
		 * Gets a specific property field by Id
		 *
		 * @param id the id of the property field
		 *
		 * @return the persisted property field
		 *
		 * @throws IllegalArgumentException when id is null, empty or blank
		 */
		public PropertyField getPropertyFieldById(String id) {
			// Empty and blank ids are rejected too, although the message only says null.
			if (StringUtil.isNullEmptyOrBlank(id)) {
				throw new IllegalArgumentException("id is null");
			}
			EntityManager entityManager =
					PersistenceUtil.currentEntityManager();
			// A non-numeric id makes Long.valueOf throw NumberFormatException; an unknown id
			// returns null.
			return entityManager.find(
					PropertyField.class, Long.valueOf(id));
		}
}
