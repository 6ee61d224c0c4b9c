/*
 * String constants naming schema folders and component schemas. Interface fields are implicitly
 * public, static and final, so an implementing class can read them unqualified. Folder names start
 * lowercase and end in "Schemas", while most schema values are capitalized names.
 */
package com.elronor.persistence.upgrade;

public interface SchemaNames {

	/*
	 * names of the shared schema folders and names
	 */
	public static final String SHARED_SCHEMAS_FOLDER		= "sharedSchemas";

	/*
	 * names of component schema folders for standalone TE
	 */
	public static final String TRADING_ENGINE_SCHEMAS_FOLDER = "tradingEngineSchemas";

	/*
	 * names of component schema folders for TE-TX bundle
	 */
	public static final String TX_DIRECTOR_SCHEMAS_FOLDER	= "txDirectorSchemas";
	/**
	 * The TE-TX bundle defines two folders here, against the single folder for standalone TE.
	 */
	public static final String SUBMIT_2TX_SCHEMAS_FOLDER	= "submit2txSchemas";

	/*
	 * names of component schema values for standalone TE
	 */
	public static final String ALERTS_SCHEMA			= "Alerts";
	public static final String CACHET_SCHEMA			= "Cachet";
	public static final String CERT_EXCHANGE_SCHEMA			= "CertExchange";
	public static final String CLUSTER_ADMIN_SCHEMA		= "ClusterAdmin";
	public static final String CLUSTERBUS_SCHEMA		= "Clusterbus";
	public static final String COLLABORATION_SCHEMA		= "Collaboration";
	public static final String COMMON_SCHEMA			= "Common";
	public static final String CSOS_SCHEMA 				= "Csos";
	public static final String EDIINT_CEM_SCHEMA		= "EdiintCem";
	public static final String EVENTS2_SCHEMA			= "Events2";
	public static final String FILTERS_SCHEMA			= "Filters";
	public static final String OFTP_SCX_SCHEMA			= "OftpScx";
	public static final String PERSISTENCE_SCHEMA		= "Persistence";
	public static final String QUIDNUNC_SCHEMA			= "Quidnunc";
	public static final String ROSETTANET_SCHEMA		= "RosettaNet";
	/**
	 * "Submit2Tx" differs in case from the folder prefix "submit2tx", so a case-sensitive match
	 * between the two strings fails.
	 */
	public static final String SUBMIT2TX_SCHEMA			= "Submit2Tx";
	public static final String TRADING_ENGINE_SCHEMA	= "TradingEngine";
	public static final String VALENCE_SCHEMA			= "Valence";
	public static final String WEBSERVICES_SCHEMA		= "Webservices";
	/**
	 * Unlike the other schema values, this one begins with a lowercase letter.
	 */
	public static final String EPEDIGREE_SCHEMA			= "ePedigree";
	public static final String B2BI_SCHEMA 				= "B2Bi";
}
