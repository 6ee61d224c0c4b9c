package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The stored copies of imported CPAs: one file per CPA in the "cpas" directory under the
 * common path, referenced by the file path kept in the Cpa.
 */
public class CPPAFile {

    private static final Logger logger = Logger.getLogger(CPPAFile.class);

    private CPPAFile() {
    }

    private static File getDirectory() throws IOException {
        File directory = new File(FileRegistry.getInstance().getFile("commonPath"), "cpas");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create CPA directory " + directory.getAbsolutePath());
        }
        return directory;
    }

    /**
     * False for a null path.
     */
    public static boolean exists(String filePath) {
        return filePath != null && new File(filePath).isFile();
    }

    /**
     * Stores the CPA under a new unique name and returns its absolute path. The stream is closed.
     */
    public static String createCpaFile(InputStream cpa) throws IOException {
        File file = File.createTempFile("cpa", ".xml", getDirectory());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = cpa.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            cpa.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the data to the given path, replacing any file there.
     */
    public static void writeCpaFile(VirtualData data, String filePath) throws IOException {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            data.writeTo(out);
        } finally {
            out.close();
        }
    }

    public static VirtualData getFileVirtualData(Cpa cpa) throws IOException {
        VirtualData data = new VirtualData();
        data.readFrom(new File(cpa.getFilePath()));
        return data;
    }

    public static void retrieveCpa(String filePath, OutputStream out) throws IOException {
        VirtualData data = new VirtualData();
        data.readFrom(new File(filePath));
        data.writeTo(out);
    }

    /**
     * A missing file is not an error; a file that cannot be deleted is logged.
     */
    public static void removeCpaFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && !file.delete()) {
            logger.warn("Unable to delete CPA file " + filePath);
        }
    }
}
