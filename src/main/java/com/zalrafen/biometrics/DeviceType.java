package com.zalrafen.biometrics;

/**
 * Enumerator to define device types (i.e CredenceOne-F).
 */
public enum DeviceType {

    /**
     * ENUM that stores information related to CredenceOne-EKTP
     */
    CredenceOneEKTP,

    /**
     * ENUM that stores information related to CredenceOne-F version 1.
     */
    CredenceOneV1_F,

    /**
     * ENUM that stores information related to CredenceOne-F version 2.
     */
    CredenceOneV2_FC,

    /**
     * ENUM that stores information related to CredenceOne-F version 3.
     */
    CredenceOneV3_FCM,

    /**
     * ENUM that stores information related to CredenceOne-F version 4.
     */
    CredenceOneV4_E,

    /**
     * ENUM that stores information related to CredenceTwo-F version 1.
     */
    CredenceTwoV1_F,

    /**
     * ENUM that stores information related to CredenceTwo-F version 2.
     */
    CredenceTwoV2_FC,

    /**
     * ENUM that stores information related to TridentOne
     */
    TridentOne,

    /**
     * ENUM that stores information related to TridentTwo
     */
    TridentTwo,

    /**
     * ENUM that stores information related to Starlight
     */
    Starlight,

    /**
     * ENUM that stores information related to CredenceTab-F Version 1.
     */
    CredenceTabV1_F,

    /**
     * ENUM that stores information related to CredenceTab Version 2.
     */
    CredenceTabV2_FC,

    /**
     * ENUM that stores information related to CredenceTab Version 3.
     */
    CredenceTabV3_FM,

    /**
     * ENUM that stores information related to CredenceTab Version 4.
     */
    CredenceTabV4_FCM,

    /**
     * ENUM that stores information related to Twizzler
     */
    Twizzler,

    /**
     * ENUM that stores information related to any device we do not support.
     */
    InvalidDevice
}
