package com.elronor.jdbc.dbmaint.meta;

import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An implementation of the data type map which can be described
 * dynamically using the dbplatforms.xml file.
 */
public class DynamicDataTypeMap extends DefaultDataTypeMap {
	/** Datatype map definition identifier for Oracle */
	public static final String ID_ORACLE = "ORACLE";

	/** Datatype map definition identifier for IBM DB2 */
	public static final String ID_DB2 = "DB2";

	/** Datatype map definition identifier for Microsoft SQL Server */
	public static final String ID_MS_SQL_SERVER = "MS_SQL_SERVER";

	/** Datatype map definition identifier for SYBASE */
	public static final String ID_SYBASE = "SYBASE";

	/** Datatype map definition identifier for Derby */
	public static final String ID_DERBY = "DERBY";

	/** Datatype map definition identifier for MySQL */
	public static final String ID_MYSQL = "MYSQL";

	/** The logger for this object */
	private static Logger logger = Logger.getLogger(DynamicDataTypeMap.class.getName());

	/** The cached HashMap containing instances of the different custom data type map definitions */
	private static HashMap dataTypeMapCache = new HashMap();

	/** The id associated with this instance */
	private String id;

	/**
	 * Gets the dynamic data type map with the identifier provided.
	 *
	 * @param id the identifier of the desired dynamic data type map.
	 * @return the dynamic data type map with the identifier provided.
	 */
	public static DynamicDataTypeMap getDynamicDataTypeMap(String id) {
		// An empty cache triggers a load. If the file defines no DataTypeMapping, every call
		// re-reads it.
		if(dataTypeMapCache.isEmpty()) {
			// Cache not loaded.
			FileRegistry fileRegistry = FileRegistry.getInstance();

			Document document = null;
			InputStream is = fileRegistry.getFileAsStream
				("dbplatforms.xml");


			try {
				document =
					XMLDomDocumentFactory.getInstance().getXmlDocument(is);
				load(document);
			} catch (Exception e) {
				logger.error("Unexpected error parsing.", e);
				throw new RuntimeException(e);
			} finally {
				IoUtil.close(is);
			}
		}

		// Returns null for an unknown id, and callers then fall back to the default map.
		return (DynamicDataTypeMap)dataTypeMapCache.get(id);
	}


	/**
	 * Loads the cache for the dynamic data type map.
	 *
	 * @param document the xml DocumentObject representing the dbplatforms.xml
	 *                 file.
	 */
	static void load(Document document) {
		try {
			NodeList nl = document
					.getElementsByTagName("DataTypeMapping");

			for (int i = 0; i < nl.getLength(); i++) {
				DynamicDataTypeMap map = new DynamicDataTypeMap((Element) nl
						.item(i));
				// A later mapping with the same id replaces the earlier one.
				dataTypeMapCache.put(map.getId(), map);
			}
		} catch (Exception e) {
			logger.error("Unexpected error parsing.", e);
			throw new RuntimeException(e);
		}
	}


	/**
	 * Constructor for a DynamicDataTypeMap object.
	 *
	 * @param element the xml element of the dbplatforms.xml file that relates to this
	 * database data type map object.
	 */
	public DynamicDataTypeMap(Element element) {
		// The implicit super() has already filled in the defaults, so types listed here override
		// them and unlisted types keep the defaults.
		id = element.getAttribute("id");

		// getElementsByTagName searches all descendants, not only direct children.
		NodeList list = element.getElementsByTagName("DataType");

		// process the data types
		for (int i = 0; i < list.getLength(); i++) {
			Element elem = (Element) list.item(i);

			String type = elem.getAttribute("jdbc_type");
			String format = elem.getAttribute("format");

			setDataType(JdbcType.getJdbcType(type), format);
		}
	}


	/**
	 * Gets the id associated with this dynamic data type map object.
	 *
	 * @return the id associated with this dynamic data type map object.
	 */
	public String getId() {
		return id;
	}
}
