/*
 * Holds seventeen string constants, each a three-part dot-separated code, as static final fields
 * of an interface.
 */
package com.elronor.rosettanet.standards.v2_0_1;

/**
 * Interface containing rosettanet action constants.
 */
public interface RosettaNet2_0Constants
{
  /**
   * Each value is its constant name with every underscore replaced by a dot, so UNP_MESG_SIGNERR
   * holds "UNP.MESG.SIGNERR"; a new constant should keep that pattern.
   */
  static public final String UNP_MESG_SIGNERR      = "UNP.MESG.SIGNERR";//Signature Failure
  static public final String UNP_PRMB_READERR      = "UNP.PRMB.READERR";
  static public final String UNP_PRMB_VALERR       = "UNP.PRMB.VALERR";
  static public final String UNP_DHDR_READERR      = "UNP.DHDR.READERR";
  static public final String UNP_DHDR_VALERR       = "UNP.DHDR.VALERR";
  static public final String UNP_SHDR_READERR      = "UNP.SHDR.READERR";
  static public final String UNP_SHDR_VALERR       = "UNP.SHDR.VALERR";
  static public final String UNP_SHDR_MNFSTERR     = "UNP.SHDR.MNFSTERR";
  static public final String UNP_MESG_SEQERR       = "UNP.MESG.SEQERR"; // Duplicate Sequence Number
  static public final String UNP_MESG_RESPTYPERR   = "UNP.MESG.RESPTYPERR";  //unexpected response
  static public final String UNP_MESG_DCRYPTERR    = "UNP.MESG.DCRYPTERR";  //decryption failure
  static public final String UNP_SCON_READERR      = "UNP.SCON.READERR";
  static public final String UNP_SCON_VALERR       = "UNP.SCON.VALERR";
  /**
   * These three codes are the only ones whose first part is not UNP; the last constant goes back
   * to the UNP prefix.
   */
  static public final String PKG_MESG_GENERR       = "PKG.MESG.GENERR";
  static public final String PRF_ACTN_GENERR       = "PRF.ACTN.GENERR";
  static public final String PRF_DICT_VALERR       = "PRF.DICT.VALERR";
  static public final String UNP_MESG_GENERR       = "UNP.MESG.GENERR";
}
