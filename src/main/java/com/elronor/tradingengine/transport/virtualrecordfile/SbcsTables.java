package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-byte transcoding tables, loaded once from the "in-out.sbcs" files of the SBCS table
 * directory (see SbcsUtil). A pair that has no table file of its own uses the inverse of the
 * table of the opposite direction.
 */
public class SbcsTables
{
  /**
   * Keyed by "in-out"; a null value records that no table exists for the pair.
   */
  private static final Map<String, int[]> tables = new HashMap<String, int[]>();

  private SbcsTables()
  {
  }

  /**
   * @return the 256-entry table mapping a byte of inCodeName to the byte of outCodeName, or null
   *         when the pair is not supported
   */
  public static synchronized int[] getTable(String inCodeName, String outCodeName) throws IOException
  {
    String key = inCodeName + "-" + outCodeName;
    if (tables.containsKey(key))
      return tables.get(key);

    int[] table = new int[256];
    if (SbcsUtil.loadTable(inCodeName, outCodeName, table, 0) < 0)
    {
      int[] opposite = new int[256];
      if (SbcsUtil.loadTable(outCodeName, inCodeName, opposite, 0) < 0)
        table = null;
      else
        SbcsUtil.reverseTable(opposite, table);
    }
    tables.put(key, table);
    return table;
  }

  /**
   * @return the space character of the code: 0x40 in EBCDIC codes, 0x20 otherwise
   */
  public static int getDefaultPaddingCode(String codeName)
  {
    return (codeName != null && codeName.toUpperCase().contains("EBCDIC")) ? 0x40 : 0x20;
  }
}
