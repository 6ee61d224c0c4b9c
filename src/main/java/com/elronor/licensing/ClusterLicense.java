package com.elronor.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The ClusterLicense class is used to validate and extract license information from an XML
 * document.
 **/

public class ClusterLicense {
	/**
	 * The system property is joined to the file name with no separator, so it must end with one:
	 * "/opt/conf" gives "/opt/conflicense.xml".
	 */
	public static final String defaultLicenseFile = System.getProperty("cyclone.confDir", "../conf/") + "license.xml";
	public static final Logger logger = Logger.getLogger(ClusterLicense.class);

	// the name of the licensed organization, obtained from the license
	// file
	private String companyName;
	private String productName;
	private boolean clustered;
	private Date expirationDate;
	private Date creationDate;
	private String id;

	// features the licensee is entitled to, obtained from the license
	// file
	private Map<String, NodeLicense> nodeLicenses = Collections.synchronizedMap(new HashMap<String, NodeLicense>());
	/**
	 * Synchronized wrappers make single calls atomic, but the values() views returned by the
	 * getters are live, and iterating them needs a lock on the map.
	 */
	private Map<String, FeatureLicense> features = Collections.synchronizedMap(new HashMap<String, FeatureLicense>());
	/**
	 * Keeps every name in file order, including duplicates. The features map keeps only the last
	 * entry for a repeated name.
	 */
	private List<String> featureNames = Collections.synchronizedList(new ArrayList<String>());

	// product tags format E.g. name="Product" value="SecureTransport"
	private Map<String, ProductLicense> productTags = Collections.synchronizedMap(new HashMap<String, ProductLicense>());

	public ClusterLicense(Document doc) throws InvalidLicenseException, LicenseExpiredException {
		load(doc);
	}

	/**
	 * loads the default license file and validates it.
	 * 
	 * @throws java.io.IOException
	 *           if there are any problems reading the file.
	 * @throws InvalidLicenseException
	 *           if the license is invalid.
	 * @throws LicenseExpiredException
	 *           if the license has expired.
	 */
	public ClusterLicense() throws IOException, InvalidLicenseException, LicenseExpiredException {
		// Loads the file named by defaultLicenseFile, so the result depends on the cyclone.confDir
		// property at class load time.
		this(new File(defaultLicenseFile));
	}

	/**
	 * loads a license file and validates it.
	 * 
	 * @param licenseFile
	 *          a File object that points to the XML license file.
	 * @throws java.io.IOException
	 *           if there are any problems reading the file.
	 * @throws InvalidLicenseException
	 *           if the license is invalid.
	 * @throws LicenseExpiredException
	 *           if the license has expired.
	 */
	public ClusterLicense(File licenseFile) throws IOException, InvalidLicenseException, LicenseExpiredException {
		load(licenseFile);
	}

	public ClusterLicense(String licenseFileName) throws IOException, InvalidLicenseException, LicenseExpiredException {
		this(new File(licenseFileName));
	}

	/**
	 * returns the unique identifier of this license.
	 * 
	 * @return a string containing the unique id of the license.
	 */
	public String getId() {
		return id;
	}

	/**
	 * checks if the license is expired.
	 * 
	 * @return true if the license is expired, otherwise returns false.
	 */
	public boolean isExpired() {
		// A null expiration date means the license never expires. Expiry is checked against the
		// current time on every call, so a loaded license can expire later.
		return (expirationDate != null && expirationDate.before(new Date())) ? true : false;
	}

	/**
	 * returns the name of the organization to which the license was issued.
	 * 
	 * @return a string containing the name of the organization to which the license was issued.
	 */
	public String getLicenseeName() {
		return companyName;
	}

	public String getProductName() {
		return productName;
	}

	/**
	 * returns the date when the license expires.
	 * 
	 * @return a Date object containing the date when the license will expire, or null if it never
	 *         expires.
	 */
	public Date getExpirationDate() {
		// The date is copied so callers cannot change the stored expiration.
		return expirationDate == null ? null : (Date) expirationDate.clone();
	}

