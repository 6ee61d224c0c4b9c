/*
 * Compares a baseline snapshot of an install tree with a fresh walk of the current tree. It
 * reports each relative path as the same on both sides, different, or present on one side only.
 * main builds an instance whose go method parses options into instance fields and then runs
 * processSnapshot, which reads those fields. The baseline is either loaded from a snapshot file in
 * the current target's bin folder or rebuilt by walking a previous installation tree. Both trees
 * are TreeMaps keyed by relative path, and their keys are merged into SnapshotDifference entries
 * that go to a report file, the logger or both.
 */
package com.elronor.common.upgrade.upgradecomparetool;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A command line tool that can be used to compare an existing snapshot taken
 * at the time of a product install with a snapshot generated at the time of an
 * upgrade installation.
 * 
 */
public class SnapshotComparisonTool {

	/** The logger to use for log messages. */
	private static final Logger logger = Logger
			.getLogger(SnapshotComparisonTool.class);

	/**
	 * Program name printed at the start of the usage text.
	 */
	private static final String PROG_NAME = "SnapshotComparisonTool";

	// The set of folders that will be excluded from the search. All relative
	// paths include starting and ending separators.
	private TreeSet<String> folders = new TreeSet<String>();

	/**
	 * Set by -listOnly: report lines go to the logger at info level and no output file is opened.
	 */
	private boolean listOnly = false;

	/**
	 * Set by -strict: unchanged items are left out of the report, and current folders absent from
	 * the old snapshot are not walked.
	 */
	private boolean strict = false;

	/**
	 * Exactly one of this and usePreviousTree must be set, which processArgs enforces with an
	 * exclusive-or check after parsing.
	 */
	private boolean useCurrentTree = false;

	private boolean usePreviousTree = false;

	private boolean verbose = false;

	private boolean rawTimes = false;

	/**
	 * Set by -force: the output file is opened without asking SnapshotHelper.verifyOutput first.
	 */
	private boolean force = false;

	/**
	 * Snapshot file looked up in the bin folder of the current target when -useCurrentTree is
	 * given; replaced by -input.
	 */
	private String snapshotOutputName = "cycloneInstallation.txt";

	/**
	 * Report file name, resolved by SnapshotHelper.getOutputFile against the current target;
	 * replaced by -output.
	 */
	private String snapshotComparisonName = "cycloneComparison.txt";

	/**
	 * This program is intended to be used to generate a snapshot comparison
	 * report.
	 * 
	 * @param args
	 *            the arguments
	 * 
	 * @throws IOException
	 *             the IO exception
	 */
	public static void main(String[] args) throws IOException {
		(new SnapshotComparisonTool()).go(args);
	}

	/**
	 * Instances are only created by main.
	 * 
	 */
	private SnapshotComparisonTool() {
		// default constructor override
	}

	/**
	 * Parsing must finish first because processSnapshot and the methods it calls read the option
	 * fields that processArgs sets.
	 */
	private void go(String[] args) throws IOException {
		if (logger.isInfoEnabled()) {
			logger.info("This program generates a snapshot comparison report");
		}

		// Any parse error or help request exits the JVM inside this call, so processSnapshot runs
		// only with accepted options.
		processArgs(args);

		processSnapshot();
	}

	/**
	 * Options match case-insensitively, except "-?", which must match exactly. Options that take a
	 * value are passed i++ so that i lands on the value and the loop's own increment moves past
	 * it.
	 */
	private void processArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// First we check for application specific options

