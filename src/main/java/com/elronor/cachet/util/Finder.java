package com.elronor.cachet.util;

import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.User;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Looks up users and groups in the current persistence context.
 */
public final class Finder {

	private Finder() {
	}

	/**
	 * @return the user with the given user id, or null.
	 */
	public static User findUser(String userId) {
		if (userId == null) {
			return null;
		}
		return first(em().createQuery("SELECT u FROM User u WHERE u.userId = :userId", User.class)
				.setParameter("userId", userId));
	}

	public static boolean isValidUser(String userId) {
		return findUser(userId) != null;
	}

	/**
	 * @return the group with the given id, or null.
	 */
	public static Group findGroupById(String id) {
		if (id == null) {
			return null;
		}
		return first(em().createQuery("SELECT g FROM Group g WHERE g.id = :id", Group.class)
				.setParameter("id", id));
	}

	/**
	 * @return the group with the given name, or null.
	 */
	public static Group findGroupByName(String name) {
		if (name == null) {
			return null;
		}
		return first(em().createQuery("SELECT g FROM Group g WHERE g.name = :name", Group.class)
				.setParameter("name", name));
	}

	/**
	 * @return all groups, by name.
	 */
	public static List<Group> getAllGroups() {
		return em().createQuery("SELECT g FROM Group g ORDER BY g.name", Group.class).getResultList();
	}

	private static EntityManager em() {
		return PersistenceUtil.currentEntityManager();
	}

	private static <T> T first(TypedQuery<T> query) {
		List<T> results = query.setMaxResults(1).getResultList();
		return results.isEmpty() ? null : results.get(0);
	}
}
