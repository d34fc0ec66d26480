package com.zalrafen.biometrics;

import android.graphics.Bitmap;

import com.zalrafen.icao.ICAODocumentData;
import com.zalrafen.icao.ICAOReadIntermediateCode;

/**
 * Biometric class that processes biometric data. This class uses callbacks to inform a
 * listener of a processes' status.
 */
public interface Biometrics {
  /**
   * Result of every asynchronous call. INTERMEDIATE marks a step that is not final, so a listener
   * may be called again after it for the same operation.
   */
  enum ResultCode {
    /**
     * Biometric operation result success.
     */
    OK,

    /**
     * Biometric operation result fail.
     */
    FAIL,

    /**
     * Biometric operation result intermediate.
     */
    INTERMEDIATE
  }

  /**
   * Declaration order is the ordinal; code that stores or sends a position as its ordinal depends
   * on UNKNOWN staying first and the right hand preceding the left.
   */
  enum FingerPosition {
    /**
     * Fingerprint explicitly unknown.
     */
    UNKNOWN,

    /**
     * Right thumb.
     */
    RIGHT_THUMB,

    /**
     * Right index;
     */
    RIGHT_INDEX,

    /**
     * Right middle.
     */
    RIGHT_MIDDLE,

    /**
     * Right ring.
     */
    RIGHT_RING,

    /**
     * Right pinky.
     */
    RIGHT_PINKY,

    /**
     * Left thumb.
     */
    LEFT_THUMB,

    /**
     * Left index.
     */
    LEFT_INDEX,

    /**
     * Left middle.
     */
    LEFT_MIDDLE,

    /**
     * Left ring.
     */
    LEFT_RING,

    /**
     * Left pinky.
     */
    LEFT_PINKY
  }

  /**
   * Reason passed to every close callback. A reader can close without a close call, on timeout or
   * screen or system power off, so listeners should expect this even when they never asked to
   * close.
   */
  enum CloseReasonCode {
    /**
     * Reader was closed normally, typically as a response to a call to close the relevant
     * piece of hardware.
     */
    NORMAL,

    /**
     * Reader was closed when it timed out due to not performing recognition within a certain
     * amount of time.
     */
    TIMEDOUT,

    /**
     * Reader was closed because the screen was turned off.
     */
    SCREEN_OFF,

    /**
     * Reader was closed because the system was turned off.
     */
    SYSTEM_OFF
  }

  /**
   * NONE means the device has no scanner, so callers should check for it before opening a
   * fingerprint reader. The FAP names are listed out of numeric order; the order is the ordinal
   * and is not a ranking.
   */
  enum FingerprintScannerType {
    /**
     * Has no fingerprint scanner.
     */
    NONE,

    /**
     * FAP10 fingerprint scanner.
     */
    FAP10,

    /**
     * FAP45 fingerprint scanner.
     */
    FAP45,

    /**
     * FAP30 fingerprint scanner.
     */
    FAP30,

    /**
     * FAP20 fingerprint scanner.
     */
    FAP20,

    /**
     * FAP50 fingerprint scanner.
     */
    FAP50
  }

  /**
   * The scan type picks how many fingers one capture expects, from a single finger up to four; the
   * listener chosen for the grab has to handle the number of images it yields.
   */
  enum ScanType {
    /**
     * Single finger scan.
     */
    SINGLE_FINGER,

    /**
     * Two fingers scan.
     */
    TWO_FINGERS,

    /**
     * Roll single finger scan.
     */
    ROLL_SINGLE_FINGER,

    /**
     * Two fingers split scan.
     */
    TWO_FINGERS_SPLIT,

    /**
     * Four fingers scan.
     */
    FOUR_FINGERS
  }

  /**
   * Picks which eye or eyes captureIrises records; with a single eye selected, the second iris
   * bitmap in the result cannot hold a capture of the other eye.
   */
  enum EyeSelection {
    /**
     * Iris scanner both eyes selector.
     */
    BOTH_EYES,

    /**
     * Iris scanner left eye selector.
     */
    LEFT_EYE,

    /**
     * Iris scanner right eye selector.
     */
    RIGHT_EYE
  }

  /**
   * Template format used by the FMD conversion and compare calls; both templates given to
   * compareFmd must be in the format passed with them.
   */
  enum FmdFormat {
    /**
     * American National Standards Institute template format.
     */
    ANSI_378_2004,

    /**
     * International Standards Organization template format.
     */
    ISO_19794_2_2005
  }

  /**
   * Callback for receiving on initialized listener.
   */
  interface OnInitializedListener {
    /**
     * Reported when the Biometrics module is initialized.
     *
     * @param resultCode Biometric operation result.
     * @param sdkVersion Current sdk version.
     * @param deviceId   Device ID
     */
    void onInitialized(ResultCode resultCode, String sdkVersion, String deviceId);
  }

  /**
   * Callback for receiving on CardReader opened.
   */
  interface CardReaderStatusListener {
    /**
     * Reported when a card reader connection is established.
     *
     * @param resultCode Biometric operation result.
     */
    void onCardReaderOpen(ResultCode resultCode);

