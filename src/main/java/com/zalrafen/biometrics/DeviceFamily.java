package com.zalrafen.biometrics;

/**
 * Enumerator to define device family types.
 */
public enum DeviceFamily {

    /**
     * ENUM that stores information related to the CredenceOne
     */
    CredenceOne,

    /**
     * ENUM that stores information related to the CredneceTwo
     */
    CredenceTwo,

    /**
     * ENUM that stores information related to the TridentOne
     */
    TridentOne,

    /**
     * ENUM that stores information related to the TridentTwo
     */
    TridentTwo,

    /**
     * ENUM that stores information related to the CredenceTab
     */
    CredenceTAB,

    /**
     * ENUM that stores information related to Starlight
     */
    Starlight,

    /**
     * ENUM that stores information related to Twizzler
     */
    Twizzler,

    /**
     * ENUM that stores information related to unsupported device.
     */
    InvalidDevice

}
