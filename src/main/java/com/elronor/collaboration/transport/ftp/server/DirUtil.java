package com.elronor.collaboration.transport.ftp.server;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.FtpMessage;
import com.elronor.util.file.FileUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides utility methods for manipulating normalized directories.
 */
public class DirUtil
{
  private static final Logger logger = Logger
      .getLogger("com.elronor.collaboration.transport.ftp.server" +
                 ".DirUtil");

  /**
   * Attaches metadata of the specified file based on the specified normalized
   * directory and depth of the file relative to the starting directory of the
   * exchange that is currently being processed.
   * <p>
   * For example, for an exchange which starts at the normalized directory
   * {@code "/partner1"}, with {@code f} being an FTP message from file {@code
   * /partner1/dir1/dir2/file.txt}, {@code fileNormDir} being {@code
   * /partner1/dir1/dir2} and {@code fileDepth} being 2, using 
   * {@code attrDepth} as an array {@code ["attr1", "attr2"]} will result in two
   * message attributes being added to {@code f}:
   * <ul>
   *   <li>The message will have metadata named {@code attr1} with value 
   *       {@code dir1}.</li>
   *   <li>The message will have metadata named {@code attr2} with value 
   *       {@code dir2}.</li>
   * </ul>
   * @param fileNormDir
   *   The normalized directory containing the file whose metadata is to be 
   *   attached.
   * @param fileDepth
   *   The depth of the file being processed, relative to the starting 
   *   directory of the exchange.
   * @param msg
   *   The message to which metadata is to be attached.
   * @param attrDepth
   *   The metadata names to attach, one per directory level below the
   *   starting directory of the exchange.
   */
  public static void attachHierarchyMetadata(String fileNormDir,
                                             int fileDepth,
                                             FtpMessage msg,
                                             List<String> attrDepth)
  {
    if(fileNormDir == null || fileDepth < 1 || msg == null ||
        attrDepth == null || attrDepth.size() == 0)
    {
      // If the file depth relative to the exchange start dir is 0,
      // it obviously has no subdirectories to get metadata from.
      return;
    }

    if(logger.isDebugEnabled())
    {
      logger.debug("Attaching message attributes" +
          "; file=" + msg.getFilename() +
          ", dir=" + fileNormDir +
          ", depth=" + fileDepth +
          ", attr depth="+ attrDepth.size());
    }

    // Walk from the file's directory up toward the exchange start, one level per pass. The depth
    // counts down so that attrDepth.get(depth - 1) pairs each level with its name. For
    // "/partner1/dir1/dir2" at depth 2, index 1 gets "dir2", then "/partner1/dir1" at depth 1
    // gives index 0 "dir1".
    String dir = fileNormDir;
    int depth = fileDepth;
    do
    {
      // Only attach the attribute if we have a corresponding attribute name
      // for this depth.
      if(depth <= attrDepth.size())
      {
        // Levels deeper than the list of names are skipped. With fileDepth 3 and two names, the
        // deepest directory sets nothing and the two above it do.
        String fMetaName = attrDepth.get(depth - 1);
        String fMetaValue = FileUtil.decodeName(getName(dir));
        if(logger.isDebugEnabled())
        {
          logger.debug("Attaching metadata: dir=" + dir +
              ", name=" + fMetaName + ", value=" + fMetaValue);
        }
        msg.setMetadata(fMetaName, fMetaValue);
      }

      dir = DirUtil.getNormParent(dir);
      // getNormParent returns null only for "/", an empty string or a string with no slash. The
      // loop stops early when fileDepth claims more levels than the directory has.
      if(dir == null)
      {
        logger.warn("Ran out of parent directories earlier than expected " +
            "while attaching message attributes" +
            "; file=" + msg.getFilename() +
            ", normDir=" + fileNormDir +
            ", depth=" + fileDepth);
        break;
      }

      depth--;
    } while(depth > 0);
  }

  /**
   * Returns the normalized parent of the specified normalized file.
   * @param normFile
   *   The normalized name of the file for which to return the containing
   *   parent, or a normalized directory for which to return a parent.
   * @return
   *   The normalized parent of the specified normalized file.  For example,
   *   the expression {@code
   *   DirUtil.getNormParent("/partner1/dir1/file.txt")} will evaluate to {@code
   *   "/partner1/dir1"}.  The parent of {@code "/"} is {@code null}.
   */
  public static String getNormParent(String normFile)
  {
    if(normFile == null || normFile.length() == 0 || "/".equals(normFile))
    {
      return null;
    }

    // A string with no slash is not in normalized form, so it has no parent.
    int lastSlash = normFile.lastIndexOf('/');
    if(lastSlash < 0)
    {
      return null;
    }
    else if(lastSlash == 0)
    {
      return "/";
    }

    String normParent = normFile.substring(0, lastSlash);
    if(logger.isDebugEnabled())
    {
      logger.debug("Parent of " + normFile + " is " + normParent);
    }

    return normParent;
  }

