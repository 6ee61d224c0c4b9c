/*
 * Builds a policy with a minimum length of 8, mixed case, a digit, no user id, and the special
 * characters #$%, where the special-character rule can be turned on or off. Each password is run
 * through the static validator, and any violation becomes the exception's message. Each case
 * therefore compares a string, and a password that passes gives an empty one.
 */
package com.elronor.common.security;

import static com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyEnforcer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyEnforcer;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyException;

/** A transport user's new password is checked against the length and content rules of its policy. */
public class PasswordPolicyEnforcerTest {

	private static PasswordPolicy policy(boolean special) {
		PasswordPolicy pp = new PasswordPolicy();
		pp.setMinPasswordLength(8);
		pp.setPwdMustContainUpperLowerCase(true);
		pp.setPwdMustContainNumber(true);
		pp.setPwdMustNotContainUserId(true);
		pp.setPwdMustContainSpecialChar(special);
		pp.setPwdSpecialChars("#$%");
		return pp;
	}

	/**
	 * Returns an empty string when validation passes. A failure must carry the nonCompliant error
	 * code, and the helper's own assertion fails otherwise.
	 */
	private static String violations(PasswordPolicy pp, String userId, String password) {
		try {
			PasswordPolicyEnforcer.validatePasswordAgainstPolicy(pp, userId, password);
			return "";
		} catch (PasswordPolicyException e) {
			assertEquals("partycfg.passwordPolicy.nonCompliant", e.getErrorCode());
			return e.getMessage();
		}
	}

	@Test
	public void compliantPasswordPasses() {
		assertEquals("", violations(policy(true), "bob", "Good#Pass1"));
	}

	@Test
	public void everyBrokenRuleIsReportedTogether() {
		// "xbobx" breaks five rules at once: it has 5 characters against a minimum of 8, it
		// contains "bob", and it has no upper case, no digit and none of #$%. The message joins
		// these in that order, with the length text and the list of special characters appended.
		assertEquals(PasswordPolicy_MinimumLength_Error + "of 8 characters."
				+ PasswordPolicy_IdContainedInPwd_Error + PasswordPolicy_MustContainOneUpperLowerCaseChar
				+ PasswordPolicy_MustContainOneNumericChar + PasswordPolicy_MustContainOneSpecialChar + "#$%",
				violations(policy(true), "bob", "xbobx"));
		// "Tab\tPass1" meets the length, case and digit rules, so the tab alone produces the
		// single printable-characters message.
		assertEquals(PasswordPolicy_OnlyPrintableChars_Error, violations(policy(false), "bob", "Tab\tPass1"));
		assertEquals(PasswordPolicy_MustContainOneSpecialChar + "#$%", violations(policy(true), "bob", "NoSpecial1"));
		// The same password that failed one line above passes once the special-character rule is
		// off.
		assertEquals("", violations(policy(false), "bob", "NoSpecial1"));
	}

	@Test
	public void aCopyOfThePolicyKeepsTheUserIdRuleOff() {
		PasswordPolicy pp = policy(true);
		pp.setPwdMustNotContainUserId(false);
		// "Pass#bob1" contains "bob", so it passes only if the copy kept the user-id rule off.
		assertEquals("", violations((PasswordPolicy) pp.copy(), "bob", "Pass#bob1"));
	}

	@Test
	public void passwordAgeCountsWholeDaysAndZeroNeverExpires() {
		long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		// With a 30-day limit, a password 31 days old is too old and one 29 days old is not. A
		// limit of 0 never expires, even for a password time of 0.
		assertTrue(checkPasswordTooOld("bob", now - 31 * day, 30));
		assertFalse(checkPasswordTooOld("bob", now - 29 * day, 30));
		assertFalse(checkPasswordTooOld("bob", 0, 0));
	}
}
