/*
 * Checks a User built in memory, with no database. Its resources are the union of its groups'
 * resource lists, and it is an administrator only once a group grants the cachet-admin resource.
 * Its password is stored as a Base64 MD5 digest, and a blank replacement leaves that digest
 * unchanged.
 */
package com.elronor.cachet.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** An admin user's permissions come from its groups; its password is kept only as a hash. */
public class UserTest {

	@Test
	public void permissionsAreTheUnionOfTheGroupsResources() {
		User user = new User("jdoe", "J. Doe", "Secret1");
		assertFalse(user.isAuthorized("urn:a"));
		assertFalse(user.isAdministrator());
		user.addGroup(new Group("g1", "readers", "", Arrays.asList("urn:a", "urn:b")));
		user.addGroup(new Group("g2", "writers", "", Arrays.asList("urn:b", "urn:c")));
		// urn:b sits in both groups but appears once, since the result is compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("urn:a", "urn:b", "urn:c")), user.getResources());
		assertTrue(user.isAuthorized("urn:c"));
		assertFalse(user.isAuthorized("urn:d"));
		assertFalse(user.isAdministrator());
		user.addGroup(new Group("g3", "admins", "", Collections.singleton("urn:elronor:cachet-admin")));
		assertTrue(user.isAdministrator());
	}

	@Test
	public void passwordIsKeptAsBase64Md5AndABlankOneIsIgnored() throws Exception {
		User user = new User("jdoe", "J. Doe", "Secret1");
		// The expected value is computed here without Password: MD5 of the UTF-8 bytes of Secret1,
		// then Base64 of the 16-byte digest.
		String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("Secret1".getBytes("UTF-8")));
		assertEquals(md5, user.getPassword().getContent());
		assertEquals(Password.create("Secret1"), user.getPassword());
		assertNotEquals(Password.create("secret1"), user.getPassword());
		// Two instances made from the same empty content are expected to differ, so an empty
		// content does not even match itself.
		assertNotEquals(Password.getInstance(""), Password.getInstance(""));

		user.setPassword("  ");
		assertEquals(md5, user.getPassword().getContent());
		// a user without a password, as single sign-on adds it
		assertNull(new User("sso", "SSO user", (String) null).getPassword());
		assertNull(new User("sso", "SSO user", "").getPassword());
	}
}
