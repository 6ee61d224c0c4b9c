package com.elronor.collaboration.profile;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporter;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporterException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "this appears to be OK in this case")
public class ImportDirMonitor extends EventedThread {
	
	private static final Logger logger = Logger.getLogger(ImportDirMonitor.class);
	
	/**
	 * name of the autoimport subfolder
	 */
	public static final String AUTO_IMPORT_DIRNAME   = "autoImport";
	
	/**
	 * name of the reject subfolder
	 */
	public static final String REJECT_DIRNAME        = "rejected";
	
	/**
	 * name of the backup subfolder
	 */
	public static final String BACKUP_DIRNAME = "backup";
	
	/**
	 * name of the community profiles backup subfolder
	 */
	public static final String COMMUNITY_DIRNAME = "community";
	/**
	 * name of the partner profiles backup subfolder
	 */
	public static final String PARTNER_DIRNAME = "partner";
	/**
	 * name of the cpa backup subfolder
	 */
	public static final String CPA_DIRNAME = "cpa";
	
	/**
	 * The file registry name of the special profiles root directory as
	 * configured in the file registry.
	 */
	public static final String ROOT_PROFILE_DIR_REGISTRY_NAME	= "profiles";	
    /**
     * Starts paused, so nothing is polled until startConsumer is called. The flag is static, so it
     * is shared by every instance.
     */
    private static volatile boolean _paused = true;
    /**
     * Cleared after any failure in the poll loop, so the next pass runs init again and recreates
     * missing directories.
     */
    private static boolean _initialized = false;
    private static File    _dirToPoll;
    private static File    _rejectDir;
	/**
	 * The directory used to backup imported community profiles.  This will 
	 * be set based on the profile root directory and {@link #BACKUP_DIRNAME}.
	 */
	private static File _backupCommunityDir;
	/**
	 * The directory used to backup imported partner profiles.  This will 
	 * be set based on the profile root directory and {@link #BACKUP_DIRNAME}.
	 */
	private static File _backupPartnerDir;
	/**
	 * The directory used to backup imported cpas.  This will 
	 * be set based on the profile root directory and {@link #BACKUP_DIRNAME}.
	 */
	private static File _backupCpaDir;
	
	/**
	 * Milliseconds, passed straight to Thread.sleep before the first pass and after every pass.
	 */
	private long	   _sleepInterval;
	
	ImportDirMonitor(long sleepInterval) throws Exception {
		// Daemon, so this thread does not keep the JVM running on shutdown.
		setDaemon(true);
		_sleepInterval = sleepInterval;
		
	}
	
	/**
	 * initialize the polling directory
	 * if it does not exist
	 * 
	 * @throws Exception
	 */
	private synchronized static void init() throws Exception {
		if (_initialized) {
			return;
		}
		
    	// get the file registry instance
    	FileRegistry registry = FileRegistry.getInstance();   	 
    	// An InitializationException is ignored, and the registry is used in whatever state it
    	// already has.
    	try {
    		registry.initialize(ImportInterchangeProfile.DEFAULT_FILE_REGISTRY, false);
    	} catch (FileRegistry.InitializationException ex) {}
    	
		// profiles root directory
		File  _profilesDir = registry.getFile(ROOT_PROFILE_DIR_REGISTRY_NAME);
		// Only an existing plain file is rejected here. A missing root is allowed, because the
		// mkdirs calls below create the folders beneath it.
		if (_profilesDir.isFile()) {
			throw new Exception("configured profiles root directory " + _profilesDir 
					+ " is not a directory");
		}
		
		_dirToPoll = new File(_profilesDir, AUTO_IMPORT_DIRNAME);
		// The reject folder lies inside the polled folder. getFilesToImport accepts only plain
		// files, so this subfolder is never picked up as input.
		_rejectDir = new File(_dirToPoll, REJECT_DIRNAME);
		
		// Backups sit under the profiles root, outside the polled folder, so backed-up files are
		// not imported again.
		File backupDir = new File(_profilesDir, BACKUP_DIRNAME);
		_backupCommunityDir = new File(backupDir, COMMUNITY_DIRNAME);
		_backupPartnerDir = new File(backupDir, PARTNER_DIRNAME);
		_backupCpaDir = new File(backupDir, CPA_DIRNAME);
		
		
		if(_dirToPoll.isFile()) {
			throw new Exception("configured polling directory " + _dirToPoll + " is not a directory");
		}
		else if ( !(_dirToPoll.exists()) ) {
			if (! _dirToPoll.mkdirs()) {
				throw new Exception("configured polling directory " + _dirToPoll 
						+ " does not exist and cannot be created");
			}				
		}
		if (! _backupCommunityDir.exists() ) {
			if (! _backupCommunityDir.mkdirs()) {
				throw new Exception("configured community profile import backup directory " 
						+ _backupCommunityDir + " does not exist and cannot be created");
			}				
		}
		if (! _backupPartnerDir.exists() ) {
			if (! _backupPartnerDir.mkdirs()) {
				throw new Exception("configured partner profile import backup directory " 
						+ _backupPartnerDir + " does not exist and cannot be created");
			}				
		}
		if (! _backupCpaDir.exists() ) {
			if (! _backupCpaDir.mkdirs()) {
				throw new Exception("configured cpa import backup directory " 
						+ _backupCpaDir + " does not exist and cannot be created");
			}				
		}
		if (! _rejectDir.exists()) {
			if (!_rejectDir.mkdirs()) {
				throw new Exception("configured auto profile import reject directory " 
						+ _rejectDir + " does not exist and cannot be created");
			}				
		}
		_initialized = true;
	}
	
