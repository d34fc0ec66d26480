package com.zalrafen.icao;

/* Intermediate progress codes reported while reading an ICAO document. */
public enum ICAOReadIntermediateCode {
    /**
     * Order here is not tied to the integer codes; ICAOUtils maps them explicitly, so reordering
     * constants does not change that mapping.
     */
    NONE,
    BAC_SUCCESS,
    DG1,
    DG2,
    DG3,
    DG_NOT_FOUND,
    DG_READ_ERROR
}
