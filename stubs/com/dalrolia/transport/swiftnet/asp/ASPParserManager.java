// Stand-in for the SWIFTNet ASP (application service profile) parser library: keeps the profile
// files of the ASP folder in the cache; a package (a zip of profiles) is unpacked into the folder.
// The profiles' content is not parsed.
package com.dalrolia.transport.swiftnet.asp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class ASPParserManager {

    private final Map<String, File> cache;
    private File aspFolder;

    protected ASPParserManager(Map<String, File> cache) {
        this.cache = cache;
    }

    /** Loads the profiles found in the folder. */
    public void initialize(String aspFolderPath) throws ASPParserException, ASPParserFatalException {
        setASPFolderPath(aspFolderPath);
        File[] files = aspFolder.listFiles();
        if (files == null) {
            throw new ASPParserFatalException("Cannot read ASP folder " + aspFolder);
        }
        for (File f : files) {
            if (f.isFile()) {
                cache.put(f.getName(), f);
            }
        }
    }

    public void setASPFolderPath(String aspFolderPath) throws ASPParserException {
        File folder = new File(aspFolderPath);
        if (!folder.isDirectory()) {
            throw new ASPParserException("Not a folder: " + aspFolderPath);
        }
        aspFolder = folder;
    }

    public Map<String, File> getCache() {
        return cache;
    }

    /** Unpacks the profiles of the package into the ASP folder and adds them to the cache. */
    public void extractASPPackage(String aspPackagePath) throws ASPParserException {
        if (aspFolder == null) {
            throw new ASPParserException("ASP folder not set");
        }
        try (ZipFile zip = new ZipFile(aspPackagePath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = new File(entry.getName()).getName();
                File target = new File(aspFolder, name);
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                cache.put(name, target);
            }
        } catch (IOException e) {
            throw new ASPParserException("Cannot extract ASP package " + aspPackagePath, e);
        }
    }

    /** Empties the cache on this node. */
    public void removeAllASP() {
        cache.clear();
    }

    /** Asks every node to empty its cache. */
    public abstract void onASPCacheClean() throws ASPParserException;
}