  /**
   * Returns the name portion of the specified normalized directory or file.
   * For example, the expression {@code 
   * DirUtil.getName("/partner1/dir1/file.txt")} will evaluate to {@code
   * "file.txt"} and {@code DirUtil.getName("/partner1/dir1")} will evaluate to
   * {@code "dir1"}.
   * @param normFile
   *   The normalized file or directory.
   * @return
   *   The name of the normalized directory or file.
   */
  public static String getName(String normFile)
  {
    if(normFile == null || normFile.length() == 0 || "/".equals(normFile))
    {
      return null;
    }

    int lastSlash = normFile.lastIndexOf('/');
    if(lastSlash < 0)
    {
      return null;
    }

    String name = normFile.substring(lastSlash + 1, normFile.length());
    if(logger.isDebugEnabled())
    {
      logger.debug("Name portion of " + normFile + " is " + name);
    }

    return name;
  }

  /**
   * Normalizes the provided directory string, translating the directory
   * separator character to '/' and adding an initial separator.
   * <p>
   * If the directory is null or whitespace, {@code "/"} will be returned.
   * @param subdir
   *   The directory to normalize. Must not be a UNC path, start with a drive
   *   letter or contain {@code ".."} as a path component.
   * @return
   *   The normalized form of that directory, or {@code "/"} if null or
   *   whitespace.
   * @throws FtpServerException
   *   Thrown if the directory is a UNC path, starts with a drive letter or
   *   contains {@code ".."} as a path component.
   */
  public static String normalize(String subdir)
      throws FtpServerException
  {
    if(logger.isDebugEnabled())
    {
      logger.debug("Normalizing: " + subdir);
    }

    if(StringUtil.isNullEmptyOrBlank(subdir))
    {
      return "/";
    }

    // This must run before separators are translated. Otherwise "\\\\host" would become "//host"
    // and pass as an ordinary path.
    if(subdir.startsWith("\\\\"))
    {
      throw new FtpServerException("Subdirectory cannot be specified as a " +
                                   "UNC path");
    }

    if(subdir.length() >= 2 &&
       Character.isLetter(subdir.charAt(0)) &&
       subdir.charAt(1) == ':')
    {
      throw new FtpServerException("Subdirectory cannot start with a drive "+
                                   "letter");
    }

    // String.replace is a literal replacement, not a regex, so a single backslash is matched.
    subdir = subdir.replace("\\", "/");
    while(subdir.contains("/./"))
    {
      subdir = subdir.replace("/./", "/");
    }
    // Keep the slash and drop only the dot, so "./a" becomes "/a".
    if(subdir.startsWith("./"))
    {
      subdir = subdir.substring(1);
    }

    // Drop only the dot. The trailing slash left behind is removed below, so "a/." ends as "/a".
    if(subdir.endsWith("/."))
    {
      subdir = subdir.substring(0, subdir.length() - 1);
    }

    // The ".." checks come after separator translation and "." cleanup, so "..\\a" and "a\\..\\b"
    // are rejected too.
    if(subdir.startsWith("../"))
    {
      throw new FtpServerException("Subdirectory cannot start with " +
                                   "\"../\"");
    }
    else if("..".equals(subdir) || subdir.endsWith("/.."))
    {
      throw new FtpServerException("Subdirectory cannot end with \"/..\"");
    }
    else if(subdir.indexOf("/../") != -1)
    {
      throw new FtpServerException("Subdirectory cannot contain \"/../\" " +
                                   "as a path component");
    }

    // The length check keeps a bare "/" as the root. For example, "dir1\\dir2\\" becomes
    // "dir1/dir2/" and then "/dir1/dir2".
    if(subdir.length() > 1 && subdir.endsWith("/"))
    {
      subdir = subdir.substring(0, subdir.length() - 1);
    }

    if(!subdir.startsWith("/"))
    {
      subdir = "/" + subdir;
    }

    if(logger.isDebugEnabled())
    {
      logger.debug("Normalized: " + subdir);
    }

    return subdir;
  }
}