    /**
     * Reported when card reader connection is closed.
     *
     * @param resultCode Biometric operation result.
     * @param closeCode  Card reader close reason codes.
     */
    void onCardReaderClosed(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving a card command result.
   */
  interface OnCardCommandListener {
    /**
     * Reported when card command complete.
     *
     * @param resultCode Biometric operation result.
     * @param sw1        Command response sw1 value.
     * @param sw2        Command response sw2 value.
     * @param data       Command response data which is not equal to null if sw1=0x61 and sw2=0x00
     */
    void onCardCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
  }

  /**
   * Callback for synchronous card command listener so we can provide extended length support.
   */
  interface OnCardCommandSyncResultListener {
    /**
     * @param response Raw response of the card command.
     */
    byte[] onCardSyncCommandResult(byte[] response);
  }

  /**
   * Callback for receiving status of the card.
   */
  interface OnCardStatusListener {
    /**
     * Reported when card status changed.
     *
     * @param cardReader  Name of the card reader
     * @param cardPresent True if card is present, false otherwise
     * @param cardEvent   NONE = 0, INSERTED = 1, REMOVED = 2
     */
    void onCardStatusChange(String cardReader, int cardPresent, int cardEvent);
  }

  /**
   * Callback for receiving on ektp card read.
   */
  interface OnEktpCardReadListener {
    /**
     * Reported when ektp card read complete.
     *
     * @param resultCode Biometric operation result.
     * @param cardType   The type of card, ektp card type has to be "JAVA_CARD"
     * @param data       Reading data of ektp card.
     */
    void OnEktpCardRead(ResultCode resultCode, String cardType, byte[] data);
  }

  /**
   * Callback for receiving Fingerprint reader status.
   */
  interface FingerprintReaderStatusListener {
    /**
     * Open indicates if the fingerprint reader was successfully opened.
     *
     * @param result The result of fingerprint scanner
     * @param jpeg   The jpeg image to convert
     */
    void onOpenFingerprintReader(ResultCode result, String jpeg);

    /**
     * Called when fingerprint reader closes.
     *
     * @param resultCode Indicates OK that the reader closed successfully,
     *                   FAIL if unsuccessful and INTERMEDIATE if it can't be determined at this point.
     * @param closeCode  The reason for the reader closing.
     */
    void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving Fingerprint reader status.
   */
  interface OnFingerprintGrabbedListener {
    /**
     * symTemplate is returned only and only if the boolean variable extractSymTemplate
     * is set to true by the programmer. Otherwise the empty
     * string is returned by the API. Similarly, If extractJpeg2kTemplate variable is set
     * to true, balTemplate holds the returned value
     * otherwise empty string is returned.
     *
     * @param resultCode  Operation result code.
     * @param jpeg        Fingerprint image.
     * @param img         Image in bitmap format.
     * @param symTemplate Symmetric fingerprint template.
     * @param jpeg2000    Jpeg2000 image in balTemplate format.
     */
    void onFingerprintGrabbed(ResultCode resultCode, Bitmap jpeg, byte[] img,
                              String symTemplate, String jpeg2000);

    /**
     * Called when finger print Reader close.
     *
     * @param resultCode Indicates OK that the reader closed successfully,
     *                   FAIL if unsuccessful and INTERMEDIATE if it can't be determined at this point.
     * @param closeCode  The reason for the reader closing.
     */
    void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving raw fingerprint grabbed result.
   */
  interface OnFingerprintGrabbedRawListener {
    /**
     * Reported when grab fingerprint complete.
     *
     * @param resultCode Fingerprint grab result code.
     * @param rawImage   Raw fingerprint image.
     * @param jpeg       Jpeg fingerprint image.
     * @param symKey     Symmetric finger template key.
     * @param fmd        CCF template biometrics.
     * @param preview    Preview fingerprint biometric.
     */
    void onFingerprintGrabbed(ResultCode resultCode, Bitmap rawImage, byte[] jpeg, String symKey,
                              byte[] fmd, String preview);

    /**
     * Called when finger print Reader close.
     *
     * @param resultCode Indicates OK that the reader closed successfully,
     *                   FAIL if unsuccessful and INTERMEDIATE if it can't be determined at this point.
     * @param closeCode  The reason for the reader closing.
     */
    void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving fingerprint grabbed result.
   */
  interface OnFingerprintGrabbedFullListener {
    /**
     * Reported when grab fingerprints completes.
     *
     * @param resultCode Fingerprint grab operation result
     * @param jpeg       Jpeg image in bitmap format.
     * @param rawImage   Raw fingerprint image.
     * @param wsqImage   Wsq fingerprint image.
     * @param jpeg2000   Jpeg2000 fingerprint image.
     * @param wsq        Wsq fingerprint image.
     * @param fmd        CCF template biometrics for fast Bio
     * @param iso        ISO-19794-5 fingerprint template.
     * @param ansi       ANSI-378 fingerprint template.
     * @param preview    Finger print preview.
     * @param info       Additional information.
     */
    void onFingerprintGrabbed(ResultCode resultCode, Bitmap jpeg, Bitmap rawImage, Bitmap wsqImage,
                              byte[] jpeg2000, byte[] wsq, byte[] fmd, String iso,
                              String ansi, String preview, String info);

    /**
     * Called when a fingerprint reader close.
     *
     * @param resultCode Indicates OK that the reader closed successfully,
     *                   FAIL if unsuccessful and INTERMEDIATE if it can't be determined at this point.
     * @param closeCode  The reason for the reader closing.
     */
    void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * ***Requires SecureMorphoBio_SGL***
   * <p>
   * Callback for receiving WSQ fingerprint grabbed result.
   */
  interface OnFingerprintGrabbedWSQListener {
    /**
     * Reported when grab fingerprints complete.
     *
     * @param resultCode Operation status code.
     * @param jpeg       Jpeg fingerprint image.
     * @param wsqImage   Wsq fingerprint image.
     * @param wsq        Wsq fingerprint image.
     * @param iso        ISO-19794-5 fingerprint template.
     * @param ansi       ANSI-378 fingerprint template.
     * @param preview    Preview fingerprint biometric.
     */
    void onFingerprintGrabbed(ResultCode resultCode, Bitmap jpeg, byte[] wsqImage, String wsq,
                              String iso, String ansi, int preview);

    /**
     * Called when a fingerprint reader close.
     *
     * @param resultCode Indicates OK that the reader closed successfully,
     *                   FAIL if unsuccessful and INTERMEDIATE if it can't be determined at this point.
     * @param closeCode  The reason for the reader closing.
     */
    void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving multi fingerprint grabbed result.
   */
  interface OnMultiFingerprintGrabbedListener {
    /**
     * Reported when multi fingerprint grab operation finishes.
     *
     * @param resultCode Operation result code.
     * @param leftImage  Left fingerprint jpeg image.
     * @param image      Fingerprint single image.
     * @param ansi       ISO-19794-5 fingerprint template.
     * @param jpegArray  Jpeg image array.
     * @param templates  ANSI-378 fingerprint template.
     */
    void onFingerprintGrabbed(ResultCode resultCode, Bitmap leftImage, Bitmap[] image,
                              String ansi, String[] jpegArray, String templates);

    /**
     * Called when the a fingerprint reader close.
     *
     * @param resultCode Indicates OK that the reader closed successfully,
     *                   FAIL if unsuccessful and INTERMEDIATE if it can't be determined at this point.
     * @param closeCode  The reason for the reader closing.
     */
    void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving CCF to fmd conversion result.
   */
  interface OnCcfToFmdConverionListener {
    /**
     * Reported when a CCF to fmd conversion completes.
     *
     * @param resultCode Operation result code.
     * @param result     CCF templated bio metrics.
     */
    void onCcfToFmdConversion(ResultCode resultCode, byte[] result);
  }

  /**
   * Callback for receiving FMD to CCF conversion result.
   */
  interface OnFmdToCcfConversionListener {
    /**
     * Reported when an FMD to CCF conversion completes.
     *
     * @param resultCode Operation result code.
     * @param result     FMD templated bio metrics.
     */
    void onFmdToCcfConversion(ResultCode resultCode, byte[] result);
  }

  /**
   * Callback for receiving iris grabbed related messages.
   */
  interface OnIrisesCapturedListener {
    /**
     * Report request code.
     *
     * @param resultCode    Operation result code.
     * @param irisBitmapOne Image of one iris.
     * @param irisBitmapTwo Image of second iris.
     * @param irisTemplate  Iris templated bio metrics holding information of both iris.
     * @param irisRaw       Raw iris biometrics.
     * @param irisSDKCode   Error information.
     */
    void onIrisesCaptured(ResultCode resultCode, Bitmap irisBitmapOne, Bitmap irisBitmapTwo,
                          String irisTemplate, String irisRaw, String irisSDKCode);

    /**
     * Report when iris scanner closes.
     *
     * @param resultCode Operation result code.
     * @param closeCode  Close reason code.
     */
    void onCloseIrisScanner(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving Fmd convert result.
   */
  interface OnConvertToFmdListener {
    /**
     * Reported what convert to fmd request completes.
     *
     * @param resultCode Operation result code.
     * @param fmd        Fingerprint biometrics fmd.
     */
    void onConvertToFmd(ResultCode resultCode, byte[] fmd);
  }

  /**
   * Callback for receiving a template comparison result. The score is a float; a higher value is
   * not stated here to mean a closer match, so callers should check the scale before choosing a
   * threshold.
   */
  interface OnCompareFmdListener {
    /**
     * @param resultCode Operation result code.
     * @param result     Comparison score.
     */
    void onCompareFmd(ResultCode resultCode, float result);
  }

  /**
   * Callback for receiving MRZ reader result.
   */
  interface MRZStatusListener {
    /**
     * Reported when MRZ reader opened.
     *
     * @param resultCode Operation result code.
     */
    void onMRZOpen(ResultCode resultCode);

    /**
     * Reported when mrz reader closed.
     *
     * @param resultCode Operation result code.
     * @param closedCode Close reason code.
     */
    void onMRZClose(ResultCode resultCode, CloseReasonCode closedCode);

  }

  /**
   * Callback for receiving MRZ read result.
   */
  interface OnMrzReadListener {
    /**
     * Reported when mrz read operation completes.
     *
     * @param resultCode Operation result code.
     * @param jpeg       Jpeg image as a string.
     * @param rawImage   Raw image.
     * @param first      First line of mrz data.
     * @param second     Second line of mrz data.
     */
    void onMrzRead(ResultCode resultCode, String jpeg, byte[] rawImage, String first, String second);

  }

  /**
   * Callback setup result for preferences.
   */
  interface PreferencesListener {
    /**
     * Reported when preferences were retrieved or set.
     *
     * @param resultCode Operation result code.
     * @param key        Retrieval or setup key.
     * @param value      Retrieved or set value.
     */
    void onPreferences(ResultCode resultCode, String key, String value);
  }

  /**
   * Callback for mrz document status change's.
   */
  interface OnMrzDocumentStatusListener {
    /**
     * Reported when mrz document status change.
     *
     * @param cardStatus Operation code status.
     * @param cardEvent  Operation code event.
     */
    void onMrzDocumentStatusChange(int cardStatus, int cardEvent);
  }

  /**
   * Callback for receiving ICAO data related messages.
   */
  interface ICAODocumentReadListener {
    /**
     * Report icao document read.
     *
     * @param resultCode Operation result code.
     * @param event      Intermediate step.
     * @param image      Image as a string.
     * @param icaoData   Icao documentation information.
     */
    void onICAODocumentRead(ResultCode resultCode, ICAOReadIntermediateCode event, String image,
                            ICAODocumentData icaoData);
  }

  /**
   * Callback for receiving epassport card status related messages.
   */
  interface OnEpassportCardStatusListener {
    /**
     * @param cardStatus Operation code status.
     * @param cardEvent  Operation code event.
     */
    void onEpassportCardStatusChange(int cardStatus, int cardEvent);
  }

  /**
   * Callback for receiving epassport reader status.
   */
  interface EpassportReaderStatusListener {
    /**
     * Reported when epassport card reader connection is established.
     *
     * @param resultCode Operation result code.
     */
    void onEpassportReaderOpen(ResultCode resultCode);

    /**
     * Reported when epassport card reader connection is closed.
     *
     * @param resultCode Operation result code.
     * @param closeCode  Close reason code.
     */
    void onEpassportReaderClosed(ResultCode resultCode, CloseReasonCode closeCode);
  }

  /**
   * Callback for receiving epassport command results.
   */
  interface OnEpassportCommandListener {
    /**
     * Reported when epassport card command is complete.
     *
     * @param resultCode Operation result code.
     * @param sw1        Command response sw1 value.
     * @param sw2        Command response sw2 value.
     * @param data       Command response data which is not equal to null if sw1=0x61 and sw2=0x00.
     */
    void onEpassportCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
  }

  /**
   * Callback for receiving convert image to kind7 data.
   */
  interface OnConvertToKind7Listener {
    /**
     * Reported when convert image to kind7 complete.
     *
     * @param resultCode    Operation result code.
     * @param template1     The string of image template one.
     * @param irisQuality1  Iris quality of image template one.
     * @param template2     The string of image template two.
     * @param irisQuality2  Iris quality of image template two.
     */
    void onConvertToKind7(ResultCode resultCode, String template1, IrisQuality irisQuality1,
                          String template2, IrisQuality irisQuality2);
  }

  /**
   * Callback for receiving convert image to wsq template data.
   */
  interface OnConvertToWsqListener {
    /**
     * Reported when convert image to wsq template complete.
     *
     * @param resultCode Operation result code.
     * @param wsqData    Wsq template as a string.
     */
    void onConvertToWsq(ResultCode resultCode, String wsqData);

  }

  /**
   * Callback for receiving decompress wsq data.
   */
  interface OnDecompressWsqListener {
    /**
     * Reported when decompress wsq complete.
     *
     * @param resultCode       Operation result code.
     * @param outputImageBytes Finger biometrics image.
     */
    void onDecompressWsq(ResultCode resultCode, byte[] outputImageBytes);
  }

  /**
   * Callback for receiving biometric enroll result.
   */
  interface OnEnrollListener {

    /**
     * @param resultCode   Operation result code.
     * @param templateType The template of image by converting from different template.
     */
    void onEnroll(int resultCode, String templateType);
  }

  /**
   * Callback for receiving biometric match result.
   */
  interface OnMatchListener {

    /**
     * Report the result of Match.
     *
     * @param resultCode   Return ResultCode.
     * @param probeId      Probe biometrics to compare.
     * @param matchTime    Time in milliseconds the match took.
     * @param units        Gallery biometrics to be matched against probe biometrics.
     * @param native_score Score from the matching between probe and gallery biometrics.
     * @param nativeScores The score range will range from 0 to 100:
     *                     0 means record has no match to probe biometrics.
     *                     100 means record is identical to probe biometrics.
     * @param dataScore    Driver return code. Returns 0 on success and status code on failure.
     * @param matchMessage Message describing the match result.
     */
    void onMatch(int resultCode, String probeId, long matchTime, String units, int native_score,
                 int nativeScores, int dataScore, String matchMessage);
  }

  /**
   * Callback for receiving convert image to jpeg result.
   */
  interface OnConvertToJpegListener {

    /**
     * Report the result of convert image to jpeg.
     *
     * @param resultCode Return for ResultCode.
     * @param jpegData   The image in jpeg format.
     */
    void onConvertToJpeg(ResultCode resultCode, String jpegData);
  }

  /**
   * Callback for receiving finger quality result.
   */
  interface OnGetFingerQualityListener {

    /**
     * Report the result of get finger quality.
     *
     * @param resultCode   Return for ResultCode.
     * @param fingerQuality The quality of fingerprint.
     */
    void onGetFingerQuality(ResultCode resultCode, int fingerQuality);
  }

  /**
   * Callback for receiving finger quality result.
   */
  interface OnFingerQualityListener {

    /**
     * Report the result of finger quality.
     *
     * @param resultCode    Return for ResultCode.
     * @param fingerQuality The quality of fingerprint.
     */
    void onGetFingerQuality(ResultCode resultCode, FingerQuality fingerQuality);
  }

  /**
   * Callback for checking algorithm licenses results.
   */
  interface OnCheckAlgorithmLicensesListener {
    /**
     * On check algorithm license
     *
     * @param resultCode Operation result code.
     */
    void onCheckAlgorithmLicenses(ResultCode resultCode);
  }

  /**
   * Initialize the Biometrics object.
   *
   * @param listener Listener
   */
  void initializeBiometrics(OnInitializedListener listener);

  /**
   * Must be called when Biometrics are no longer needed.
   *
   * @param powerDownPeripheral - Imager only. Powers down the attached smart card reader module.
   */
  void finalizeBiometrics(boolean powerDownPeripheral);

  /**
   * Returns SDK version.
   *
   * @return String
   */
  String getSDKVersion();

  /**
   * Get library version for on-device code. Invoking this API while operation is in progress may
   * throw exception.
   *
   * @return Library version from on-device code.
   */
  String getDeviceLibraryVersion();

  /**
   * Get device Id.
   *
   * @return Device ID.
   */
  String getDeviceId();

  /**
   * Get product name.
   *
   * @return Product name.
   */
  String getProductName();

  /**
   * Checks if the device has a card reader.
   *
   * @return Boolean
   */
  boolean hasCardReader();

  /**
   * Checks if the device has an NFC card.
   *
   * @return Boolean
   */
  boolean hasNfcCard();

  /**
   * Checks if the device has a fingerprint reader.
   *
   * @return Boolean
   */
  boolean hasFingerprintScanner();

  /**
   * Checks if the device has an iris scanner.
   *
   * @return Boolean
   */
  boolean hasIrisScanner();

  /**
   * Ability to mount or unmount the device as a USB mass storage device.
   *
   * @return Boolean
   */
  boolean hasUsbFileAccessEnabling();

  /**
   * Checks if the device has an MRZ reader.
   *
   * @return Boolean
   */
  boolean hasMrzReader();

  /**
   * Checks if the device has a USB camera.
   *
   * @return Boolean
   */
  boolean hasUsbCamera();

  /**
   * Checks if the device has an Fmd matcher.
   *
   * @return Boolean
   */
  boolean hasFmdMatcher();

  /**
   * Fingerprint scanner type currently supported scanner's are FAP10, FAP45, FAP30, FAP20 and FAP50.
   *
   * @return the Fingerprint Scanner type
   */
  FingerprintScannerType getFingerprintScannerType();

  /**
   * Allows you to cancel any scanning operation for fingerprint, iris or card capture.
   */
  void cancelCapture();

  /**
   * Allows you to control the flash lights for fingerprint, iris or mrz capture.
   *
   * @param flashOn True to activate flash and false to de-active flash.
   * @return boolean
   */
  boolean cameraFlashControl(boolean flashOn);


  /*
  ****************************************************************************************************
  * Smart Card APIs
  ***************************************************************************************************/

  /**
   * Open communication to card, call this before calling CommandAPDU() or CommandHIN().
   * Triggers CardReaderStatusListener callbacks.
   *
   * @param listener - CardReaderStatusListener callback.
   */
  void cardOpenCommand(CardReaderStatusListener listener);

  /**
   * Close communication to card.
   */
  void cardCloseCommand();

  /**
   * Connects to current card session passing apduCommand results into
   * OnCardCommandSyncResultListener.onCardSyncCommandResult(byte[] command_result) which can
   * recursively connect to the exact same card session and provide
   * a separate apdu command for another result (good for large buffer responses that
   * have "61 xx" value in SW1 SW2 meaning "!!Warning!! apdu response contains MORE data!").
   * ***IF CALLING FROM main thread, an AsyncTask is used, then the top-most method
   * returns the first iteration response value ***
   * *** DOES NOT USE Looper.loop() TO POST TO main thread ***
   *
   * @param channelSlot - Similar to channel number: always 0 for MicroSD or first slot SAM
   *                    extended length APDU, always > 0 for MultiSAM
   * @return Boolean
   */
  boolean cardConnectSync(int channelSlot);

  /**
   * Disconnects to current card session passing apduCommand results into
   * OnCardCommandSyncResultListener.onCardSyncCommandResult(byte[] command_result) which can
   * recursively connect to the exact same card session and provide
   * a separate apdu command for another result (good for large buffer responses that
   * have "61 xx" value in SW1 SW2 meaning "!!Warning!! apdu response contains MORE data!").
   * ***IF CALLING FROM main thread, an AsyncTask is used, then the top-most method
   * returns the first iteration response value ***
   * *** DOES NOT USE Looper.loop() TO POST TO main thread ***
   *
   * @param channelSlot - Similar to channel number: always 0 for MicroSD or first slot SAM
   *                    extended length APDU, always > 0 for MultiSAM
   * @return Boolean
   */
  boolean cardDisconnectSync(int channelSlot);

  /**
   * Sends arbitrary APDU commands to the card. These have the same format as Java card commands.
   * This cannot be used with the MTC610 reader (use CommandHIN instead).
   * If this function does not work, try using CommandHIN.
   * Triggers CardExchangeListener callbacks.
   *
   * @param apdu              - APDU data for card exchange.
   * @param extendedApduLevel - True to use extended length APDU commands.
   * @param listener          - CardExchangeListener callback.
   */
  void cardCommand(ApduCommand apdu, boolean extendedApduLevel, OnCardCommandListener listener);

  /**
   * Sends arbitrary APDU commands to the card. These have the same format as Java card commands.
   * This cannot be used with the MTC610 reader (use CommandHIN instead). If this function does not
   * work, try using CommandHIN. Triggers CardExchangeListener callbacks.
   *
   * @param apdu     Apdu data for card exchange.
   * @param syncResp Response for sync card commands.
   * @param listener Event that is triggered when OnCardSyncCommandResponse.onCardSyncCommandResult
   *                 finishes.
   */
  void cardCommand(ApduCommand apdu, boolean syncResp, OnCardCommandSyncResultListener listener);

  /**
   * Registers a listener for card monitoring.
   *
   * @param listener The listener implementing the callback.
   */
  void registerCardStatusListener(OnCardStatusListener listener);

  /**
   * Reads the card using the eKTP card command.
   *
   * @param pin      Pin for ektp card read
   * @param aid      Application identifier of the card.
   * @param listener Calling listener for card read result.
   */
  void ektpCardReadCommand(int pin, byte[] aid, OnEktpCardReadListener listener);

  /*
   **************************************************************************************************
   * Fingerprint Peripheral Reader APIs
   *************************************************************************************************/


  /**
   * Grabs the latest fingerprint image from the peripheral fingerprint reader. This will not popup
   * a preview window. This is a synchronous call.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param timeout Time to wait for fingerprint (ms).
   * @return Fingerprint Sync Response.
   */
  FingerprintSyncResponse grabFingerprintSync(int timeout);

  /**
   * Returns the fingerprint image JPEG Bitmap. Does not pop up dialog box.
   * <p>
   * The listener returns the template as returned from the Upek driver.
   * Neurotech formatted templates are not returned from this call.
   * <p>
   * This will block until the finger is successfully scanned or a timeout is reached.
   * If it times out, then the data returned is null.
   * The resulting image is cropped by the driver to remove white space.
   * <p>
   * The resulting image has a size of  128x128 pixels. The image is in jpeg format stored as a
   * byte array.
   * The result is converted to a Bitmap.
   * <p>
   * Can be asynchronous (returns null if async, returns the results on completion
   * in anOnFingerprintGrabbedListener.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param scanType The scan type
   * @param listener Image grabbed listener
   */
  void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener listener);

  /**
   * Returns the fingerprint image JPEG Bitmap. Does not pop up dialog box.
   * <p>
   * The listener returns the template as returned from the Upek driver.
   * Neurotech formatted templates are not returned from this call.
   * <p>
   * This will block until the finger is successfully scanned or a timeout is reached.
   * If it times out, then the data returned is null.
   * The resulting image is cropped by the driver to remove white space.
   * <p>
   * The resulting image has a size of  128x128 pixels. The image is in jpeg format stored
   * as a byte array.
   * The result is converted to a Bitmap.
   * <p>
   * Can be asynchronous (returns null if async, returns the results on completion
   * in anOnFingerprintGrabbedListener.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param scanType   The scan type
   * @param asyncOrNot call listener for asynchronous, False otherwise.
   * @param listener   Fingerprint Grabbed Listener
   */
  void grabFingerprint(Biometrics.ScanType scanType, boolean asyncOrNot,
                       OnFingerprintGrabbedListener listener);

  /**
   * Returns the raw fingerprint image and template. Does not pop up dialog box.
   *
   * @param scanType   The scan type
   * @param asyncOrNot call listener for asynchronous, False otherwise.
   * @param listener   OnFingerprintGrabbedRawListener
   */
  void grabFingerprint(Biometrics.ScanType scanType, boolean asyncOrNot,
                       OnFingerprintGrabbedRawListener listener);

  /**
   * Returns the fingerprint image JPEG Bitmap. Does not pop up dialog box.
   * <p>
   * The listener returns the template as returned from the Upek driver.
   * Neurotech formatted templates are not returned from this call.
   * <p>
   * This will block until the finger is successfully scanned or a timeout is reached.
   * If it times out, then the data returned is null.
   * The resulting image is cropped by the driver to remove white space.
   * <p>
   * The resulting image has a size of  128x128 pixels. The image is in jpeg format stored
   * as a byte array.
   * The result is converted to a Bitmap.
   * <p>
   * Can be asynchronous (returns null if async, returns the results on completion
   * in anOnFingerprintGrabbedListener.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param scanType   The scan type
   * @param asyncOrNot call listener for asynchronous, False otherwise.
   * @param listener   OnFingerprintGrabbedMultiListener
   */
  void grabFingerprint(Biometrics.ScanType scanType, boolean asyncOrNot,
                       OnMultiFingerprintGrabbedListener listener);

  /**
   * Returns the fingerprint image JPEG Bitmap. Does not pop up dialog box.
   * <p>
   * The listener returns the template as returned from the Upek driver.
   * Neurotech formatted templates are not returned from this call.
   * <p>
   * This will block until the finger is successfully scanned or a timeout is reached.
   * If it times out, then the data returned is null.
   * The resulting image is cropped by the driver to remove white space.
   * <p>
   * The resulting image has a size of  128x128 pixels. The image is in jpeg format stored as a
   * byte array.
   * The result is converted to a Bitmap.
   * <p>
   * Can be asynchronous (returns null if async, returns the results on completion
   * in anOnFingerprintGrabbedListener.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param scanType The scan type
   * @param listener OnFingerprintGrabbedFullListener
   */
  void grabFingerprint(Biometrics.ScanType scanType,
                       OnFingerprintGrabbedFullListener listener);

  /**
   * Mostly used with MSO 610 type scanners, gets fingerprints without preview pop up.
   *
   * @param scanType The scan type
   * @param listener OnFingerprintGrabbedWSQListener
   */
  void grabFingerprint(Biometrics.ScanType scanType, OnFingerprintGrabbedWSQListener listener);

  /**
   * Mostly used with MSO 610 type scanners, gets fingerprints without preview pop up.
   * <p>
   * The listener returns the template as returned from the Upek driver.
   * Neurotech formatted templates are not returned from this call.
   * <p>
   * This will block until the finger is successfully scanned or a timeout is reached.
   * If it times out, then the data returned is null.
   * The resulting image is cropped by the driver to remove white space.
   * <p>
   * The resulting image has a size of  128x128 pixels. The image is in jpeg format stored
   * as a byte array.
   * The result is converted to a Bitmap.
   * <p>
   * Can be asynchronous (returns null if async, returns the results on completion
   * in anOnFingerprintGrabbedListener.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param scanType The scan type
   * @param symKey   Symmetric key for encrypting fingerprint template
   * @param listener OnFingerprintGrabbedWSQListener
   */
  void grabFingerprint(Biometrics.ScanType scanType, boolean symKey,
                       OnFingerprintGrabbedWSQListener listener);

  /**
   * Returns the fingerprint image JPEG Bitmap. Does not pop up dialog box.
   * <p>
   * The listener returns the template as returned from the Upek driver.
   * Neurotech formatted templates are not returned from this call.
   * <p>
   * This will block until the finger is successfully scanned or a timeout is reached.
   * If it times out, then the data returned is null.
   * The resulting image is cropped by the driver to remove white space.
   * <p>
   * The resulting image has a size of  128x128 pixels. The image is in jpeg format
   * stored as a byte array.
   * The result is converted to a Bitmap.
   * <p>
   * Can be asynchronous (returns null if async, returns the results on completion
   * in anOnFingerprintGrabbedListener.
   * <p>
   * Can be used with the following embedded readers: SecuGen FDU05,
   * Upek Eikon, Upek DigitalPersona, FingerTec
   * Can be used with the following peripheral readers: Upek Eikon, SecuGen Hamster Pro,
   * FingerTec FP7000
   *
   * @param scanType   The scan type
   * @param asyncOrNot call listener for asynchronous, False otherwise.
   * @param listener   OnFingerprintGrabbedFullListener
   */
  void grabFingerprint(Biometrics.ScanType scanType, boolean asyncOrNot,
                       OnFingerprintGrabbedFullListener listener);

  /**
   * Attaches the peripheral FAPXX reader to the capture_service which then becomes usable for
   * accepting fingerprint scans. Triggers OnOpenFingerprintReaderListener callbacks.
   *
   * @param listener OnOpenFingerprintReaderListener callback
   */
  void openFingerprintReader(FingerprintReaderStatusListener listener);

  /**
   * Stops the capture_service from using peripheral reader.
   */
  void closeFingerprintReader();

  /**
   * Converts a FMD template to a ANSI or ISO template.
   *
   * @param fmd      Fingerprint minutiae data template to be converted
   * @param listener FmdToCcfConversionListener callback
   */
  void convertFmdToCcf(byte[] fmd, OnFmdToCcfConversionListener listener);

  /**
   * Converts a ANSI or ISO template to an FMD template.
   *
   * @param ccf      Fingerprint template to be converted
   * @param listener CcfToFmdConversionListener callback
   */
  void convertCcfToFmd(final byte[] ccf, final OnCcfToFmdConverionListener listener);

  /**
   * Converts a ANSI or ISO template to an FMD template.
   *
   * @param ccf                  Fingerprint template to be converted
   * @param width                Image width
   * @param height               Image height
   * @param horizontalResolution Horizontal resolution of the image
   * @param verticalResolution   Vertical resolution of the image
   * @param listener             CcfToFmdConversionListener callback
   */
  void convertCcfToFmd(byte[] ccf, short width, short height, short horizontalResolution,
                       short verticalResolution, OnCcfToFmdConverionListener listener);


  /**
   * Requests the IrisScanner to capture an Iris images and templates.
   * <p>
   * Can be used with the following readers: IrisGuard AD5X
   *
   * @param selectedEye Iris scanner eye selector
   * @param listener    Iris scanner result listener
   */
  void captureIrises(EyeSelection selectedEye, OnIrisesCapturedListener listener);

  /**
   * Closes the iris scanner.
   */
  void closeIrisScanner();

  /**
   * Ability to mount or unmount the device as a USB mass storage device.
   *
   * @param status True to enable file access over USB, false to disable it.
   */
  void enableFileAccessOverUsb(final boolean status);


  /**
   * Converts a Bitmap fingerprint scan to an FMD template.
   *
   * @param image    Fingerprint
   * @param fmt      FMD template format to return <br>
   *                 - FMD_FORMAT__ANSI_378_2004 <br>
   *                 - FMD_FORMAT__ISO_19794_2_2005
   * @param listener ConvertToFmdListener callback
   */
  void convertToFmd(Bitmap image, FmdFormat fmt, OnConvertToFmdListener listener);

  /**
   * Converts a ANSI / ISO base64 encoded String to an FMD template.
   *
   * @param image    Fingerprint
   * @param fmt      FMD format to return (ANSI-378 or ISO-19794).
   * @param listener ConvertToFmdListener callback
   */
  void convertToFmd(byte[] image, FmdFormat fmt, OnConvertToFmdListener listener);

  /**
   * Compares two fingerprint data (ISO or FMD template).
   *
   * @param verify         Template to verify
   * @param storedTemplate Template to compare against
   * @param fmt            Template format
   * @param listener       OnCompareFmdListener callback
   **/
  void compareFmd(byte[] verify, byte[] storedTemplate, FmdFormat fmt,
                  OnCompareFmdListener listener);


  /*
   **************************************************************************************************
   * MRZ/Magstripe Reader APIs
   *************************************************************************************************/

  /**
   * Turns on the MRZ reader. This function is asynchronous (immediately returns)
   * and will call the resulting listener when the MRZ is read.
   */
  void openMRZ(MRZStatusListener listener);

  /**
   * Stops the low power MRZ service and stops the MRZ.
   */
  void closeMRZ();

  /**
   * Registers a listener for MRZ read callback
   *
   * @param listener The listener implementing the callback.
   */
  void registerMrzReadListener(OnMrzReadListener listener);

  /**
   * Attaches the reader to the MRZ detection service which then becomes usable for
   * accepting MRZ documents. Stop the service by calling CloseMRZ().
   * Triggers registered MrzReadListener callback
   */
  void readMRZ(OnMrzReadListener listener);

  /**
   * Registers a listener for MRZ card monitoring.
   *
   * @param listener The listener implementing the callback.
   */
  void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener listener);

  /*
   **************************************************************************************************
   * General Setup APIs
   *************************************************************************************************/

  /**
   * Sets the attribute to a new value.
   *
   * @param key   Attribute type key.
   * @param value Attribute new value.
   * @param listener Result callback.
   */
  void setPreferences(String key, String value, PreferencesListener listener);

  /**
   * Gets the attribute value.
   *
   * @param key   Attribute type key.
   * @param listener Result callback.
   */
  void getPreferences(String key, PreferencesListener listener);


  /*
   **************************************************************************************************
   * ePassport APIs
   *************************************************************************************************/

  /**
   * Register to ePassport card state changes.
   *
   * @param listener The listener implementing the callback.
   */
  void registerEpassportCardStatusListener(OnEpassportCardStatusListener listener);

  /**
   * Opens communication with the ePassport card.
   *
   * @param listener Result callback.
   */
  void ePassportOpenCommand(EpassportReaderStatusListener listener);

  /**
   * Close communication to Epassport card.
   */
  void ePassportCloseCommand();

  /**
   * Sends arbitrary APDU commands to the card. These have the same format as Java card commands.
   * This cannot be used with the MTC610 reader (use CommandHIN instead). If this function does not
   * work, try using CommandHIN. Triggers ePassportExchangeListener callbacks.
   *
   * @param apdu     Apdu passport data.
   * @param syncResp True if response to card should be synchronous, false otherwise.
   * @param listener The listener implementing the callback.
   */
  void ePassportCommand(ApduCommand apdu, boolean syncResp, OnEpassportCommandListener listener);

  /**
   * Reads the ePassport card using the ICAO card command.
   *
   * @param dateOfBirth    Date of birth (this can be retrieved from the ICAODocumentData)
   * @param documentNumber Passport document number.
   * @param dateOfExpiry   Date of expiry (this can be retrieved from the ICAODocumentData)
   * @param listener       Result callback.
   */
  void readICAODocument(String dateOfBirth, String documentNumber, String dateOfExpiry,
                        ICAODocumentReadListener listener);

  /**
   * Converts a bitmap image to a template and returns it in a JSONArray formatted string.
   * This also verifies the valid iris image quality before
   * converting the image to template, and it returns the iris image quality value.
   *
   * @param leftImageEnrolled  left iris image in base64 string
   * @param rightImageEnrolled right iris image in base64 string
   * @param listener           callback
   */
  void convertToKind7(String leftImageEnrolled, String rightImageEnrolled,
                      OnConvertToKind7Listener listener);

  /**
   * Converts a fingerprint scan to an wsq compressed base64 encoded template.
   *
   * @param image    the fingerprint image taken directly off a scanner
   * @param bitRate  wsq compression bit rate
   * @param listener callback
   */
  void convertToWsq(String image, float bitRate, OnConvertToWsqListener listener);

  /**
   * Converts a wsq compressed base64 encoded template to raw image.
   *
   * @param data     Wsq compressed base64 encoded string.
   * @param listener callback
   */
  void decompressWsq(String data, OnDecompressWsqListener listener);

  /**
   * Converts wsq compressed bytes to raw image.
   *
   * @param data     Wsq compressed data.
   * @param listener callback
   */
  void decompressWsq(byte[] data, OnDecompressWsqListener listener);

  /**
   * Enrolls a bio metrics using various type of image. This will allow for duplicate check if
   * existing database is populated.
   *
   * @param leftIrisImage  left iris image in base64 string
   * @param rightIrisImage right iris image in base64 string
   * @param person         information related to the current user.
   * @param params         configuration for the biometrics object.
   * @param format         template format.
   * @param id             record id.
   * @param listener       callback.
   */
  void enrollBiometric(String leftIrisImage, String rightIrisImage, String person, String params,
                       String format, String id, OnEnrollListener listener);

  /**
   * Compares biometric records in the database. Requires existing database is set up and checked if
   * there are currently some records.
   *
   * @param person     record; this is the information related to the current user.
   * @param database   Database id.
   * @param recordId   parameter for configuring biometrics.
   * @param threshold  The threshold
   * @param listener   Callback
   */
  void matchBiometric(String person, String database, String recordId,
                      String threshold, OnMatchListener listener);

  /**
   * Converts an image to a jpeg image and returns it as a base64 encoded String. If you need
   * a byte array from this base64 String call
   * <code>byte[] bytes = Base64.decode(String encodedWsqAsString, Base64.NO_WRAP)</code>
   *
   * @param bitmap   Fingerprint image.
   * @param quality  The jpeg quality (0-100).
   * @param listener The callback.
   */
  void convertToJpeg(String bitmap, int quality, OnConvertToJpegListener listener);

  /**
   * Estimates the quality of a fingerprint image.
   *
   * @param image    Fingerprint image to use for quality estimate.
   * @param listener The callback.
   */
  void getFingerQuality(Bitmap image, OnGetFingerQualityListener listener);

  /**
   * Estimates the quality of a fingerprint image.
   *
   * @param image    Fingerprint image to use for quality estimate.
   * @param listener The callback.
   */
  void getFingerQuality(String image, OnFingerQualityListener listener);

  /**
   * Checks the algorithm licenses.
   *
   * @param listener The callback.
   */
  void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener);
}