	public Collection<NodeLicense> getNodeLicenses() throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		// This is a live view of the map, not a snapshot.
		return nodeLicenses == null ? Collections.<NodeLicense> emptyList() : nodeLicenses.values();
	}

	public NodeLicense getNodeLicense(String nodeType) throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		return nodeLicenses.get(nodeType);
	}

	public Collection<ProductLicense> getProductTags() throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		return productTags == null ? Collections.<ProductLicense>emptyList() : productTags.values();
	}

	public boolean hasProductTag(String tagName) throws LicenseExpiredException {

		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		if (productTags.isEmpty()) {
			return false;
		}

		ProductLicense license = productTags.get(tagName);

		if (license == null) {
			return false;
		}

		String value = license.getValue();

		// Value rules: empty or "false" is off; "true" in any case or exactly "unlimited" is on; a
		// number is on only above zero; any other text is off. "3" is on, "0" and "Unlimited" are
		// off.
		if (value == null || value.length() == 0 || value.equals("false")) {
			return false;
		}

		if (value.equalsIgnoreCase("true") || value.equals("unlimited")) {
			return true;
		}

		try {
			int numNodes = Integer.parseInt(value);

			return numNodes > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	public Collection<FeatureLicense> getFeatures() throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		return features == null ? Collections.<FeatureLicense> emptyList() : features.values();
	}

	public List<String> getFeatureNames() throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		// Callers get the live internal list, so changes they make alter this license.
		return featureNames == null ? Collections.<String> emptyList() : featureNames;
	}

	/**
	 * checks if this license is entitled to use a feature.
	 * 
	 * @param featureName
	 *          the name of the feature to check.
	 * @return true if this license is entitled to use the feature, otherwise returns false.
	 */
	public boolean hasFeature(String featureName) throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		// Node Count Check
		if (featureName.equals("clustered")) {
			return isClustered();
		}

		if (featureName.equals("maxTEnodes")) {
			return isNodeTypeLicensed("TE");
		}

		if (featureName.equals("maxTXnodes")) {
			return isNodeTypeLicensed("TX");
		}

		// Other Feature Count Check
		if (features.isEmpty()) {
			return false;
		}

		FeatureLicense license = features.get(featureName);

		if (license == null) {
			return false;
		}

		String value = license.getValue();

		if (value == null || value.length() == 0 || value.equals("false")) {
			return false;
		}

		if (value.equalsIgnoreCase("true") || value.equals("unlimited")) {
			return true;
		}

		try {
			int numFeatures = Integer.parseInt(value);

			return numFeatures > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * extracts license data from an xml document and validates the license.
	 * 
	 * @param doc
	 *          the Document which contains the license data.
	 * @throws InvalidLicenseException
	 *           if the license is invalid.
	 * @throws LicenseExpiredException
	 *           if the license has expired.
	 */
	private void load(Document doc) throws InvalidLicenseException, LicenseExpiredException {
		// Top-level elements are read in document order. Each presence check runs only when its
		// element exists, and an expired date throws during this loop.
		Element root = doc.getRootElement();

		// get initial elements
		List<Element> elementList = root.getChildren();

		for (Element element : elementList) {
			if (element.getName().equals("companyName")) {
				extractCompanyName(element);
			} else if (element.getName().equals("productName")) {
				extractProductName(element);
			} else if (element.getName().equals("id")) {
				extractLicenseId(element);
			} else if (element.getName().equals("creationDate")) {
				extractCreationDate(element);
			} else if (element.getName().equals("expirationDate")) {
				extractExpirationDate(element);
			}
		}

		// Products and features must be read before nodes, because extractNodes reads the
		// singleVirtualMachine feature and the product tags through isBasicProduct.
		extractProduct(root);
		extractFeatures(root);
		extractNodes(root);
	}

	/**
	 * extracts node data from the document returned by the initializer.
	 * 
	 * @throws InvalidLicenseException
	 *           if there are any invalid data elements
	 */
	private void extractNodes(Element root) throws InvalidLicenseException, LicenseExpiredException {
		// get the nodes data from the document
		List<Element> nodeList = root.getChild("nodes").getChildren("node");

		// A node with no count, or an empty one, is stored as "unlimited".
		for (Element node : nodeList) {
			String type = node.getChildText("type");
			String nodeCount = node.getChildText("count");

			if ((nodeCount == null) || (nodeCount.length() == 0)) {
				nodeCount = "unlimited";
			}
			
			if (!this.clustered && nodeCount.equals("unlimited")) {
			  this.clustered = true;
			}
			
			addNodeLicense(new NodeLicense(type, nodeCount));
		}

		// single vm mode and basic products are never clustered
		FeatureLicense feature = features.get("singleVirtualMachine");
		boolean isSingleVmMode = feature != null && "true".equalsIgnoreCase(feature.getValue());
		// Boolean.valueOf is true only for "true" in any case, so any other property value such as
		// "no" forces single VM mode.
		isSingleVmMode |= !Boolean.valueOf(System.getProperty("dalrolia.cluster.executive.enabled", "true"));
		// This assignment decides the final flag: clustered only when the license is not single VM
		// and not a basic product.
		this.clustered = !isSingleVmMode && !isBasicProduct();
	}

	/**
	 * extracts feature data from the document returned by the initializer.
	 * 
	 * @throws InvalidLicenseException
	 *           if there are any invalid data elements
	 */
	private void extractFeatures(Element root) throws InvalidLicenseException {
		// get the feature data from the document
		List<Element> featureList = root.getChild("features").getChildren();

		for (Element feature : featureList) {
			// A feature with no name child is stored under a null key.
			FeatureLicense featureLicense = new FeatureLicense(feature.getChildText("name"), feature.getChildText("description"));
			featureLicense.setValue(feature.getChildText("value"));
			addFeature(featureLicense);
		}

		// check for minimum features
		if (!features.containsKey("maxUserSessions")) {
			throw new InvalidLicenseException("missing maximum sessions element");
		}

		if (!features.containsKey("maxUserAccounts")) {
			throw new InvalidLicenseException("missing maximum users element");
		}
	}

	private void extractProduct(Element root) {
		Element element = root.getChild("product");
		
		if (element != null) {
			List<Element> productList = element.getChildren();
			for (Element product : productList) {
				//Copy product tag and values
				String name = product.getChildText("name") == null ? product.getName() : product.getChildText("name");
				ProductLicense productLicense = new ProductLicense(name, product.getChildText("description"));
				productLicense.setValue(product.getChildText("value"));
				addProduct(productLicense);
			}
		}
	}

	/**
	 * extracts the creation date from the document returned by the initializer. The creation date
	 * is stored in the license data object.
	 * 
	 * @throws InvalidLicenseException
	 *           if the creation date format is invalid.
	 */
	private void extractCreationDate(Element element) throws InvalidLicenseException {
		String creationDate = element.getText();

		if ((creationDate != null) && (creationDate.length() > 0)) {
			try {
				this.creationDate = LicenseConstants.SDF.parse(creationDate);
				// a creation date in the future is replaced by the current date
				if (this.creationDate.after(new Date())) {
				  this.creationDate = new Date();
				}
			} catch (ParseException e) {
				throw new InvalidLicenseException(e.toString(), e);
			}
		}

		//Set the license creation date to the server's current date if that one wasn't found
		//in the license file
		if (this.creationDate == null) {
		  this.creationDate = new Date();
		}
	}

	/**
	 * extracts the expiration date from the document returned by the initializer. The expiration
	 * date is stored in the license data object.
	 * 
	 * @throws InvalidLicenseException
	 *           if the expiration date format is invalid.
	 * @throws LicenseExpiredException
	 *           if the date represents a date in the past.
	 */
	private void extractExpirationDate(Element element) throws InvalidLicenseException, LicenseExpiredException {
		String expDate = element.getText();

		if ((expDate != null) && (expDate.length() > 0)) {
			// "never" in any case leaves the expiration null, so the license never expires.
			if (expDate.equalsIgnoreCase("never")) {
				expirationDate = null;
			} else {
				try {
					expirationDate = LicenseConstants.SDF.parse(expDate);
				} catch (ParseException e) {
					throw new InvalidLicenseException(e.toString(), e);
				}
			}
		}

		if (isExpired()) {
			Logger.getLogger(ClusterLicense.class).fatal("License has expired on: " + expirationDate);

			throw new LicenseExpiredException("license is expired");
		}
	}

	/**
	 * extracts the license id from the document returned by the initializer. The license id is
	 * stored in the license data object.
	 * 
	 * @throws InvalidLicenseException
	 *           if the license id is missing from the document.
	 */
	private void extractLicenseId(Element element) throws InvalidLicenseException {
		id = element.getText();

		if ((id == null) || (id.length() == 0)) {
			throw new InvalidLicenseException("missing license id");
		}
	}

	/**
	 * extracts the company name from the document returned by the initializer. The company name is
	 * stored in the license data object.
	 * 
	 * @throws InvalidLicenseException
	 *           if the company name is missing
	 */
	private void extractCompanyName(Element element) throws InvalidLicenseException {
		companyName = element.getText();

		if ((companyName == null) || (companyName.length() == 0)) {
			throw new InvalidLicenseException("missing company name");
		}
	}

	private void extractProductName(Element element) {
		productName = element.getText();

		if (productName == null || productName.length() == 0) {
			logger.warn("missing product name");
		}
	}

	/**
	 * adds a NodeLicense to the license data.
	 * 
	 * @param nodeLicense
	 *          the NodeLicense object to add to the license data
	 */
	private void addNodeLicense(NodeLicense nodeLicense) {
		nodeLicenses.put(nodeLicense.getNodeType(), nodeLicense);
	}

	/**
	 * add features to the license data.
	 * 
	 * @param featureLicense
	 *          the FeatureLicense object to add to the collection of features.
	 */
	private void addFeature(FeatureLicense featureLicense) {
		features.put(featureLicense.getName(), featureLicense);
		featureNames.add(featureLicense.getName());
	}

	/**
	 * add product tags to the license data.
	 * 
	 * @param productLicense
	 *          the ProductLicense object to add to the collection of products.
	 */
	private void addProduct(ProductLicense productLicense) {
		productTags.put(productLicense.getName(), productLicense);
	}

	/**
	 * loads a license file and validates it.
	 * 
	 * @param licenseFile
	 *          a File object that points to the XML license file.
	 * @throws java.io.IOException
	 *           if there are any problems reading the file.
	 * @throws InvalidLicenseException
	 *           if the license is invalid.
	 * @throws LicenseExpiredException
	 *           if the license has expired.
	 */
	private void load(File licenseFile) throws IOException, InvalidLicenseException, LicenseExpiredException {
		if (!licenseFile.exists()) {
			throw new FileNotFoundException();
		}

		// The class lock makes loads run one at a time across all instances, so validation and
		// parsing of license files never overlap.
		synchronized (ClusterLicense.class) {
			// first, validate the license against the schema file
			Validator.validate(licenseFile);

			try (FileInputStream fis = new FileInputStream(licenseFile)) {
				SAXBuilder s = new SAXBuilder();
				// do not resolve external entities or DTDs
				s.setFeature("http://xml.org/sax/features/external-general-entities", false);
				s.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				s.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				// build the document
				Document doc = s.build(fis);

				load(doc);
			} catch (JDOMException e) {
				// Parse failures are reported as an invalid license. I/O errors propagate as
				// IOException.
				throw new InvalidLicenseException(e.toString(), e);
			}
		}
	}


	/**
	 * checks if the node type is licensed.
	 * 
	 * @param nodeType
	 *          the nodeType to query.
	 * @return true if the node type is licensed.
	 */
	public boolean isNodeTypeLicensed(String nodeType) throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		NodeLicense nodeLicense = nodeLicenses.get(nodeType);

		if (nodeLicense == null) {
			return false;
		}

		// return true if the count equals "unlimited"
		if (nodeLicense.getCount().equals("unlimited")) {
			return true;
		}

		// the node is licensed only if the number of allowed nodes
		// is positive (ie greater than 0)
		try {
			return Integer.parseInt(nodeLicense.getCount()) > 0;
		} catch (NumberFormatException e) {
			// A count that is not a number is logged and treated as unlicensed.
			logger.error(e.toString());
			return false;
		}
	}

	/**
	 * returns the count as a String for the node type.
	 * 
	 * @param nodeType
	 *          the nodeType to query.
	 * @return the number of allowed nodes as a String or the String "unlimited" if there is no limit
	 */
	public String getMaxNodesAllowed(String nodeType) throws LicenseExpiredException, NodeTypeNotLicensedException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		NodeLicense type = nodeLicenses.get(nodeType);

		if (type == null) {
			throw new NodeTypeNotLicensedException();
		}

		// This may be "unlimited" rather than a number.
		return type.getCount();
	}

	/**
	 * returns the license creation date.
	 * 
	 * @return The creation date of the license
	 */
	public Date getCreationDate() {
		return (Date) creationDate.clone();
	}

	/**
	 * builds an XML document from the license data.
	 */
	public Document getXml() throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		Element root = new Element("License");
		Document doc = new Document(root);

		// The output order is: comment, id, companyName, productName, creationDate,
		// expirationDate, product, features, nodes.
		root.addContent(new Comment("WARNING:  Changing the contents of this file will render your license invalid, and your product will no longer run!"));
		// Walk through the license object to the new XML document
		setLicenseId(root);
		setCompanyName(root);
		setProductName(root);
		setCreationDate(root);
		setExpirationDate(root);
		setProducts(root);
		setFeatures(root);
		addNodes(root);
		return doc;
	}

	private void addNodes(Element root) throws LicenseExpiredException {
		Element nodes = new Element("nodes");

		Collection<NodeLicense> nodeTypes = getNodeLicenses();

		for (NodeLicense nodeType : nodeTypes) {
			Element node = nodeType.getXml();
			nodes.addContent(node);
		}

		root.addContent(nodes);
	}

	private void setProducts(Element root) throws LicenseExpiredException {
		Element product = new Element("product");

		Collection<ProductLicense> productLicenses = getProductTags();

		for (ProductLicense productLicense : productLicenses) {
			String description = productLicense.getDescription();

			if (description != null) {
				product.addContent(new Comment(description));
			}

			// The tag's own name becomes the element name, so it must be a legal XML name.
			Element tag = new Element(productLicense.getName());
			product.addContent(tag);

			Element name = new Element("name");
			name.setText(productLicense.getName());
			tag.addContent(name);

			String featureValue = productLicense.getValue();

			if (featureValue != null) {
				Element value = new Element("value");
				value.setText(productLicense.getValue());
				tag.addContent(value);
			}
		}

		root.addContent(product);
	}

	private void setFeatures(Element root) throws LicenseExpiredException {
		// walk through the feature data objects and add them to the XML
		// document
		Element features = new Element("features");

		for (FeatureLicense featureLicense : getFeatures()) {
			Element feature = new Element("feature");

			String featureDescription = featureLicense.getDescription();

			if (featureDescription != null) {
				feature.addContent(new Comment(featureDescription));
			}

			Element name = new Element("name");
			name.setText(featureLicense.getName());
			feature.addContent(name);

			String featureValue = featureLicense.getValue();

			if (featureValue != null) {
				Element value = new Element("value");
				value.setText(featureLicense.getValue());
				feature.addContent(value);
			}

			features.addContent(feature);
		}

		root.addContent(features);
	}

	private void setExpirationDate(Element root) {
		// create element for the license expiration date
		Element licenseExpiration = new Element("expirationDate");

		if (expirationDate == null) {
			// A null expiration is written back as "never", which load reads as no expiry.
			licenseExpiration.setText("never");
		} else {
			licenseExpiration.setText(LicenseConstants.SDF.format(expirationDate));
		}
		// The comment is added inside the element after its text.
		licenseExpiration.addContent(new Comment("the date the license will expire"));
		root.addContent(licenseExpiration);
	}

	private void setCreationDate(Element root) {
		// create element for the license creation date
		Element licenseCreation = new Element("creationDate");
		licenseCreation.setText(LicenseConstants.SDF.format(creationDate));
		licenseCreation.addContent(new Comment("the date the license was created"));
		root.addContent(licenseCreation);
	}

	private void setCompanyName(Element root) {
		// create element for the company name
		Element companyName = new Element("companyName");
		companyName.setText(getLicenseeName());
		companyName.addContent(new Comment("the name of the company to which this license was issued"));
		root.addContent(companyName);
	}

	private void setProductName(Element root) {
		// create element for the product name
		Element productName = new Element("productName");
		productName.setText(getProductName());
		productName.addContent(new Comment("the name of the product for which this license was issued"));
		root.addContent(productName);
	}

	private void setLicenseId(Element root) {
		// create element for the license id
		Element id = new Element("id");
		id.setText(getId());
		root.addContent(id);
	}

	/**
	 * @return Returns the clustered.
	 */
	public boolean isClustered() throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		return clustered;
	}

	public String getFeatureValue(String featureName) throws LicenseExpiredException, FeatureNotLicensedException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		try {
			if (featureName.equals("maxTEnodes")) {
				// Node-based names return the raw count string, which may be "unlimited". A
				// missing node type is reported as FeatureNotLicensedException.
				return getMaxNodesAllowed("TE");
			}
			
			if (featureName.equals("maxTXnodes")) {
				return getMaxNodesAllowed("TX");
			}
		} catch (NodeTypeNotLicensedException e) {
			throw new FeatureNotLicensedException(e.toString(), e);
		}

		FeatureLicense featureLicense = features.get(featureName);

		if (featureLicense == null) {
			throw new FeatureNotLicensedException();
		}
		// This may be null when the feature has no value element.
		return featureLicense.getValue();
	}

	public String getFeatureDescription(String featureName) throws LicenseExpiredException, FeatureNotLicensedException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		FeatureLicense featureLicense = features.get(featureName);

		if (featureLicense == null) {
			throw new FeatureNotLicensedException();
		}
		return featureLicense.getDescription();
	}

	public String getProductTagValue(String name) throws LicenseExpiredException {
		if (isExpired()) {
			throw new LicenseExpiredException();
		}

		ProductLicense productLicense = productTags.get(name);

		return (productLicense == null) ? null : productLicense.getValue();
	}

	// Returns true if this is a "BASIC" product,we only have
	// ProductLicenseTag,
	// so check for tag name containing "BASIC" and if value is true.
	// if no product tag exists, yes it is the basic whatever product.
	public boolean isBasicProduct() {
		// No product tags at all counts as a basic product.
		if (productTags == null || productTags.isEmpty()) {
			return true;
		}

		for (ProductLicense productLicense : productTags.values()) {
			String name = productLicense.getName();
			String value = productLicense.getValue();

			// Any tag whose name contains "basic" in any case and whose value is "true" in any
			// case marks the product as basic.
			if (name != null && name.toLowerCase().contains("basic") && Boolean.valueOf(value)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) {
		// Exits with status 1 on bad usage or an invalid license. The outcome appears only in
		// debug logging.
		if (args.length != 1) {
			System.out.println("usage: ClusterLicense licenseFileName");
			System.exit(1);
		}

		try {
			ClusterLicense clusterLicense = new ClusterLicense(args[0]);

			if (logger.isDebugEnabled()) {
				logger.debug(args[0] + " is valid");
			}

			// Test code to detect a 'basic' product ...
			boolean isBasic = clusterLicense.isBasicProduct();

			if (logger.isDebugEnabled()) {
				logger.debug("isBasic=" + isBasic);
			}
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(args[0] + " is not valid, " + ex);
			}

			System.exit(1);
		}
	}

	/**
	 * Answers feature queries from an in-memory key map instead of the file, though construction
	 * still needs a valid, unexpired default license file.
	 */
	public static class ConfigurableLicense extends ClusterLicense {

		private Map<String, String> keys = new HashMap<String, String>();

		public ConfigurableLicense() throws IOException, InvalidLicenseException, LicenseExpiredException {
			// Loads and validates the default license file like the base class does.
			super();
		}

		public void clear() {
			keys.clear();
		}

		@Override
		public Date getCreationDate() {
			return new Date();
		}

		@Override
		public Date getExpirationDate() {
			// isExpired reads the field, not this getter, so this override does not change the
			// expiry checks.
			return new Date();
		}

		@Override
		public String getFeatureValue(String elementId) {
			if (StringUtils.isBlank(elementId)) {
				return null;
			}
			// There is no fallback to the features in the license file.
			return keys.get(elementId);
		}
		
		public void setFeatureValue(String elementId, String value) {
		  keys.put(elementId, value);
		}

		@Override
		public String getId() {
			return "Configurable License";
		}

		@Override
		public String getLicenseeName() {
			return "Config license holder";
		}

		@Override
		public boolean hasFeature(String featureName) throws LicenseExpiredException {
			// This skips the expiry check that the base class performs.
			return isEnabled(featureName);
		}

		public boolean isEnabled(String elementId) {
			if (StringUtils.isBlank(elementId)) {
				// A blank id counts as enabled.
				return true;
			}
			String result = keys.get(elementId);
			if (StringUtils.isBlank(result)) {
				return false;
			}

			try {
				// Numbers are enabled only above zero. Any other non-blank text, including
				// "false", counts as enabled.
				int res = Integer.parseInt(result);
				return res > 0;
			} catch (Exception e) {
				return true;
			}
		}
	}

}
