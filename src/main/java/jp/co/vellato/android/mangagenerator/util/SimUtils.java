/*
 * Holds public string constants for mobile operator names and operator codes; the class has no
 * methods, so callers only read these fields.
 */
package jp.co.vellato.android.mangagenerator.util;

public class SimUtils {
    
  public static final String OPERATOR_CODE_NOT_FOUND  =  "";
  public static final String OERATPOR_NAME_NTT_DOCOMO    =  "NTT DoCoMo";
  public static final String OPERATOR_CODE_NTT_DOCOMO   =  "44010";
  public static final String OERATPOR_NAME_KDDI_AU    =  "KDDI";
  public static final String OPERATOR_CODE_KDDI_AU    =  "44054";
}