			if (arg.startsWith("-")) {
				if (arg.equalsIgnoreCase("-input")) {
					// getNextArg receives the option's index; the post-increment leaves i on the
					// value, so it is not parsed again as an option.
					snapshotOutputName = getNextArg(args, i++);
				} else if (arg.equalsIgnoreCase("-output")) {
					snapshotComparisonName = getNextArg(args, i++);
				} else if (arg.equalsIgnoreCase("-exclude")) {
					// The value is wrapped in separators because recurse excludes a folder only
					// when its subfolder string is found exactly in this set.
					String folder = SnapshotHelper.getFileSeparator()
							+ getNextArg(args, i++)
							+ SnapshotHelper.getFileSeparator();
					folders.add(folder);
				} else if (arg.equalsIgnoreCase("-listOnly")) {
					listOnly = true;
				} else if (arg.equalsIgnoreCase("-strict")) {
					strict = true;
				} else if (arg.equalsIgnoreCase("-useCurrentTree")) {
					useCurrentTree = true;
				} else if (arg.equalsIgnoreCase("-usePreviousTree")) {
					usePreviousTree = true;
				} else if (arg.equalsIgnoreCase("-verbose")) {
					verbose = true;
				} else if (arg.equalsIgnoreCase("-force")) {
					force = true;
				} else if (arg.equalsIgnoreCase("-rawTimes")) {
					rawTimes = true;
				} else if (arg.equalsIgnoreCase("-sdf")) {
					// The following non-option arguments are joined with single spaces, so "-sdf
					// yyyy-MM-dd HH:mm" yields "yyyy-MM-dd HH:mm", while i moves only onto the
					// first part here.
					String sdfFormat = getNextSDFArg(args, i++);

					// A format that SnapshotHelper rejects prints the usage text and exits.
					if (!SnapshotHelper.setSDF(sdfFormat)) {
						help();
					} else {
						// This skips the remaining arguments of the format. For the two-part
						// example, i moves one further and the loop's i++ moves past "HH:mm".
						while ((i + 1 < args.length) && !args[i + 1].startsWith("-")) {
							i++;
						}
					}
				} else if (arg.equals("-?") || arg.equalsIgnoreCase("-help")) {
					help();
				} else {
					// An unknown option is reported, but parsing continues with the next argument.
					logStdout("Unknown option: " + arg);
				}
			} else {
				// A bare word is never accepted: "?" or "help" shows the usage text, and anything
				// else shows it with an error. Both paths exit the JVM.
				if (arg.equals("?")||arg.equalsIgnoreCase("help")) {
					help();
				}
				help("Unexpected extra argument: " + arg);
			}
		}

		// The exclusive-or is false when both flags or neither are given, so exactly one tree
		// choice passes.
		if (!(useCurrentTree ^ usePreviousTree)) {
			help("One of the mandatory values "
					+ "-useCurrentTree or -usePreviousTree must be supplied.");
		}
	}

	private void help() {
		help(null);
	}

	/**
	 * Prints an optional message and the usage text, then ends the JVM with status 0, so callers
	 * never continue after it. The default file names shown are the current field values, so they
	 * reflect any -input or -output already parsed.
	 */
	private void help(String msg) {
		if (msg != null) {
			logStdout(msg);
		}
		logStdout("Usage: " + PROG_NAME
				+ " [-useCurrentTree | -usePreviousTree] <-listOnly>");
		logStdout("         <-strict> <-exclude subFolder> <-input fileName> "
				+ "<-output fileName>");
		logStdout("         <-verbose> <-rawTimes> <-sdf simpleDateFormat> "
				+ "<-force>");
		logStdout("  One of the choices -useCurrentTree or -usePreviousTree "
				+ "must be included");
		logStdout("  to indicate if the snapshot comparison is to be performed "
				+ "against the");
		logStdout("  current product (-useCurrentTree) or against a previous "
				+ "installation");
		logStdout("  tree (-usePreviousTree) selected at install time for the "
				+ "current product.");
		logStdout("  If the -listOnly flag is used full processing will be performed "
				+ "but no file");
		logStdout("  output will be generated and the results will be sent to "
				+ "the logger file.");
		logStdout("  If the -strict flag is used only differing items or missing "
				+ "previous items");
		logStdout("  will be output.");

		logStdout("  The -exclude flag describes relative folders from the CWD root "
				+ "to ignore.");

		logStdout("  If not specified, the input filename " + snapshotOutputName
				+ " will be used.");
		logStdout("  If specified with the -input flag, the input filepath/filename "
				+ "is relative");
		logStdout("  to the resolved CWD/bin folder.");
		logStdout("  If not specified, the output filename "
				+ snapshotComparisonName + " will be used.");
		logStdout("  If specified with the -output flag, the output "
				+ "filepath/filename is relative");
		logStdout("  to the CWD/bin folder.");
		logStdout("  The -force flag causes an existing output file to be "
				+ "overwritten.");
		logStdout("  If the -rawTimes flag is the generated output will log "
				+ "clock tics for time");
		logStdout("  stamps and not use formatted dates.");
		logStdout("  If the -verbose flag is used matching and single items in the "
				+ "search");
		logStdout("  results will also include their size and time stamp information.");
		logStdout("  The -sdf flag allows the SimpleDateFormat descriptor used for the "
				+ "output");
		logStdout("  timestamp formatting to be changed.");
		System.exit(0);
	}

	private void logStdout(String msg) {
		System.out.println(msg);
	}

	/**
	 * Echoes to standard output and also to the log4j logger when info is enabled.
	 */
	private void logBoth(String msg) {
		System.out.println(msg);
		if (logger.isInfoEnabled()) {
			logger.info(msg);
		}
	}

	/**
	 * If no argument follows, help exits the JVM, so the array access below is reached only with
	 * an index in range.
	 */
	private String getNextArg(String[] args, int currentArgIndex) {
		String result = null;

		// Check to see if we have enough parameters.
		int nextArgNum = currentArgIndex + 1;
		if (nextArgNum >= args.length) {
			help("Missing argument following: " + args[currentArgIndex]);
		}

		// Calculate the next parameter
		result = args[nextArgNum];
		return result;
	}

	/*
	 * Collect the valid SDF parameter from the user commandline inputs.
	 */
	private String getNextSDFArg(String[] args, int currentArgIndex) {
		// Collects consecutive arguments after the option until one starts with "-" or the array
		// ends. At least one part is required, otherwise help exits. The caller skips the extra
		// parts with its own loop.
		int nextArgNum = currentArgIndex;
		int foundArgNum = 0;
		boolean done = false;
		String sdfFormatString;
		StringBuilder buf = new StringBuilder();

		while (!done) {
			nextArgNum++;
			// Running past the end is an error only before any part has been found; after that it
			// just ends the scan.
			if (nextArgNum >= args.length) {
				if (foundArgNum == 0) {
					help("Missing argument following: " + args[currentArgIndex]);
				} else {
					done = true;
				}
			}
			if (!done) {
				String argPart = args[nextArgNum];

				// A leading dash marks the next option, which is left for processArgs; continue
				// re-tests the loop condition, which is now false.
				if (argPart.startsWith("-")) {
					done = true;
					continue;
				}
				if (foundArgNum > 0) {
					buf.append(" ");
				}
				buf.append(argPart);
				foundArgNum++;
			}
		}

		sdfFormatString = buf.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("found sdf string in " + foundArgNum + " parts is: "
					+ sdfFormatString);
		}

		return sdfFormatString;
	}

	/**
	 * Builds the old tree, walks the current target into a new tree, merges both into differences
	 * and writes them out. Nothing is compared when the current directory or the needed previous
	 * directory is null.
	 */
	private void processSnapshot() {
		boolean valid;
		File currentDir = SnapshotHelper.getMyDirectory();

		if (currentDir != null) {
			logBoth("Current target: " + currentDir.getAbsolutePath());
		}
		File previousDir = null;

		// With -usePreviousTree the baseline is the upgrade directory from SnapshotHelper; when
		// that is null, the problem is reported and no comparison runs.
		if (!useCurrentTree) {
			previousDir = SnapshotHelper.getUpgradeDirectory();

			if (previousDir != null) {
				logBoth("Previous target: " + previousDir.getAbsolutePath());
			}
		}

		File searchDir = null;

		if (useCurrentTree) {
			searchDir = currentDir;
		} else if (previousDir == null) {
			logBoth("No valid previous target found to compare against!");
		} else {
			searchDir = previousDir;
		}

		if (searchDir != null && currentDir != null) {
			TreeMap<String, SnapshotItem> oldTree;
			TreeMap<String, SnapshotDifference> tm;

			tm = new TreeMap<String, SnapshotDifference>();

			oldTree = new TreeMap<String, SnapshotItem>();

			valid = false;

			// A reference comparison is enough here, because searchDir is assigned currentDir
			// itself only in the -useCurrentTree branch.
			if (searchDir == currentDir) {
				logBoth("Searching previous target " + searchDir
						+ " to find previous snapshot");
				valid = readOldTree(searchDir, oldTree);
			} else {
				logBoth("Searching previous target " + previousDir
						+ " to recreate previous snapshot");

				// The old tree argument is null here, so strict folder filtering does not apply
				// while the baseline is rebuilt.
				recurse(previousDir, oldTree, "", null);

				valid = true;
			}

			if (valid) {
				logBoth("Previous snapshot contains " + oldTree.size()
						+ " items");
				TreeMap<String, SnapshotItem> newTree = new TreeMap<String, SnapshotItem>();

				logBoth("Searching current target " + currentDir
						+ " to generate current snapshot");

				// The old tree is passed so that, in strict mode, current folders missing from the
				// baseline are not walked.
				recurse(currentDir, newTree, "", oldTree);

				logBoth("New snapshot contains " + newTree.size() + " items");

				// First build the potential output TreeMap of differences from
				// the current filesystem snapshot
				for (Object o : oldTree.keySet()) {
					String foundItem = (String) o;
					SnapshotItem si = oldTree.get(foundItem);
					// Each matched key is removed from newTree, so after this loop newTree holds
					// only current-only items. For example, old {a,b} and new {b,c} give a as
					// previous-only, b as a pair and c as current-only.
					if (newTree.containsKey(foundItem)) {
						saveSnapCompareItem(foundItem, si, newTree
								.get(foundItem), tm);
						newTree.remove(foundItem);
					} else {
						saveSnapCompareItem(foundItem, si, null, tm);
					}
				}
				for (Object o : newTree.keySet()) {
					String foundItem = (String) o;
					SnapshotItem si = newTree.get(foundItem);
					saveSnapCompareItem(foundItem, null, si, tm);
				}

				// Next, output the results to the logger and potentially to a
				// file.
				logBoth("Comparison found " + tm.size()
						+ " total snapshot items");
				long strictCounter = 0;
				// A relative path is resolved against the bin folder of the current target.
				File currentOutput = SnapshotHelper.getOutputFile(currentDir, snapshotComparisonName);
				// ps stays null under -listOnly, when verifyOutput returns false without -force,
				// or when opening the file fails; the items are still processed and logged.
				PrintStream ps = null;
				try {
					if (!listOnly) {
						if (force || SnapshotHelper.verifyOutput(currentOutput)) {
							ps = new PrintStream(new BufferedOutputStream(
									new FileOutputStream(currentOutput)));
						}
					}
				} catch (IOException iox) {
					logBoth("Error creating output file: "
							+ snapshotComparisonName);
				}
				if (ps != null) {
					logBoth("Results written to "
							+ currentOutput.getAbsolutePath());
				}

				for (Object o : tm.keySet()) {
					String foundItem = (String) o;
					SnapshotDifference sd = tm.get(foundItem);

					// Invalid entries, such as a path that is a file on one side and a folder on
					// the other, are logged and still reported.
					if (!sd.getIsValid()) {
						logBoth("Error processing item " + sd.getRelPath()
								+ ": " + sd.getErrMsg());
					}

					// strictCounter counts only the emitted lines, so under -strict it is the
					// number of differing or one-sided items.
					if (strict && sd.getIsSame()) {
						continue;
					}

					strictCounter++;
					String anItem = sd.toString(verbose, rawTimes);

					// In list-only mode each line goes to the logger at info level; otherwise it
					// is logged only at debug level and printed to the file when one is open.
					if (listOnly) {
						logger.info(anItem);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(anItem);
						}

						if (ps != null) {
							ps.println(anItem);
						}
					}
				}

				if (strict && ps != null) {
					logBoth("Output included " + strictCounter
							+ " different items");
				}
				// Closing flushes the buffered stream; without it the tail of the report could
				// stay unwritten.
				if (ps != null) {
					ps.close();
				}
			}
		}
	}

	/**
	 * Returns true once the file has been read to the end, even if some lines were malformed.
	 * Returns false when the bin folder or the file is missing, or when an IOException occurs.
	 * Each entry is added with searchDir as its root.
	 */
	private boolean readOldTree(File searchDir,
			TreeMap<String, SnapshotItem> oldTree) {
		boolean results = false;
		/*
		 * The previous snapshot file is expected in the bin folder of the
		 * search directory.
		 */
		File srcBin = new File(searchDir, "bin");

		if (srcBin.exists()) {
			File srcSnapshotFile = new File(srcBin, snapshotOutputName);
			if (srcSnapshotFile.exists()) {
				String oldFile = srcSnapshotFile.getAbsolutePath();
				logBoth("Processing old snapshot file " + oldFile);
				BufferedReader br = null;

				try {
					// read the file, extracting the path, time and size of
					// each entry into an old TreeMap for further processing.
					br = new BufferedReader(new FileReader(srcSnapshotFile));

					String tokenLine;

					while ((tokenLine = br.readLine()) != null) {
						// The last two tokens are time and size, and the path is everything before
						// the time token, so paths with spaces survive. For example, "bin/my
						// file.txt 1000 42" gives size 42, time 1000 and path "bin/my file.txt",
						// where the -1 drops the separating space.
						String[] subs = tokenLine.split("\\s");

						if (subs.length >= 3) {
							int items = subs.length;
							long tokenSize;
							long tokenTime;
							String tokenPath;

							items--;
							tokenSize = Long.valueOf(subs[items]);
							items--;
							tokenTime = Long.valueOf(subs[items]);
							tokenPath = tokenLine.substring(0, tokenLine
									.lastIndexOf(subs[items]) - 1);

							oldTree.put(tokenPath, new SnapshotItem(tokenPath,
									searchDir, tokenTime, tokenSize));
						} else {
							logBoth("Error reading old snapshot file for: "
									+ tokenLine);
						}
					}
					results = true;
				} catch (IOException iox) {
					logBoth("Old snapshot file IO error: " + iox);
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException iox) {
						// ignored
					}
				}
			} else {
				logBoth("Old snapshot file ("
						+ srcSnapshotFile.getAbsolutePath()
						+ ") is not valid or not found!");
			}
		} else {
			logBoth("Old snapshot root folder (" + srcBin.getAbsolutePath()
					+ ") is not valid or not found!");
		}

		return results;
	}

	/**
	 * Adds the folder curRoot/subFolder and everything below it to tm. curRoot stays fixed
	 * throughout the recursion, and each child folder's key from searchFolder becomes the next
	 * subFolder. subFolder is "" for the root.
	 */
	private void recurse(File curRoot, TreeMap<String, SnapshotItem> tm,
			String subFolder, TreeMap oldTree) {
		boolean skipThisFolder = false;

		if (folders.contains(subFolder)) {
			skipThisFolder = true;
		}

		StringBuilder buf = new StringBuilder();

		if (skipThisFolder) {
			buf.append("Skipping ");
		} else {
			buf.append("Searching ");
		}

		File targRoot = new File(curRoot, subFolder);

		buf.append("current ");

		buf.append(targRoot.getAbsolutePath());

		logger.info(buf.toString());

		// An excluded folder is logged, but neither it nor anything below it is added.
		if (skipThisFolder) {
			return;
		}

		// In strict mode, folders that are not in the old snapshot are
		// ignored.
		if (strict && oldTree != null) {
			String key = SnapshotHelper.getRelativeKey(curRoot, targRoot, true);

			// Returning here drops the whole subtree of the new folder, because its children are
			// never listed.
			if (!oldTree.containsKey(key)) {
				StringBuilder bufIg = new StringBuilder();
				bufIg.append("Ignoring new current ");
				bufIg.append(targRoot.getAbsolutePath());

				if (logger.isInfoEnabled()) {
					logger.info(bufIg.toString());
				}
				return;
			}
		}
		saveSearchItem(curRoot, targRoot, tm);

		TreeMap curChildren = SnapshotHelper.searchFolder(curRoot, targRoot);

		// We process all of the objects in this folder that are not folders
		// first.
		for (Object o : curChildren.keySet()) {
			String foundItem = (String) o;
			// Files are handled before subfolders; this affects only the order of logging and
			// recursion, since tm keeps its keys sorted.
			File fd = (File) curChildren.get(foundItem);
			if (!fd.isDirectory()) {
				saveSearchItem(curRoot, fd, tm);
			}
		}

		// Then we process any folders contained in this folder.
		for (Object o : curChildren.keySet()) {
			String foundItem = (String) o;
			File fd = (File) curChildren.get(foundItem);
			if (fd.isDirectory()) {
				recurse(curRoot, tm, foundItem, oldTree);
			}
		}
	}

	private void saveSearchItem(File newRoot, File targRoot,
			TreeMap<String, SnapshotItem> tm) {
		// Uses the same getRelativeKey call as the strict check in recurse, so both lookups agree.
		// A later put with the same key replaces the earlier item.
		String key = SnapshotHelper.getRelativeKey(newRoot, targRoot, true);

		tm.put(key, new SnapshotItem(key, targRoot));
	}

	private void saveSnapCompareItem(String key, SnapshotItem oldItem,
			SnapshotItem newItem, TreeMap<String, SnapshotDifference> tm) {

		// Either item may be null for a one-sided path, and SnapshotDifference records which side
		// it came from.
		tm.put(key, new SnapshotDifference(key, oldItem, newItem));
	}
}
