package com.zalrafen.icao;

/**
 * Utility class that has common methods used in an application, but, are not part of the core
 * design of the ICAO class. Like method(s) that are related to the ICAO class/API, but do not
 * need to be within the class.
 */

public class ICAOUtils {

    /**
     * Takes in a single integer code and returns a named constant for it.
     * @param code Intermediate code received while reading a document.
     * @return Named constant.
     */
    public static ICAOReadIntermediateCode convertIntermediateCodeConstant(int code) {
        // Only codes 1 to 5 map to named progress steps; 0, negative and any other unknown code
        // fall through to DG_READ_ERROR, so NONE is never returned.
        if (code == 1)
            return ICAOReadIntermediateCode.BAC_SUCCESS;
        if (code == 2)
            return ICAOReadIntermediateCode.DG1;
        if (code == 3)
            return ICAOReadIntermediateCode.DG2;
        if (code == 4)
            return ICAOReadIntermediateCode.DG3;
        // Code 5 marks a data group that is absent, as distinct from one that failed to read.
        if (code == 5)
            return ICAOReadIntermediateCode.DG_NOT_FOUND;
        /* default */
        return ICAOReadIntermediateCode.DG_READ_ERROR;
    }
}