	/**
	 * pause() processing in the tread
	 */
	public void stopConsumer() {
		_paused = true;
	}
	
	/**
	 * resume() processing in the tread
	 */
    public void startConsumer() {
    	_paused = false;
    }

	/**
	 * poll the import directory until paused
	 */
	public void primRun() {
		// The first scan always waits one interval. The loop runs only while not paused, so if
		// still paused after this sleep, primRun returns without polling.
		try { Thread.sleep(_sleepInterval); } catch (Exception ex) {logger.warn(ex.getMessage());}
        while(!_paused) { 
        	try {
				// This returns at once after a successful init. After a failure it retries
				// creating the directories.
				init();
				
				if (logger.isDebugEnabled()) {
					logger.debug("looking for files to import in directory:" + _dirToPoll.getPath());
				}
				
				final File[] files = getFilesToImport();
				// listFiles returns null if the folder is missing or cannot be read. Throwing
				// resets _initialized, so init recreates it on the next pass.
				if (null == files) {
					throw new Exception("null result from directory list");
				}
				
				// continue still runs the finally block, so an empty folder is polled once per
				// interval.
				if (files.length == 0) { // nothing to do
					continue;
				}
				
				// find the party to subscribe to remote partners
				final Collection<LocalParty> localParties = getLocalParties();
				// If the local parties cannot be read, the whole pass is skipped. The files stay
				// in place and are retried on the next pass.
				if (localParties == null) {
					continue;
				}
				
				for (int i=0; i < files.length; i++) {
					// Pausing stops after the current file. The remaining files stay for a later
					// pass.
					if (_paused) break; // once paused do not keep traversing the list of (potentially long) files
					
					final int index = i;
					// Each file runs on its own EventedThread, but the join below waits for it.
					// Files are therefore handled one at a time, in the order listFiles returns
					// them.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
			                try {
								processFile(files[index], localParties);
							} catch (Exception e) {
				                logger.error("unexpected exception monitoring profile import directory", e);
				                // A failure in one file resets init, but the loop goes on with the
				                // next file.
				                _initialized = false;
							}
						}
					};
					EventedThread et = new EventedThread(runnable, "MonitoringProfileImport");
					et.start();
					
					try {
						et.join();
					} catch (InterruptedException e) {
						logger.warn("Interrupted", e);
					}
				}
			} catch (Exception e) {
                logger.error("unexpected exception monitoring profile import directory", e);
                _initialized = false;
            } finally {
                // Stop hooks and the sleep run after every pass, including passes ended by
                // continue or by an exception.
                try { runStopHooks(); Thread.sleep(_sleepInterval); } catch (Exception ex) {logger.warn(ex.getMessage());}
            }
        }
	}

	/*
	 * get a list of all of the files in the import directory
	 */
	private File[] getFilesToImport() {
		return _dirToPoll.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return (f.isFile());
            }
        });
	}
	
	private Collection<LocalParty> getLocalParties() {
		try {
			return PartyManagerFactory.getPartyManager().getLocalParties();
		} catch (Exception e) {
			logger.error("could not get list of communities to subscribe partner to: ", e);
			return null;
		} 
	}
	
	private void processFile(final File f,  final Collection<LocalParty> localParties) throws Exception {
		// The token is held for the whole import, so it is serialized with anything else that
		// takes "UI_Action_Serializer". It is returned even when the import fails.
		TokenManager.getInstance().getToken("UI_Action_Serializer");
		try {
			primProcessFile(f, localParties);
		}
		finally {
			TokenManager.getInstance().returnToken("UI_Action_Serializer");
		}
	}

	/*
	 * import a community profile, a partner profile or a cpa, depending on the root element
	 */
	private void primProcessFile(final File f,  final Collection<LocalParty> localParties) throws Exception {
		// if something bad happens send the file to the reject directory
		File targetDir = _rejectDir;
		
		try {
			// The root element name picks the importer. Any other name throws, and the file goes
			// to the reject folder.
			final Element rootElement = ImportInterchangeProfile.parse(new FileInputStream(f));
			final String rootElementName = rootElement.getName();
			if ("InterchangeCommunityProfile".equals(rootElementName)) {
				
				// A false result leaves targetDir at the reject folder.
				if(importCommunityProfile(f, rootElement)) {
					targetDir = _backupCommunityDir;
				}
				
				
			} else if ("InterchangePartnerProfile".equals(rootElementName)) {
				
				if(importPartnerProfile(f, rootElement, localParties)) {
					targetDir = _backupPartnerDir;
				}

				
			} else if ("CollaborationProtocolAgreement".equals(rootElementName)) {

				if(importCpa(f, localParties)) {
					targetDir = _backupCpaDir;
				}
			}
			else {
				throw new Exception("Cannot identify XML document as either a partner profile or a company profile.  Root element=" + rootElementName);
			}
		}
		catch (Exception e) {
			String text = "there was an exception importing the profile contained in the file:"+ f.getPath() + " - " + e.toString();
			logger.error(text, e);
			// The failure event is published only when an exception is thrown, not when an
			// importer returns false.
			Event.publish(EventType.Administration_Configuration_Party_ImportFailed, text);
			return;
		} finally {
			// Runs even after the return above. Every file is moved out of the polled folder, to
			// backup or reject, so it is not imported twice. The one exception is when 10000 names
			// are already taken.
			backupProfile(f, targetDir);
		}
	}
	
	/*
	 * import a file containing a community profile
	 */
	private boolean importCommunityProfile(final File f, Element rootElement) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Found a community profile to import:"+ f.getPath());
		}
		ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(rootElement, null, ImportMode.REPLACE, false);
		ImportExportDetails results = importer.importCommunity();
		if (results.isSuccess()) {
			if (logger.isInfoEnabled()) {
				logger.info("auto import of community profile " + f.getPath() + " was a success");
			}
			return true;
		}
		else {
			logger.error("auto import of community profile " + f.getPath() + " was not successful: " + results.getFatalMsg());
			return false;
		}
	}

	/*
	 * import a file containing a partner profile
	 * ...and subscribe the partner to all of the communities
	 */
	private boolean importPartnerProfile(final File f,  Element rootElement, final Collection<LocalParty> localParties) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Found a partner profile to import:"+ f.getPath());
		}
		// The count check runs only when the license feature is enabled. "unlimited", in any
		// letter case, skips it. Example: with a limit of 50 and 50 remote parties already
		// present, the import is aborted and the file is rejected.
		if (LicenseManager.getInstance().isEnabled("maxRemoteParties")) {
			/*
			 * the license feature values are Strings, so the limit is read as a String
			 */
			String maxRemotePartiesString = "";
			try {
				maxRemotePartiesString = LicenseManager.getInstance().getFeatureValue("maxRemoteParties");
				if (!maxRemotePartiesString.equalsIgnoreCase("unlimited")) {
					int maxRemoteParties = Integer.parseInt(maxRemotePartiesString);
					long currentRemoteParties = -1;
					/*
					 * Obtain the number of remote parties
					 */
					currentRemoteParties = PartyManagerFactory.getPartyManager().getNumberOfRemoteParties();
					if (currentRemoteParties >= maxRemoteParties) {
						logger.error("maximum number of trading partners (" + maxRemoteParties + ") " +
						"is exceeded (current number of remote parties is " + currentRemoteParties + "), import aborted");
						return false;
					}
				}
			} catch (NumberFormatException nfe) {
				// A value that is not a number is only logged, and the import still goes ahead
				// with no limit applied.
				logger.error("maximum number of remote partners is: "+maxRemotePartiesString );
			}
		}
		
		ImportIpp importer = new ImportIpp(rootElement, f, false);
		ImportExportDetails results = importer.importProfile(ImportMode.REPLACE, localParties, null, true);
		if (results.isSuccess()) {
			if (logger.isInfoEnabled()) {
				logger.info("auto import of partner profile from file " + f.getPath() + " was a success");
			}
			return true;
		}
		else {
			logger.error("auto import of partner profile " + f.getPath() + " was not successful: " + results.getFatalMsg());
			return false;
		}
	}
	
	/*
	 * import a cpa file for the local party named in it
	 */
	private boolean importCpa(File f,  final Collection<LocalParty> localParties) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Found a CPA to import: " + f.getPath());
			}

			final CPPAImporter importer = new CPPAImporter(f.getPath());

			// Entries 0 and 1 of the CPA party names are read, so there must be at least two. The
			// first local party matching either name wins, which follows the iteration order of
			// localParties.
			LocalParty theLocalParty = findMatchingLocalParty(importer.getPartyNames(), localParties);

			if(theLocalParty == null){
				logger.error("No local party found in cpa: " + f.getPath());
				return false;
			}
			
			importCPA(importer, theLocalParty);
			
		} catch (CPPAImporterException e) {
			logger.error("Error importing CPA: " + f.getPath(), e);
			// Only these two exception types roll back here and return false. Any other exception
			// reaches primProcessFile, and the file is rejected.
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			return false;
		} 
		catch(CPPAParserException e) {
			logger.error("Error importing CPA: " + f.getPath(), e);
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			return false;
		}

		return true;
	}

	private LocalParty findMatchingLocalParty(String twoPartiesFromCPA[], final Collection<LocalParty> localParties) {
		LocalParty theLocalParty = null;
		
		for(LocalParty localParty: localParties) {
			String localPartyName = localParty.getPartyName();
			if(localPartyName.equals(twoPartiesFromCPA[0]) || localPartyName.equals(twoPartiesFromCPA[1])) {
				theLocalParty = localParty;
				break;
			}
		}
		return theLocalParty;
	}

	private void importCPA(CPPAImporter importer, LocalParty theLocalParty)
			throws CPPAImporterException {
		// Grab the entity manager and start the transaction
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		// The transaction is committed only if both steps succeed. On CPPAImporterException the
		// caller rolls it back.
		entityManager.getTransaction().begin();
		
		//start the import
		importer.importCPA(theLocalParty.getPartyName());
		// authorize the remote party for the local party
		((LocalParty)importer.getLocalParty()).addAuthorizedParty(importer.getRemoteParty());
		
		// Make sure everything is flushed to the DB
		entityManager.getTransaction().commit();
	}
	
	/**
	 * moves a profile to a targetDirectory with a unique name, 
	 * starting with srcFile's name and appended by an integer value, if needed
	 * the algorithm: appends 1 to srcFile's name, and checks for existence, 
	 * then 2 and so on. After 10000 attempts the file is left where it is.
	 * @param srcFile
	 * @param targetDir
	 * @throws Exception
	 */
	private void backupProfile(File srcFile, File targetDir) throws Exception {
		// 10000 duplicates max
		// to make sure endless monitoring does not create faulty behavior
		final int max = 10000;
				
		// all set
		File targetFile = null;
		// Example: for a.xml, when a.xml and a.xml.1 already exist in targetDir, the file is moved
		// to a.xml.2.
		int idx = 0;

		// After 10000 taken names the file stays in the polled folder and is picked up again on
		// the next pass.
		while (idx < max) {
			String fileName = (idx == 0) ? srcFile.getName() : srcFile.getName() + '.' + idx;

			targetFile = new File(targetDir, fileName);
			if (!targetFile.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("moving profile file to " + targetFile);
				}
				
				FileUtil.move(srcFile, targetFile, true);

				break;
			}
			else {
				idx++;
			}
		}
	}
}
