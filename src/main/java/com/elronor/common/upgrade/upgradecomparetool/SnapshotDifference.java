/*
 * Records how one relative path compares between the previous and current snapshots, and renders
 * the result as one report line. The constructor works out presence on each side, whether the path
 * is a folder, and whether size and time match. toString builds a tag and a sentence from those
 * fields. Construction never throws: problems are stored as an error message and leave the entry
 * invalid.
 */
package com.elronor.common.upgrade.upgradecomparetool;

public class SnapshotDifference {
	private boolean isFolder = false;

	private boolean isInOldPath = false;

	private boolean isInNewPath = false;

	private boolean isSameSize = false;

	private boolean isSameTime = false;

	private long oldTime;

	private long newTime;

	private long oldSize;

	private long newSize;

	private String relPath;

	private String namedObject;

	private String oldPath;

	private String newPath;

	private boolean isValid = false;

	private String errMsg = null;

	/**
	 * Stored by toString(boolean, boolean) and reused by any later plain toString call on this
	 * object.
	 */
	private boolean verbose = false;

	private boolean rawTimes = false;

	public SnapshotDifference(String relName, SnapshotItem oldObj, SnapshotItem newObj) {

		// Any exception raised while reading the items is caught and stored in errMsg, so isValid
		// stays false.
		try {
			relPath = relName;

			if (oldObj != null) {
				isInOldPath = true;
				oldPath = oldObj.getFullPath();
				oldTime = oldObj.getTime();
			}

			if (newObj != null) {
				isInNewPath = true;
				newPath = newObj.getFullPath();
				newTime = newObj.getTime();
			}

			if (isInOldPath && isInNewPath) {
				// Folder pairs count as equal in size, so a folder pair is Same exactly when its
				// two times match; the size fields stay 0.
				if (oldObj.isDirectory() && newObj.isDirectory()) {
					isFolder = true;
					isSameSize = true;
					if (oldTime == newTime) {
						isSameTime = true;
					}
				} else if (!oldObj.isDirectory() && !newObj.isDirectory()) {
					oldSize = oldObj.getSize();
					newSize = newObj.getSize();

					if (oldSize == newSize) {
						isSameSize = true;
					}
					if (oldTime == newTime) {
						isSameTime = true;
					}
				} else {
					// A file on one side and a folder on the other leaves both match flags false
					// and makes the entry invalid.
					errMsg = "Old and New objects are not of same type for "
							+ oldPath + " and " + newPath;
				}
				namedObject = oldObj.getName();
			} else if (isInOldPath) {
				namedObject = oldObj.getName();
				if (oldObj.isDirectory()) {
					isFolder = true;
				} else {
					oldSize = oldObj.getSize();
				}
			} else if (isInNewPath) {
				namedObject = newObj.getName();
				if (newObj.isDirectory()) {
					isFolder = true;
				} else {
					newSize = newObj.getSize();
				}
			} else {
				errMsg = "At least one valid object must be supplied";
			}
		} catch (Exception e) {
			errMsg = "Error analyzing differences: " + e.toString();
		}

		// isValid is set only when no error message was recorded.
		if (errMsg == null) {
			isValid = true;
		}
	}

	public boolean getIsValid() {
		return isValid;
	}

	public boolean getIsDual() {
		return isInOldPath && isInNewPath;
	}

	public boolean getIsSame() {
		return isSameSize && isSameTime;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getRelPath() {
		return relPath;
	}

	public String getName() {
		return namedObject;
	}

	public String toString(boolean verbose, boolean rawTimes) {
		// The flags are kept in fields before delegating, so they persist on this object.
		this.rawTimes = rawTimes;
		this.verbose = verbose;

		return toString();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		// Tag example: old time 200 and new time 100 with sizes 10 and 20 gives
		// "<Diff-PrevNewer-CurBigger> ".
		if (getIsDual()) {
			if (getIsSame()) {
				buf.append("<Same> ");
			} else {
				buf.append("<Diff");

				if (!isSameTime) {
					if (oldTime > newTime) {
						buf.append("-PrevNewer");
					} else {
						buf.append("-CurNewer");
					}
				}

				if (!isSameSize) {
					if (oldSize > newSize) {
						buf.append("-PrevBigger");
					} else {
						buf.append("-CurBigger");
					}
				}
				buf.append("> ");
			}
		} else {
			buf.append("<Only");

			if (isInOldPath) {
				buf.append("-Prev");
			}

			if (isInNewPath) {
				buf.append("-Cur");
			}
			buf.append("> ");
		}

		buf.append(relPath).append(" ").append(namedObject);

		if (isFolder) {
			buf.append(" is a folder");
		} else {
			buf.append(" is a file");
		}

		buf.append(" that exists ");

		if (getIsDual()) {
			buf.append("in ");

			// When both full paths are equal, the path is printed once without the words "old" and
			// "new".
			if (!oldPath.equals(newPath)) {
				buf.append("old ");
			}

			buf.append(oldPath);

			if (!oldPath.equals(newPath)) {
				buf.append(" and new ").append(newPath);
			}

			if (getIsSame()) {
				if (verbose) {
					buf.append(" and has time of ");
					if (rawTimes) {
						buf.append(oldTime);
					} else {
						buf.append(SnapshotHelper.convertDate(oldTime));
					}
					if (!isFolder) {
						buf.append(" and size of ").append(oldSize);
					}
				}
			} else {
				buf.append(" and has ");
				if (!isSameTime) {
					buf.append("old time of ");
					if (rawTimes) {
						buf.append(oldTime);
					} else {
						buf.append(SnapshotHelper.convertDate(oldTime));
					}
					buf.append(" and new time of ");
					if (rawTimes) {
						buf.append(newTime);
					} else {
						buf.append(SnapshotHelper.convertDate(newTime));
					}
				}

				// The joiner appears only when both time and size differ, which keeps the two
				// clauses separated.
				if (!isSameTime && !isSameSize) {
					buf.append(" along with ");
				}

				if (!isSameSize) {
					buf.append("old size of ").append(oldSize);
					buf.append(" and new size of ").append(newSize);
				}
			}
		} else {
			// A valid one-sided entry sets exactly one of the two flags, so exactly one location
			// clause follows.
			buf.append("only in ");

			if (isInOldPath) {
				buf.append("previous location ").append(oldPath);
				if (verbose) {
					buf.append(" and has time of ");
					if (rawTimes) {
						buf.append(oldTime);
					} else {
						buf.append(SnapshotHelper.convertDate(oldTime));
					}
					if (!isFolder) {
						buf.append(" and size of ").append(oldSize);
					}
				}
			}
			if (isInNewPath) {
				buf.append("current location ").append(newPath);
				if (verbose) {
					buf.append(" and has time of ");
					if (rawTimes) {
						buf.append(newTime);
					} else {
						buf.append(SnapshotHelper.convertDate(newTime));
					}
					if (!isFolder) {
						buf.append(" and size of ").append(newSize);
					}
				}
			}
		}

		return buf.toString();
	}
}
