/*
 * Enumerates the element names allowed in the X400 configuration file and attaches to each the
 * validators its values must pass. The element classes copy name() into their output, so a
 * constant's spelling is exactly what gets written, and ValueX400FileElement takes getValidators()
 * into its own isValid check. Constants declared without arguments carry an empty list, so only
 * the blank-name check applies to them.
 */
package com.elronor.collaboration.transport.x400.output.elements;

import com.elronor.collaboration.transport.x400.output.validators.IA5StringValidator;
import com.elronor.collaboration.transport.x400.output.validators.NotNullNorEmptyValidator;
import com.elronor.collaboration.transport.x400.output.validators.NumberInLimitValidator;
import com.elronor.collaboration.transport.x400.output.validators.PrintableStringValidator;
import com.elronor.collaboration.transport.x400.output.validators.RegExpValidator;
import com.elronor.collaboration.transport.x400.output.validators.X400ElementValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum X400Elements {
	/**
	 * Flag-style constants use a one-character RegExpValidator pattern; a Boolean given to
	 * ValueX400FileElement arrives at this validator as Integer 1 or 0.
	 */
	IPM_ALLOW_ANONYMOUS_ADDRESSES(new RegExpValidator("[0|1]{1}")),
	ADD_USER,
	/**
	 * Validators are kept in argument order, so a USER_ALIAS value is checked by the
	 * PrintableStringValidator first and the NotNullNorEmptyValidator second, and the first one
	 * that fails ends the check.
	 */
	USER_ALIAS(
			new PrintableStringValidator(1, 32),
			new NotNullNorEmptyValidator()),
	/**
	 * No validator is attached here, so a value under this name is only checked for a non-blank
	 * name.
	 */
	IP_OR_DESCRIPTOR,
	FORMAL_NAME,
	OR_ADDRESS,
	CN(new PrintableStringValidator(2, 2)),
	ADMD(new PrintableStringValidator(1, 16)),
	ORG_NAME(new PrintableStringValidator(1, 16)),
	PRMD(new PrintableStringValidator(1, 64)),
	ORG_UNIT_NAME_1(new PrintableStringValidator(1, 32)),
	ORG_UNIT_NAME_2(new PrintableStringValidator(1, 32)),
	ORG_UNIT_NAME_3(new PrintableStringValidator(1, 32)),
	ORG_UNIT_NAME_4(new PrintableStringValidator(1, 32)),
	COMMON_NAME(new PrintableStringValidator(1, 32)),
	PERSONAL_NAME,
	SURNAME(new PrintableStringValidator(1, 40)),
	GIVENNAME(new PrintableStringValidator(1, 16)),
	INITIALS(new PrintableStringValidator(1, 5)),
	GQ(new PrintableStringValidator(1, 3)),
	DOMAIN_DEF_ATTR_1,
	DOMAIN_DEF_ATTR_2,
	DOMAIN_DEF_ATTR_3,
	DOMAIN_DEF_ATTR_4,
	DDA_TYPE(new PrintableStringValidator(1, 8)),
	DDA_VALUE(new PrintableStringValidator(1, 128)),
	FREE_FORM_NAME(new PrintableStringValidator(1, 64)),
	TELEPHONE_NUMBER(new PrintableStringValidator(1, 32)),
	MTA_NAME(new IA5StringValidator(1, 32)),
	SECRET_KEY_FILE,
	DEFAULT_SEC_CLASS,
	DEFAULT_TIME_EDIN_EXP_WITHIN,
	PEDI_ALLOW_ANONYMOUS_ADDRESSES(new RegExpValidator("[0|1]{1}")),
	SECRET_COMMON_KEY(new RegExpValidator("[0-9a-f]+#[0-9a-f]+")),
	PEDI_MSG,
	SEC_CLASS,
	PUBLIC_KEY,
	MS_MAX_MESSAGE_SIZE,
	MS_MESSAGE_FETCH_LIMIT,
	MS_MIN_TRANSFER_SPEED,
	MS_TRANSPORT_CLASS(new RegExpValidator("[0|2]{1}")),
	MS_KEEP_SENDING_NOTIFICATION_TIME,
	MS_ADD_MS_USER,
	UA_NAME(new PrintableStringValidator(1, 16)),
	CALLING_PSAP,
	TSAP_SELECTOR(new PrintableStringValidator(0, 20)),
	CALLED_PSAP,
	/**
	 * The no-argument PrintableStringValidator is used here, unlike the two-int form on the
	 * neighbouring selectors.
	 */
	PSAP_SELECTOR(new PrintableStringValidator()),
	SSAP_SELECTOR(new PrintableStringValidator(0, 16)),
	TCP_ADDRESS,
	X25_ADDRESS,
	TIME_BETWEEN_SUBMISSION,
	POLL_AT_SUBMISSION(new RegExpValidator("[0|1]{1}")),
	SUBMIT_AT_POLL(new RegExpValidator("[0|1]{1}")),
	MAX_INACTIVITY_TIME,
	AUTO_ALERT(new RegExpValidator("[0|1]{1}")),
	MAX_NR_OF_CON_ATTEMPTS,
	TIME_BETWEEN_CON_ATTEMPTS,
	USER_PASSWORD(new PrintableStringValidator(1, 63)),
	MS_PASSWORD(new PrintableStringValidator(1, 63)),
	WEEKLY_POLL_ENTRY,
	/**
	 * START_DAY and STOP_DAY accept three-letter English day abbreviations, and MONTH below
	 * accepts the twelve month abbreviations.
	 */
	START_DAY(new RegExpValidator("Mon|Tue|Wed|Thu|Fri|Sat|Sun")),
	STOP_DAY(new RegExpValidator("Mon|Tue|Wed|Thu|Fri|Sat|Sun")),
	START_TIME,
	/**
	 * HOUR, MIN and SEC use NumberInLimitValidator; values reach it as whatever Object the caller
	 * passed to the ValueX400FileElement constructor.
	 */
	HOUR(new NumberInLimitValidator(0, 23)),
	MIN(new NumberInLimitValidator(0, 59)),
	SEC(new NumberInLimitValidator(0, 59)),
	STOP_TIME,
	FREQUENCY,
	MONTHLY_POLL_ENTRY,
	MONTH(new RegExpValidator("Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec")),
	START_DATE(new NumberInLimitValidator(1, 31)),
	STOP_DATE(new NumberInLimitValidator(1, 31)),
	ADD_UA,
	MESSAGE_STORE_USED(new RegExpValidator("[0|1]{1}")),
	DELIVERY_TIMEOUT,
	SUBSET_ADDR_USED(new RegExpValidator("[0|1]{1}")),
	UA_OR_ADDR,
	ADD_MTA,
	PSAP,
	EXTERNAL_MTA_NAME(new IA5StringValidator(1, 32)),
	SND_PASSWORD(new IA5StringValidator(1, 62)),
	RCV_PASSWORD(new IA5StringValidator(1, 62)),
	RTS_X410_MODE(new RegExpValidator("[0|1]{1}")),
	MTA_VERSION,
	MTA_ADDR,
	MTA_CHECK_DELIV_PERIOD,
	MTA_DEFAULT_TRANSFER_TIME,
	MTA_POLL_PERIOD,
	RELOAD_CONFIG_AT_STARTUP(new RegExpValidator("[0|1]{1}")),
	LOCAL_MTA_NAME(new IA5StringValidator(1, 32)),
	DEFAULT_MTA_NAME(new IA5StringValidator(1, 32)),
	MTC_NR_ATTEMPTS,
	MTC_TIME_NEXT_ATT,
	MTC_DIALOGUE_MODE(new RegExpValidator("[1|2]{1}")),
	RTS_WINDOW_SIZE,
	RTS_CHECKPOINT_SIZE,
	RTS_RECOVERY(new RegExpValidator("[0|1]{1}")),
	MTC_MAX_NR_IN_CONNECTIONS,
	MTC_MAX_NR_OUT_CONNECTIONS,
	MTC_IN_Q_MAX_SIZE,
	MTC_KEEP_SENDING_REPORT_TIME,
	MTC_KEEP_SENDING_NOTIFICATION_TIME,
	MTC_MIN_TRANSFER_SPEED,
	X25_IN_ADDRESS,
	X25_LINK_ID,
	X25_OUT_ADDRESS,
	X25_CUD,
	X25_POLL_MAX,
	X25_POLL_MIN,
	X25_POLL_INCREMENT,
	X25_LOG_LEVEL(new RegExpValidator("1|2|3")),
	X25_LOG_LEVEL_SIZE,
	X25_LOG_CLEAN_AT_STARTUP,
	X25GW_PRESENT(new RegExpValidator("[0|1]{1}")),
	RFC1006_PRESENT(new RegExpValidator("[0|1]{1}")),
	MT_LOG_SIZE,
	MT_LOG_FULL(new RegExpValidator("[0|1]{1}")),
	MT_LOG_LEVEL(new RegExpValidator("0|1|2|3|4")),
	MT_LOG_LEVEL_FILE(new RegExpValidator("0|1|2|3|4"));

	/**
	 * Each constant gets its own list, filled once by the constructor.
	 */
	private List<X400ElementValidator> validators = new ArrayList<X400ElementValidator>();
	
	/**
	 * Used by constants declared without parentheses, whose list stays empty.
	 */
	X400Elements(){}

	X400Elements (X400ElementValidator... x400ElementValidators){
		// Guards against an explicitly passed null array; a call with no arguments simply adds
		// nothing.
		if (x400ElementValidators != null) {
			Collections.addAll(this.validators, x400ElementValidators);
		}
	}

	/**
	 * Returns the live list rather than a copy, so any change made through it is seen by every
	 * ValueX400FileElement built from this constant.
	 */
	public List<X400ElementValidator> getValidators() {
		return validators;
	}
}
