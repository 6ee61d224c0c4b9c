/*
 * Holds the values that FTP commands in a session pass to one another: directories, file paths,
 * listings, the server's modification time and size for a file, restart and delete flags, and
 * transfer statistics. One command stores a value and a later command reads it, so the values are
 * only meaningful after the command that fills them has run. For example, setMdTm should run
 * before getReceiveTempFile, and setSend before getSendOrReceiveFilePath. Fields are plain and
 * unsynchronized, so one instance serves one command sequence.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;

import java.io.File;

/**
 * Contains variables to share between and evaluate across FTP commands.
 */
public class CommandState {
	private int dataPort;
    private String listDir;
	private String pwdDir;
	private String cwdDir;
    private File receiveTempDir;
    private String[] fileList;
    private String[] dirList;
	private String hostFilePath = "";
	private String hostTempFile;
	private VirtualData data;
	/**
	 * Empty until setMdTm runs, so a receive temp file named before MDTM has no time prefix and
	 * starts with an underscore.
	 */
	private String mdTm = "";
    /**
     * The default "0" lets getSizeBytes return 0 before any size has been stored.
     */
    private String sizeBytesStr = "0";  // needs to be a String since long primitive data type cannot be set to null since it's set by SIZE Ftp command
    private boolean restartable;
	private boolean restartRequested;
	private long restartPos;
	private boolean send;
    private boolean doDelete = false;  // by default do not execute DELE command since ftpsend, ftprec, etc. do NOT need to delete target file on server
    private boolean fileNotFound = false;
    private boolean isAccountNeeded = false;
    private long bytesTransferred;
    private long bytesPerSec;
	
    public int getDataPort() {
        return dataPort;
    }

    public void setDataPort(int dataPort) {
        this.dataPort = dataPort;
    }

	public String getPwdDir() {
		return pwdDir;
	}
	
	public void setPwdDir(String pwdDir) {
		this.pwdDir = pwdDir;
	}
	
	public String getCwdDir() {
		return cwdDir;
	}
	
	public void setCwdDir(String cwdDir) {
		this.cwdDir = cwdDir;
	}

    public String getListDir() {
        return listDir;
    }

    public void setListDir(String listDir) {
        this.listDir = listDir;
    }

    public String[] getFileList() {
        return fileList;
    }

    public void setFileList(String[] fileList) {
        this.fileList = fileList;
    }

    public String[] getDirList() {
        return dirList;
    }

    public void setDirList(String[] dirList) {
        this.dirList = dirList;
    }

    public String getHostFilePath() {
		return hostFilePath;
	}
	
	public void setHostFilePath(String hostFilePath) {
		this.hostFilePath = hostFilePath;
	}
	
	public String getHostTempFilePath() {
		return hostTempFile;
	}
	
	public void setHostTempFilePath(String hostTempFilePath) {
		this.hostTempFile = hostTempFilePath;
	}
	
	public String getSendOrReceiveFilePath() {
		// A send uses the temporary host path and a receive uses the real host path, so the
		// direction must be set before this is called.
		return isSend() ? getHostTempFilePath() : getHostFilePath();
	}
	
	public VirtualData getData() {
		return data;
	}
	
	public void setData(VirtualData data) {
		this.data = data;
	}
	
	public String getMdTm() {
		return mdTm;
	}
	
	public void setMdTm(String mdTm) {
		// Trimming strips whitespace around the reply text; a null argument throws
		// NullPointerException.
		this.mdTm = mdTm.trim();
	}

    public long getSizeBytes() {
        // Long.parseLong throws NumberFormatException if the stored text is not a plain integer,
        // such as "12 bytes".
        return Long.parseLong(sizeBytesStr);
    }

    public void setSizeBytes(String sizeBytes) {
        this.sizeBytesStr = sizeBytes.trim();
    }

	public boolean isRestartable() {
		// MdTm skips itself when this is false and clears it when its own execution fails with a
		// TransportException.
		return restartable;
	}
	
	/**
	 * Noting commands that have indicated that the host in use is "restartable".
	 */
	public void setRestartable(boolean restartable) {
		this.restartable = restartable;
	}

	public boolean restartRequested() {
		return restartRequested;
	}
	
	/**
	 * Relating to downloads, noting that restarting / resuming a download is now being requested 
	 */
	public void setRestartRequested(boolean restartRequested) {
		this.restartRequested = restartRequested;
	}
	
	public long getRestartPos() {
		return restartPos;
	}
	
	public void setRestartPos(long restartPos) {
		this.restartPos = restartPos;
	}
	
	public boolean isSend() {
		// The field defaults to false, so a new state counts as a receive until setSend(true) is
		// called.
		return send;
	}
	
	public boolean isReceive() {
		return !send;
	}
	
	public void setSend(boolean send) {
		this.send = send;
	}
	
	public File getReceiveTempDir() {
		return receiveTempDir;
	}
	
	public void setReceiveTempDir(File receiveTempDir) {
		this.receiveTempDir = receiveTempDir;
	}
	
	/**
	 * The temp name joins the MDTM value, an underscore and the host file's name split on '/';
	 * with mdTm "X" and name "a.txt" the file is receiveTempDir/X_a.txt.
	 */
	public File getReceiveTempFile() {
		String filename = FileUtil.getName(getHostFilePath(), '/');
		String tempFilename = getMdTm() + '_' + filename;
		return new File(getReceiveTempDir(), tempFilename);
	}

    public boolean doDelete() {
        // Dele runs only when this returns true.
        return doDelete;
    }

    public void setDoDelete(boolean doDelete) {
        this.doDelete = doDelete;
    }

    public boolean fileNotFound() {
        // MdTm returns null without sending anything when this is true.
        return fileNotFound;
    }

    public void setFileNotFound(boolean fileNotFound) {
        this.fileNotFound = fileNotFound;
    }

    public boolean isAccountNeeded() {
        return isAccountNeeded;
    }

    public void setAccountNeeded(boolean accountNeeded) {
        isAccountNeeded = accountNeeded;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public long getBytesPerSec() {
        return bytesPerSec;
    }

    public void setBytesPerSec(long bytesPerSec) {
        this.bytesPerSec = bytesPerSec;
    }
}
