package com.elronor.cachet.util;

import com.elronor.cachet.administration.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds and removes the group resources (permissions) that refer to an object by its object id.
 */
public final class GroupUtil {

	private static final GroupUtil INSTANCE = new GroupUtil();

	private GroupUtil() {
	}

	public static GroupUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the group with the given name, or null.
	 */
	public Group getGroup(String groupName) {
		return Finder.findGroupByName(groupName);
	}

	/**
	 * @return for each group name, the resources of that group that contain the object id; groups
	 * without such resources are left out.
	 */
	public Map<String, List<String>> getResourcesWithOid(String oid) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (Group group : Finder.getAllGroups()) {
			List<String> resources = resourcesWithOid(group, oid);
			if (!resources.isEmpty()) {
				result.put(group.getName(), resources);
			}
		}
		return result;
	}

	/**
	 * Removes from every group the resources that contain the object id; runs in the caller's
	 * transaction.
	 */
	public void removeReferences(String oid) {
		for (Group group : Finder.getAllGroups()) {
			List<String> resources = resourcesWithOid(group, oid);
			if (!resources.isEmpty()) {
				group.removeResources(resources);
			}
		}
	}

	private static List<String> resourcesWithOid(Group group, String oid) {
		List<String> matches = new ArrayList<String>();
		if (oid == null || group.getResources() == null) {
			return matches;
		}
		for (String resource : group.getResources()) {
			if (resource != null && resource.contains(oid)) {
				matches.add(resource);
			}
		}
		return matches;
	}
}
