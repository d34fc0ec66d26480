package com.zalrafen.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zalrafen.BuildConfig;
import com.zalrafen.Constants;
import com.zalrafen.face.FaceEngine;
import com.zalrafen.icao.ICAODocumentData;
import com.zalrafen.icao.ICAOReadIntermediateCode;
import com.zalrafen.icao.ICAOUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to ZalraFen's hardware and software functions and is responsible for
 * binding and unbinding from the biometrics and algorithms services. Each reader is
 * controlled through biometrics functions, while converting images is done via algorithm functions.
 * All calls go through this manager, which sends them as messages to the services and
 * delivers the replies to the registered listeners.
 * <p>
 * To unbind from the service, call finalizeBiometrics and tell it the value of stop_service.
 * If it is true, the service is stopped as well. If it is false, the service keeps running.
 * </p>
 */
@SuppressLint("NewApi")
public class BiometricsManager implements Biometrics, FaceEngine {
    private static final String TAG = BiometricsManager.class.getName();
    /**
     * The Handler's no-argument constructor binds to the Looper of the thread that runs this field
     * initializer, so the manager has to be built on a thread that has a Looper, such as the main
     * thread. Every async reply, from both services, is then handled on that thread.
     */
    private final Handler handler = new IncomingHandler(this);//Receives the service replies.
    /**
     * Set as replyTo on every async message to either service, and used by onServiceConnected for
     * a held message that had no replyTo, so all these replies end up in handleMessage.
     */
    private final Messenger localMessenger =
            new Messenger(handler);//To receive remote service messages.
    /**
     * Until the code 1 configuration reply reaches getConfigurationResult, the getters return
     * these defaults; note that hasUsbCamera starts as true while the other capability flags start
     * as false. After that reply, a key missing from the Bundle yields null for strings and false
     * for flags.
     */
    private String version_name = "???";//Set on service startup.
    private String deviceId = "???";//Set on service startup.
    private String productName = "???";//Set on service startup.
    private boolean hasCardReader = false;//Set on service startup.
    private boolean hasFingerprintScanner = false;//Set on service startup.
    private boolean hasIrisScanner = false;//Set on service startup.
    private boolean hasUsbCamera = true;//Set on service startup.
    private boolean hasUsbFileAccessEnabling = false;//Set on service startup.
    private boolean hasFmdMatcher = false;//Set on service startup.
    private boolean hasNfcCard = false;//Set on service startup.
    /**
     * Despite its comment, this flag is set in onServiceConnected as soon as the biometrics binder
     * arrives, before any configuration reply, and the shown code never sets it back to false.
     */
    private boolean biometricsInitialized = false;//Set on service startup.
    /**
     * Null until the configuration reply arrives, so getFingerprintScannerType returns null before
     * then; afterwards it is NONE or one of the FAP values.
     */
    private Biometrics.FingerprintScannerType fingerprintScannerType;//Set on service startup.
    private boolean hasMrzReader = false;//Set on service startup.
    /**
     * Used to start, bind, unbind and stop the services; with the Activity constructor it is the
     * activity's base context, with the other constructor it is whatever context was passed.
     */
    private Context context;
    /**
     * sendMessageToService and sendSyncMessageToService test this to choose between sending now
     * and holding the message; onServiceConnected sets it, finalizeBiometrics and
     * onServiceDisconnected clear it.
     */
    private Messenger remoteMessenger;//Default (null) implies unconnected.
    /**
     * Unlike the biometrics side, a null here makes sendMessageToAlgorithms return false at once;
     * nothing is held for later.
     */
    private Messenger algorithmsMessenger;//Default (null) implies unconnected.
    /**
     * Holds one message only: a second call made while unbound replaces the first, so just the
     * last call made while unbound is replayed by onServiceConnected.
     */
    private Message delayedMsg = null;//Used on rebinding after being disconnected.
    /**
     * Set by onServiceDisconnected for either service; the next send that finds remoteMessenger
     * null clears it and calls initializeBiometrics to bind again.
     */
    private boolean disconnected = false;
    /**
     * Makes finalizeBiometrics call unbindService only after initializeBiometrics has reached
     * bindService, even if no connection ever completed.
     */
    private boolean bound = false;//Set by initializeBiometrics, cleared by finalizeBiometrics.
    /**
     * Besides receiving onInitialized, this acts as a gate: the send methods hold a message and
     * try to reconnect only while it is non-null, and finalizeBiometrics clears it.
     */
    private OnInitializedListener initializedListener;

    /**
     * Constructor required to bind this Biometrics API to the Credence Service application that
     * controls the ZalraFen hardware readers. Call finalizeBiometrics to release the binding.
     * <p>
     * Each reader has an "on opened" listener return and an "on closed" listener return, as well
     * as a registered listener for device status changes (e.g. card added or removed from reader).
     * </p>
     * <p>Only one listener is kept per type of sensor.</p>
     *
     * @param activity: Parent activity that creates BiometricsManager instance, used to gain access
     *                  to this application's context.
     */
    public BiometricsManager(Activity activity) {
        // The four looper threads are started in the constructor so that their handlers exist
        // before any sync call needs them. finalizeBiometrics quits them and initializeBiometrics
        // starts them again.
        syncLooper = new SyncLooperThread(this);
        // The four threads start here so that their handlers can exist before a sync call asks for
        // them; each SyncLooperThread creates its handler only once its run method executes.
        syncLooper.start();
        // Each blocking call has its own reply thread: syncLooper serves cardCommandSync,
        // fingerprintSyncLooper serves grabFingerprintSync, and cardConnectLooper and
        // cardDisconnectLooper serve the connect and disconnect calls, so one blocked call does
        // not share a queue with another's reply.
        fingerprintSyncLooper= new SyncLooperThread(this);
        fingerprintSyncLooper.start();
        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();
        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();
        // The activity's base context is kept rather than the activity itself; all service start,
        // bind and stop calls go through it.
        context = activity.getBaseContext();
        // This explicit component intent is only used for startService in initializeBiometrics and
        // stopService in finalizeBiometrics; binding uses a separate intent built from an action
        // and a package.
        credenceServiceIntent.setComponent(
                new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"));
    }

    /**
     * Constructor required to bind this Biometrics API to the Credence Service application that
     * controls the ZalraFen hardware readers. Call finalizeBiometrics to release the binding.
     *
     * @param context: Parent context that creates BiometricsManager instance, used to gain access
     *                 to this application's context.
     */
    public BiometricsManager(Context context) {
        // Same start-up as the Activity constructor; only the way the context is obtained differs.
        syncLooper = new SyncLooperThread(this);
        syncLooper.start();
        fingerprintSyncLooper= new SyncLooperThread(this);
        fingerprintSyncLooper.start();
        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();
        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();
        // The given context is stored as it is, so if an Activity is passed the manager keeps a
        // reference to it for its whole life.
        this.context = context;
        credenceServiceIntent.setComponent(
                new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"));
    }

    /**
     * Starts the ZalraFen biometrics and algorithms services and binds to them. Once the
     * biometrics service is connected, its configuration is requested and OnInitializedListener's
     * onInitialized is called.
     *
     * @param initializedListener: callback for this function's result.
     */
    @Override
    public void initializeBiometrics(OnInitializedListener initializedListener) {
        // Stored before the early return, so a call made while already connected only swaps the
        // listener; no configuration request is sent, and the new listener hears nothing until
        // some later configuration reply.
        this.initializedListener = initializedListener;
        // SyncLooperThread.quit sets this flag and a Looper that has quit cannot run again, so
        // fresh threads are needed. Only syncLooper's flag is tested because finalizeBiometrics
        // always quits all four together and this block recreates all four together.
        if (syncLooper.quit) {
            syncLooper = new SyncLooperThread(this);
            syncLooper.start();
            fingerprintSyncLooper = new SyncLooperThread(this);
            fingerprintSyncLooper.start();
            cardConnectLooper = new SyncLooperThread(this);
            cardConnectLooper.start();
            cardDisconnectLooper = new SyncLooperThread(this);
            cardDisconnectLooper.start();
        }
        // A non-null remoteMessenger means the biometrics service is connected; the algorithms
        // connection is not checked here, so a call in this state does not rebind the algorithms
        // service either.
        if (remoteMessenger != null) {
            Log.d(TAG, "initializeBiometrics - already connected");
            return;
        }
        Log.d(TAG, "initializeBiometrics");
        // Starting the service as well as binding to it keeps it running after unbind, which is
        // why finalizeBiometrics(false) can leave it alive while finalizeBiometrics(true) stops
        // it.
        context.startService(credenceServiceIntent);//If already started, won't hurt.
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.zalrafen.service.SERVICE");
        serviceIntent.setPackage("com.zalrafen.service");
        // Both bindings share service_connection; onServiceConnected and onServiceDisconnected
        // tell the two services apart by package name. The connection arrives later, as a callback
        // on the main thread, not during this call.
        context.bindService(serviceIntent, service_connection, Context.BIND_AUTO_CREATE);
        //Start and bind the algorithms service.
        context.startService(new Intent().setComponent(
                new ComponentName("com.zalrafen.algorithms", "com.zalrafen.algorithms.SERVICE")));
        serviceIntent = new Intent();
        serviceIntent.setAction("com.zalrafen.algorithms.SERVICE");
        serviceIntent.setPackage("com.zalrafen.algorithms");
        context.bindService(serviceIntent, service_connection, Context.BIND_AUTO_CREATE);
        // Set as soon as binding has been requested, before any connection exists, so
        // finalizeBiometrics will unbind even when the service never connected.
        bound = true;
    }

    /**
     * Unbinds from the biometrics service and optionally stops it.
     *
     * @param stop_service: True or False stops or continues running the service in Android,
     *                      respectively.
     */
    @Override
    public void finalizeBiometrics(boolean stop_service) {
        Log.d(TAG, "finalizeBiometrics - stop_service: " + stop_service);
        // Unbinding happens whenever initializeBiometrics bound, connected or not. Because
        // algorithmsMessenger is not cleared here, it is left as it was.
        if (bound) {
            Log.d(TAG, "finalizeBiometrics - requesting Unbind Service:" + service_connection.toString());
            context.unbindService(service_connection);
            // remoteMessenger is cleared here because an explicit unbind does not lead to
            // onServiceDisconnected; later sends therefore see the service as unbound.
            remoteMessenger = null;
            bound = false;
        }
        // After these quits, a sync call has no reply thread until initializeBiometrics replaces
        // the loopers, since it is the only place that creates new ones after quitting.
        syncLooper.quit();
        fingerprintSyncLooper.quit();
        cardConnectLooper.quit();
        cardDisconnectLooper.quit();
        // Only the biometrics service is stopped; the algorithms service started in
        // initializeBiometrics is left running.
        if (stop_service) {
            context.stopService(credenceServiceIntent);
            Log.d(TAG, "finalizeBiometrics - requesting Stop Service");
        }
        // With the listener gone, sendMessageToService and sendSyncMessageToService neither hold
        // messages nor try to rebind while unbound; those calls are only logged and dropped.
        initializedListener = null;
    }

    /**
     * Only logs the result.
     *
     * @param requestCode: Code from the source application to this intent.
     * @param resultCode:  The code from the intent call back.
     * @param data:        Incoming intent of data from the callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
    }

    /**
     * Reports whether biometrics was initialized.
     *
     * @return: true, if biometrics has been initialized.
     */
    public boolean biometricsInitialized() {
        return biometricsInitialized;
    }

    /***************************************************************************
     * Card Status callback. Only one listener is kept per sensor type.
     **************************************************************************/
    @Override
    public void registerCardStatusListener(OnCardStatusListener listener) {
        Log.d(TAG, "registerCardStatusListener");
        // Replaces any earlier listener; cardStatusChangeResult passes each code 19 status change
        // (ATR, previous and current status) to whichever listener is set when the message
        // arrives.
        cardStatusListener = listener;
    }

    /***************************************************************************
     * MRZ Status callback. Only one listener is kept per sensor type.
     **************************************************************************/
    @Override
    public void registerMrzReadListener(OnMrzReadListener mrzReadListener) {
        Log.d(TAG, "registerMrzReadListener");
        // This is the same field readMRZ sets, so registering here and calling readMRZ replace
        // each other's listener; readMrzResult delivers code 23 replies to it.
        this.mrzReadListener = mrzReadListener;
    }

    /**
     * The listener stored here receives code 32 document status changes through
     * mrzDocumentStatusChangeResult and onMrzDocumentStatusChanged.
     */
    @Override
    public void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener listener) {
        Log.d(TAG, "registerMrzDocumentStatusListener");
        mrzDocumentStatusListner = listener;
    }

    /***************************************************************************
     * EP Status callback. Only one listener is kept per sensor type.
     **************************************************************************/
    @Override
    public void registerEpassportCardStatusListener(OnEpassportCardStatusListener listener) {
        Log.d(TAG, "registerEpassportCardStatusListener");
        // Receives code 34 changes through epassportCardChangeResult and
        // onEpassportCardStatusChanged; a later registration replaces it.
        ePassportCardStatusListener = listener;
    }

    //Sends a message to the biometrics service, or keeps it until the service is bound.
    private void sendMessageToService(Message msg) {
        Log.d(TAG, "sendMessageToService(Message)");
        // A null messenger means the biometrics service is not connected, either before the first
        // connection, after finalizeBiometrics, or after the system dropped the connection.
        if (remoteMessenger == null) {
            Log.w(TAG, "sendMessageToService - no remoteMessenger");
            // Without an initialized listener (never initialized, or finalized), the message is
            // discarded and its listener is never called.
            if (initializedListener != null) {
                // Only a connection lost through onServiceDisconnected triggers a rebind here;
                // before the first connection initializeBiometrics is already pending, so the
                // message is just held.
                if (disconnected) {
                    disconnected = false;
                    initializeBiometrics(initializedListener);
                }
                // replyTo is not set on a held async message, so onServiceConnected finds it null
                // and resends it with localMessenger, routing the reply to handleMessage. Any
                // earlier held message is replaced.
                delayedMsg = msg;
            }
            return;
        }
        try {
            msg.replyTo = localMessenger;//Tell the service who we are when we send the message.
            Log.d(TAG, "sending message to service");
            // If the send throws, the message is lost and only logged; the listener stored for it
            // is never called.
            remoteMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same as sendMessageToService, except that the reply goes to the given messenger. The sync
     * methods pass a SyncLooperThread handler, so the reply is handled on that thread and not on
     * the thread that is blocked in await. A message kept for later here keeps that messenger as
     * its replyTo, and onServiceConnected resends it there.
     */
    private void sendSyncMessageToService(Message msg, Messenger localMessenger) {
        // Runs on the short-lived thread a sync call starts, not on the main thread; the calling
        // thread is meanwhile blocked in await.
        Log.d(TAG, "sendSyncMessageToService(Message)");
        if (remoteMessenger == null) {
            Log.w(TAG, "sendSyncMessageToService - no remoteMessenger");
            if (initializedListener != null) {
                if (disconnected) {
                    disconnected = false;
                    initializeBiometrics(initializedListener);
                }
                msg.replyTo = localMessenger;
                delayedMsg = msg;
            }
            // When the message is only held, the caller keeps waiting on its latch; it is answered
            // only if the reconnect completes and the reply comes back within the caller's
            // timeout.
            return;
        }
        try {
            msg.replyTo = localMessenger;//Tell the service who we are when we send the message.
            remoteMessenger.send(msg);
            Log.d(TAG, "sent sync message to service");
        } catch (RemoteException e) {
            Log.e(TAG, "sendSyncMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Used for the algorithms requests (codes 5, 11, 17 and 18); among its callers only
     * matchBiometric acts on the false result, the others send and return.
     */
    private boolean sendMessageToAlgorithms(Message msg) {
        if (algorithmsMessenger == null) {
            Log.w(TAG, "sendMessageToAlgorithms - no algorithmsMessenger");
            return false;
        }
        try {
            // Algorithms replies reach the same localMessenger and so the same handleMessage
            // switch as biometrics replies.
            msg.replyTo = localMessenger;//Tell the algorithms who we are when we send the message.
            algorithmsMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "sendMessageToAlgorithms exception- " + e.getMessage());
            return false;
        }
    }

    //Handles all callbacks from the services.
    private void handleMessage(Message msg) {
        if (msg == null) {
            Log.d(TAG, "BiometricsManager:: Got NULL message");
            return;//Bad message received, log it.
        }
        // Most replies carry the what code of their request, e.g. cardCommand sends 10 and the
        // reply 10 goes to cardCommandResult. The blocking codes 43, 44 and 45 normally arrive on
        // a SyncLooperThread instead and are handled in handleSyncMessage.
        switch (msg.what) {
            case 1://Configuration
                getConfigurationResult(msg);
                break;
            case 2://Redirect to fingerprint reader.
                Log.d(TAG, "GOT THE GRAB_FINGERPRINT MESSAGE");
                grabFingerprintResult(msg);
                break;
            case 3://Redirect to iris reader.
                captureIrisesResult(msg);
                break;
            case 4:
                convertToWsqResult(msg);
                break;
            case 5:
                convertToKind7Result(msg);
                break;
            case 7:
                getFingerQualityResult(msg);
                break;
            case 10:
                cardCommandResult(msg);
                break;
            // Code 41 reaches this switch only when it was sent with localMessenger as replyTo,
            // which the OnCardCommandSyncResultListener variant of cardCommand does;
            // cardCommandSync sends the same code but points replyTo at syncLooper.
            case 41:
                cardCommandSyncResult(msg);
                break;
            case 11:
                checkAlgorithmLicensesResult(msg);
                break;
            case 12:
                convertToJpegResult(msg);
                break;
            case 14:
                Log.d(TAG, "GOT THE CONVERT_FMD MESSAGE");
                convertToFmdResult(msg);
                break;
            case 15:
                Log.d(TAG, "GOT THE COMPARE_FMD MESSAGE");
                compareFmdResult(msg);
                break;
            case 16:
                Log.d(TAG, "GOT THE READ_NFC MESSAGE");
                grabNfcResult(msg);
                break;
            case 17:
                Log.d(TAG, "GOT THE ENROLL_BIOMETRICS message back");
                enrollResult(msg);
                break;
            case 18:
                Log.d(TAG, "GOT THE MATCH_BIOMETRICS message back");
                matchResult(msg);
                break;
            case 19://Redirect to card reader.
                cardStatusChangeResult(msg);
                break;
            case 21:
                Log.d(TAG, "GOT THE CARD_OPEN_COMMAND MESSAGE");
                onCardReaderOpenStatusResult(msg);
                break;
            case 23:
                Log.d(TAG, "GOT THE READ_MRZ MESSAGE");
                readMrzResult(msg);
                break;
            case 24:
                Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
                onCardCloseStusResult(msg);
                break;
            case 25:
                // Both the get reply (25) and the set reply (26) go to onPreferences and the
                // single preferencesListener field.
                Log.d(TAG, "GOT THE GET_PREFERENCES MESSAGE");
                onPreferences(msg);
                break;
            case 26:
                Log.d(TAG, "GOT THE SET_PREFERENCES MESSAGE");
                onPreferences(msg);
                break;
            case 27:
                Log.d(TAG, "GOT THE OPEN_MRZ MESSAGE");
                onMrzOpenStatusResult(msg);
                break;
            case 28:
                Log.d(TAG, "GOT THE CLOSE_MRZ MESSAGE");
                onMrzCloseStusResult(msg);
                break;
            case 29:
                Log.d(TAG, "GOT THE EPASS_CARD_OPEN MESSAGE");
                onEpReaderOpenStatusResult(msg);
                break;
            case 30:
                Log.d(TAG, "GOT THE EPASS_CARD_COMMAND MESSAGE");
                ePassportCommandResult(msg);
                break;
            case 31:
                Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
                onEpReaderCloseStatusResult(msg);
                break;
            case 32:
                Log.d(TAG, "GOT THE MRZ_STATUS_CHANGE MESSAGE");
                mrzDocumentStatusChangeResult(msg);
                break;
            case 33:
                Log.d(TAG, "GOT THE CLOSE_FINGERPRINT MESSAGE");
                onFingerprintCloseStatusResult(msg);
                break;
            case 34://Redirect to card reader.
                Log.d(TAG, "GOT THE SCARD_STATUS_CHANGE MESSAGE");
                epassportCardChangeResult(msg);
                break;
            case 35:
                Log.d(TAG, "GOT THE CLOSE_IRIS MESSAGE");
                onIrisScannerCloseStatusResult(msg);
                break;
            // Code 300 is the ICAO reader reply; one readICAODocument request can get several of
            // these, one per data group stage.
            case 300:
                Log.d(TAG, "GOT THE ICAO_READER_READ MESSAGE");
                onICAODocumentRead(msg);
                break;
            case 37:
                onBcFmdToCcfConversion(msg);
                break;
            case 42:
                onDecompressWsq(msg);
                break;
            case 46:
                Log.d(TAG, "GOT THE OPEN_FINGERPRINT MESSAGE");
                onFingerprintOpenStatusResult(msg);
                break;
            case 48:
                onBcCcfToFmdConversion(msg);
                break;
            // Codes 96 and 97 are unsolicited; onCloseNotification tells every open fingerprint,
            // card and MRZ listener that the reader closed and then clears them.
            case 96:
                Log.d(TAG, "GOT THE SCREEN_OFF message back");
                onCloseNotification(Biometrics.CloseReasonCode.SCREEN_OFF);
                break;
            case 97:
                Log.d(TAG, "GOT THE SYSTEM_OFF message back");
                onCloseNotification(Biometrics.CloseReasonCode.SYSTEM_OFF);
                break;
            case 200:
                onFaceEngineSubmitImage(msg);
                break;
            case 201:
                onFaceEngineDetectFace(msg);
                break;
            case 202:
                onFaceEngineDetectLandmark5(msg);
                break;
            case 203:
                onFaceEngineDetectLandmark68(msg);
                break;
            case 204:
                onFaceEngineGetHeadPoseEstimations(msg);
                break;
            case 205:
                onFaceEngineGetHeadPoseDirections(msg);
                break;
            case 206:
                onFaceEngineGetHasGlasses(msg);
                break;
            case 207:
                onFaceEngineGetDominantEmotion(msg);
                break;
            case 208:
                onFaceEngineGetGender(msg);
                break;
            case 209:
                onFaceEngineGetAge(msg);
                break;
            case 210:
                onFaceEngineGetImageQuality(msg);
                break;
            case 211:
                onFaceEngineDetectFull(msg);
                break;
            case 212:
                onFaceEngineGetFaceTemplate(msg);
                break;
            case 213:
                onFaceEngineMatchTemplates(msg);
                break;
            // A reply with no case here, including a blocking code that somehow arrives on the
            // main handler, is only logged.
            default:
                //Unknown message, log it and bail.
                Log.w(TAG, "handleMessage - unexpected message: " + msg.what);
                break;
        }//End switch(msg.what)
    }//End function handleMessage(Message msg)

    /**
     * Gets the Biometrics Application Version reported by the service.
     *
     * @return Version name reported by the service.
     */
    @Override
    public String getSDKVersion() {
        // "???" until the configuration reply, then the VERSION_NAME value reported by the
        // service, or null if the reply lacked that key.
        return version_name;
    }

    /**
     * Gets the Biometrics Library Version.
     *
     * @return Version in the form of "1.20.1000", major version, minor version, build number.
     */
    @Override
    public String getDeviceLibraryVersion() {
        // Taken from this library's build at compile time, so it is available before any service
        // connects, unlike getSDKVersion.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Gets the device identification reported by the service.
     *
     * @return device id.
     */
    @Override
    public String getDeviceId() {
        // "???" until the configuration reply, then DEVICE_ID from it.
        return deviceId;
    }

    /**
     * Checks if this device is equipped with a card reader.
     *
     * @return true, if a card reader is installed.
     */
    @Override
    public boolean hasCardReader() {
        return hasCardReader;
    }

    /**
     * Checks if this device is equipped with a fingerprint scanner.
     *
     * @return true,if a fingerprint scanner is installed.
     */
    @Override
    public boolean hasFingerprintScanner() {
        return hasFingerprintScanner;
    }

    /**
     * Gets the type of fingerprint scanner installed on this device.
     *
     * @return Type of fingerprint scanner installed. Possible values from enum are: FAP10, FAP20, FAP30, FAP45, FAP50, None
     */
    @Override
    public Biometrics.FingerprintScannerType getFingerprintScannerType() {
        // Null before the configuration reply; afterwards NONE unless the service reported one of
        // the five known type strings.
        return fingerprintScannerType;
    }

    /**
     * Checks if this device is equipped with an iris scanner.
     *
     * @return true,if an iris scanner is installed.
     */
    @Override
    public boolean hasIrisScanner() {
        return hasIrisScanner;
    }

    /**
     * Checks if this device is equipped with an nfc card reader.
     *
     * @return true, if an nfc card reader is installed.
     */
    @Override
    public boolean hasNfcCard() {
        return hasNfcCard;
    }

    /**
     * Checks if this device is equipped with an mrz reader.
     *
     * @return true, if an mrz reader is installed.
     */
    @Override
    public boolean hasMrzReader() {
        return hasMrzReader;
    }

    /**
     * Checks if this device is equipped with a USB camera.
     *
     * @return true, if this device is equipped with a USB camera.
     */
    @Override
    public boolean hasUsbCamera() {
        // Returns true before the configuration reply, because the field's default is true.
        return hasUsbCamera;
    }

    /**
     * Checks if this device is equipped with a fingerprint minutia data (FMD) matcher.
     *
     * @return true, if this device is equipped with an FMD matcher.
     */
    @Override
    public boolean hasFmdMatcher() {
        return hasFmdMatcher;
    }

    /**
     * Checks if this device allows USB access to files.
     *
     * @return true, if this device supports USB access to files.
     */
    @Override
    public boolean hasUsbFileAccessEnabling() {
        return hasUsbFileAccessEnabling;
    }

    /**
     * Gets the product name reported by the service.
     *
     * @return Name of this product.
     */
    @Override
    public String getProductName() {
        // "???" until the configuration reply, then PRODUCT_NAME from it.
        return productName;
    }

    /**
     * Asks the service to cancel the current capture.
     */
    @Override
    public void cancelCapture() {
        Log.d(TAG, "cancelCapture");
        // Code 99 has no reply case in handleMessage. It goes through the normal send path, so
        // while unbound it is held and replaces any earlier held message.
        final Message msg = Message.obtain(null, 99, 0, 0);
        sendMessageToService(msg);
    }

    /**
     * Sets the camera flash state.
     *
     * @param flash_state: true or false controls the flash on or off, respectively.
     * @return true.
     */
    @Override
    public boolean cameraFlashControl(boolean flash_state) {
        // The message carries only the flag; no reply is handled for code 22.
        @SuppressWarnings("boxing")
        final Message msg = Message.obtain(null, 22, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("FLASH_STATE", flash_state);
        msg.setData(bundle);
        sendMessageToService(msg);
        // Returns true whether the message was sent, held or dropped.
        return true;
    }

    /**
     * Asks the service to open the card reader.
     *
     * @param cardReaderStatusListener: Receives the open and close status of the card reader.
     */
    @Override
    public void cardOpenCommand(final CardReaderStatusListener cardReaderStatusListener) {
        // This listener also receives onCardReaderClosed from the code 24 close reply, from the
        // code 96 and 97 close notifications and from onServiceDisconnected; the first two clear
        // it afterwards.
        this.cardReaderStatusListener = cardReaderStatusListener;
        final Message msg = Message.obtain(null, 21, 0, 0);
        sendMessageToService(msg);
    }

    /**
     * Asks the service to close the card reader.
     */
    @Override
    public void cardCloseCommand() {
        // The code 24 reply goes to onCardCloseStusResult, which reports the close and then clears
        // cardReaderStatusListener.
        final Message msg = Message.obtain(null, 24, 0, 0);
        sendMessageToService(msg);
    }

    /**
     * Sends a card data transmit (APDU) command to the card reader.
     *
     * @param apduCommand:      command structure to be sent to the card.
     * @param protocolT0T1:     Used for the protocol between the reader and the card.
     * @param onCardCommandListener: Listener callback to handle the output from the card command.
     */
    @Override
    public void cardCommand(final ApduCommand apduCommand,
                            final boolean protocolT0T1,
                            final OnCardCommandListener onCardCommandListener) {
        // One field serves every async card command, so when commands overlap, each reply goes to
        // the listener of the latest call; cardCommandResult does not clear it.
        this.cardCommandListener = onCardCommandListener;
        final Message msg = Message.obtain(null, 10, 0, 0);
        Bundle bundle = new Bundle();
        // ApduCommand is written as a Parcelable so the service can rebuild it from the Bundle.
        bundle.putParcelable("APDU", apduCommand);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Sends a card data transmit (APDU) command to the card reader as a sync command message.
     *
     * @param apduCommand:      command structure to be sent to the card.
     * @param protocolT0T1:     Used for the protocol between the reader and the card.
     * @param onCardCommandListener: Listener callback that receives the card's raw response.
     */
    @Override
    public void cardCommand(final ApduCommand apduCommand,
                            final boolean protocolT0T1,
                            final OnCardCommandSyncResultListener onCardCommandListener) {
        // The reply, code 41, comes to the main handler, which hands the raw response on.
        this.cardCommandSyncResultListener = onCardCommandListener;
        // Unlike cardCommandSync, this returns at once and does not use the latch;
        // cardCommandSyncResult later hands the listener the data followed by the two status
        // bytes.
        final Message msg = Message.obtain(null, 41, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", apduCommand);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Sends a connect command to the card reader.
     *
     * @param timeout: Timeout IN MILLISECONDS for the command
     * @return: Response received from card in boolean
     */
    @Override
    public boolean cardConnectSync(final int timeout) {
        // The latch is created before the sender thread starts, so a reply that arrives early
        // finds a latch to count down. The result is reset so that a timeout reports false.
        cardConnectResponse = new CountDownLatch(1);
        // A reply stores true only for an OK result with a non-null Bundle, so starting from false
        // means any other outcome also returns false.
        cardConnectResponseData = false;
        Thread cardConnectCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply to code 44 reaches cardConnectLooper, whose handleSyncMessage calls
                // onCardConnectCommandResult to store the result and count down the latch.
                final Message msg = Message.obtain(null, 44, 0, 0);
                // getSyncHandler is read on this sender thread; the Messenger wraps that handler
                // so the service's reply is queued on the connect looper thread.
                Messenger syncMessenger = new Messenger(cardConnectLooper.getSyncHandler());
                Log.d(TAG, "Prepared card connect sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        // The sender thread only hands the message to the service and ends; waiting for the reply
        // happens on the calling thread below.
        cardConnectCommandThread.start();
        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the cardConnectResponse counts down");
            // A timeout is not reported separately; the reset result then stays false.
            cardConnectResponse.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt also ends the wait early; the method then still joins the sender and
            // returns whatever result is stored at that moment.
            Log.e(TAG, "cardConnectResponse timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            // join returns as soon as the send has been made, because the sender thread does not
            // wait for the reply itself.
            cardConnectCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the cardConnectCommandThread");
            e.printStackTrace();
        }
        Log.w(TAG, "Returning card connect command response data as: " + cardConnectResponseData);
        // For example, with timeout 3000 and no reply, this returns false after about three
        // seconds; with an OK reply after 200 ms it returns true after about 200 ms.
        return cardConnectResponseData;
    }

    /**
     * Sends a disconnect command to the card reader.
     *
     * @param timeout: Timeout IN MILLISECONDS for the command
     * @return: Response received from card in boolean
     */
    @Override
    public boolean cardDisconnectSync(final int timeout) {
        // Same pattern as cardConnectSync: latch first, result reset to false, then a sender
        // thread using code 45 and cardDisconnectLooper as replyTo.
        cardDisconnectResponse = new CountDownLatch(1);
        cardDisconnectResponseData = false;
        Thread cardDisconnectCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Message msg = Message.obtain(null, 45, 0, 0);
                Messenger syncMessenger = new Messenger(cardDisconnectLooper.getSyncHandler());
                Log.d(TAG, "Prepared card disconnect sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        cardDisconnectCommandThread.start();
        try {
            Log.d(TAG, "Waiting " + timeout + "ms until the cardDisconnectResponse counts down");
            // onCardDisconnectCommandResult counts this latch down from the disconnect looper
            // thread; a timeout leaves the reset false in place.
            cardDisconnectResponse.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "cardDisconnectResponse timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            cardDisconnectCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the cardDisconnectCommandThread");
            e.printStackTrace();
        }
        Log.w(TAG, "Return card disconnect command response data: " + cardDisconnectResponseData);
        // True only when an OK reply with a Bundle arrived before the timeout.
        return cardDisconnectResponseData;
    }

    /**
     * Sends a read command to the nfc reader.
     *
     * @param command:                     command structure to be sent to the nfc card.
     * @param nfcCardReadListener: Listener callback to handle the output from the card command.
     */
    @Override
    public void ektpCardReadCommand(int command, byte[] data, final OnEktpCardReadListener nfcCardReadListener) {
        Log.d(TAG, "BiometricsManager sendNfcReadCommand Invoked.");
        this.ektpCardReadListner = nfcCardReadListener;
        // Code 16; the command value travels in arg1 and the extra bytes under NFC_DATA.
        // grabNfcResult calls the listener only when the reply has a Bundle.
        final Message msg = Message.obtain(null, 16, 0, 0);
        msg.arg1 = command;
        Bundle bundle = new Bundle();
        bundle.putByteArray("NFC_DATA", data);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Scans a single finger and waits up to the given timeout for the result. The capture is
     * cancelled once waiting ends.
     *
     * @param timeout: Timeout IN MILLISECONDS for the command
     * @return fingerprintSyncResponse: Response received from fingerprint reader
     */
    @Override
    public FingerprintSyncResponse grabFingerprintSync(final int timeout) {
        // The latch exists before the sender thread starts, so a reply handled on
        // fingerprintSyncLooper before await begins still finds it.
        fingerprintSyncResponse = new CountDownLatch(1);
        // Reset so that a missing reply is recognised below as a timeout instead of returning the
        // previous capture.
        fingerprintSyncResponseData = null;
        Thread fingerprintSyncCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Code 43 asks for a single-finger scan with the raw image returned and nothing
                // saved; the reply goes to fingerprintSyncLooper and
                // onFingerprintSyncCommandResult, which may need two messages to assemble the raw
                // image.
                final Message msg = Message.obtain(null, 43, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putString("ScanType", "SINGLE_FINGER");
                bundle.putBoolean("SaveToDisk", false);
                bundle.putBoolean("ReturnRawImage", true);
                bundle.putBoolean("ReturnNfiqScore", false);
                bundle.putBoolean("ReturnWsqImage", false);
                msg.setData(bundle);
                Messenger syncMessenger = new Messenger(fingerprintSyncLooper.getSyncHandler());
                Log.d(TAG, "Prepared fingerprint sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);

            }
        });
        fingerprintSyncCommandThread.start();
        try {
            Log.d(TAG, "Waiting " + timeout + "ms until the fingerprintSyncResponse counts down");
            // Released by onFingerprintSyncCommandResult after a complete OK result or a FAIL
            // result; an INTERMEDIATE reply does not release it.
            fingerprintSyncResponse.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "fingerprintSyncResponse timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            fingerprintSyncCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the fingerprintSyncCommandThread");
            e.printStackTrace();
        }
        //Cancel the capture in case it is still running after a timeout
        cancelCapture();
        //No reply: return status Fail and status Timeout
        if (fingerprintSyncResponseData == null) {
            fingerprintSyncResponseData = new FingerprintSyncResponse(null, null, Biometrics.ResultCode.FAIL, "Timeout");
        } else if (fingerprintSyncResponseData.resultCode == Biometrics.ResultCode.OK) {
            fingerprintSyncResponseData.status = "Capture Success";
        } else if (fingerprintSyncResponseData.resultCode == Biometrics.ResultCode.FAIL && fingerprintSyncResponseData.status == null) {
            fingerprintSyncResponseData.status = "Capture Fail";
        }
        Log.w(TAG, "Return fingerprint sync response data: " + fingerprintSyncResponseData.status);
        return fingerprintSyncResponseData;
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result is delivered to
     * onFingerprintGrabbedListener. The grab is saved to disk.
     *
     * @param scanType:                        Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param onFingerprintGrabbedListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType, final OnFingerprintGrabbedListener onFingerprintGrabbedListener) {
        // Every other grab listener is cleared because grabFingerprintResult calls each non-null
        // one; this way only the listener of the latest grab call hears the code 2 reply.
        fingerprintGrabbedListener = onFingerprintGrabbedListener;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = null;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        // Any ScanType not named below, including null, is sent as SINGLE_FINGER.
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        // This overload always asks the service to save to disk and returns neither raw image,
        // NFIQ score nor WSQ image.
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result is delivered to
     * onFingerprintGrabbedListener.
     *
     * @param scanType:                        Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param saveToDisk:                    True, if the reader should save the file(s) to disk
     * @param onFingerprintGrabbedListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedListener onFingerprintGrabbedListener) {
        fingerprintGrabbedListener = onFingerprintGrabbedListener;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = null;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        // Same as the previous overload except that the caller chooses whether the capture is
        // saved.
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result, including the raw
     * image data, is delivered to onFingerprintGrabbedRawListener.
     *
     * @param scanType:                         Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param saveToDisk:                     True, if the reader should save the file(s) to disk
     * @param onFingerprintGrabbedRawListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedRawListener onFingerprintGrabbedRawListener) {
        fingerprintGrabbedListener = null;
        // Selecting the raw listener makes grabFingerprintResult look at FP_RAW_IMAGE_HINT,
        // because the raw image can come as one message or as two halves.
        fingerprintGrabbedRawListener = onFingerprintGrabbedRawListener;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = null;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        // The raw image is requested here, which is why the reply may be split across two messages
        // that grabFingerprintResult joins.
        bundle.putBoolean("ReturnRawImage", true);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result is delivered to
     * onFingerprintGrabbedFullListener. The grab is saved to disk.
     *
     * @param scanType:                         Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param onFingerprintGrabbedFullListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType, final OnFingerprintGrabbedFullListener onFingerprintGrabbedFullListener) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        // The full listener receives the whole bitmap plus up to two per-finger bitmaps, ISO
        // templates and file paths taken from the reply arrays.
        fingerprintGrabbedFullListener = onFingerprintGrabbedFullListener;
        fingerprintGrabbedWSQListener = null;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        // Saving is forced on for this overload; the next one lets the caller choose.
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result is delivered to
     * onFingerprintGrabbedFullListener.
     *
     * @param scanType:                         Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param saveToDisk:                     True, to save the file(s) to disk
     * @param onFingerprintGrabbedFullListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedFullListener onFingerprintGrabbedFullListener) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        // Same request as the previous overload except for the caller's saveToDisk choice.
        fingerprintGrabbedFullListener = onFingerprintGrabbedFullListener;
        fingerprintGrabbedWSQListener = null;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result, including the WSQ file
     * and NFIQ score, is delivered to onFingerprintGrabbedWSQListener. The grab is saved to disk.
     *
     * @param scanType:                        Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param onFingerprintGrabbedWSQListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType, final OnFingerprintGrabbedWSQListener onFingerprintGrabbedWSQListener) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        // The WSQ listener receives the WSQ file path and NFIQ score, so both are requested below.
        fingerprintGrabbedWSQListener = onFingerprintGrabbedWSQListener;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        // With NFIQ requested, grabFingerprintResult passes NFIQ_SCORE_DATA, which is 0 when a
        // Bundle lacks the key and -1 when there is no Bundle at all.
        bundle.putBoolean("ReturnNfiqScore", true);
        bundle.putBoolean("ReturnWsqImage", true);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result, including the WSQ file
     * and NFIQ score, is delivered to onFingerprintGrabbedWSQListener.
     *
     * @param scanType:                        Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param saveToDisk:                    True, if the reader should save the file(s) to disk
     * @param onFingerprintGrabbedWSQListener: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedWSQListener onFingerprintGrabbedWSQListener) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = onFingerprintGrabbedWSQListener;
        multiFingerprintGrabbedListener = null;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        // Same request as the previous overload except that the caller decides whether the files
        // are saved.
        bundle.putBoolean("ReturnNfiqScore", true);
        bundle.putBoolean("ReturnWsqImage", true);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Commands the fingerprint reader to scan fingerprint(s). The result, with one image and
     * file per finger, is delivered to onMultiFingerprintGrabbedList.
     *
     * @param scanType:                       Specifies type of scan (i.e. single, two split/together, roll, four)
     * @param saveToDisk:                   True, if the reader should save the file(s) to disk
     * @param onMultiFingerprintGrabbedList: Callback used in a calling application
     */
    @Override
    public void grabFingerprint(final ScanType scanType, final boolean saveToDisk, OnMultiFingerprintGrabbedListener onMultiFingerprintGrabbedList) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = null;
        // The multi listener receives the whole arrays of finger bitmaps and file paths, not just
        // the first two.
        multiFingerprintGrabbedListener = onMultiFingerprintGrabbedList;
        final Message msg = Message.obtain(null, 2, 0, 0);
        Bundle bundle = new Bundle();
        String scanTypeStr = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scanTypeStr = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scanTypeStr = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scanTypeStr = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scanTypeStr = "FOUR_FINGERS";
        }
        bundle.putString("ScanType", scanTypeStr);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        // The keys are put in a different order than in the other overloads, which makes no
        // difference to the Bundle.
        bundle.putBoolean("ReturnWsqImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    //Raw image and decompressed WSQ data may arrive in two parts.
    private byte[] rawImageFirst;
    /**
     * The raw halves are written both by onFingerprintSyncCommandResult on the fingerprint sync
     * looper and by grabFingerprintResult on the main handler; each path clears them after joining
     * a pair.
     */
    private byte[] rawImageSecond;
    private byte[] decompressedWSQFirst;
    private byte[] decompressedWSQSecond;

    /**
     * Runs on fingerprintSyncLooper for code 43 replies; it stores fingerprintSyncResponseData and
     * counts down the latch that grabFingerprintSync waits on.
     */
    private void onFingerprintSyncCommandResult(Message msg) {
        Log.v(TAG,"onFingerprintSyncCommandResult");
        Biometrics.ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();

        // Only an OK reply with a Bundle reaches the image paths; an INTERMEDIATE reply, or OK
        // without a Bundle, stores nothing and leaves the caller waiting until its timeout unless
        // a later message completes the capture.
        if (resultCode == Biometrics.ResultCode.OK && bundle != null) {
            Log.v(TAG,"onFingerprintSyncCommandResult: OK");
            String hint = bundle.getString("FP_HINT");
            Bitmap bitmap = bundle.getParcelable("FP_BITMAP");
            String rawImageHint = bundle.getString("FP_RAW_IMAGE_HINT");
            Log.v(TAG,"FP_RAW_IMAGE_HINT: " + rawImageHint);
            // FP_RAW_IMAGE means the whole raw image came in this one message; the result is
            // stored only if the same message also carries the bitmap.
            if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE")) {
                if (bitmap != null) {
                    byte[] rawImage = bundle.getByteArray("FP_RAW_IMAGE");
                    // Stale halves from an earlier split capture are dropped so they cannot be
                    // joined with a later one.
                    rawImageFirst = null;
                    rawImageSecond = null;
                    fingerprintSyncResponseData = new FingerprintSyncResponse(bitmap, rawImage, resultCode, hint);
                    // countDown on a latch that is already at zero has no effect, so this test
                    // mainly decides which message is logged.
                    if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
                            Log.i(TAG,"Counting down fingerprintSyncResponse");
                            fingerprintSyncResponse.countDown();
                        } else {
                            Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
                        }
                }
            } else {
                // FP_RAW_IMAGE_1 and FP_RAW_IMAGE_2 carry the two halves; each is kept in its own
                // field until the other has arrived.
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
                    rawImageFirst = bundle.getByteArray("FP_RAW_IMAGE");
                    if (rawImageFirst != null)
                        Log.v(TAG,"rawImageFirst " + rawImageFirst.length);
                }
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                    rawImageSecond = bundle.getByteArray("FP_RAW_IMAGE");
                    if (rawImageSecond != null)
                        Log.v(TAG,"rawImageSecond " + rawImageSecond.length);
                }
                // The join happens on whichever half arrives second, and only if that message
                // carries the bitmap. For example a 100000-byte first half and a 60000-byte second
                // half give a 160000-byte image with the second half starting at offset 100000.
                if (bitmap != null && rawImageFirst != null && rawImageSecond != null) {
                    byte[] rawImage = new byte[rawImageFirst.length + rawImageSecond.length];
                    System.arraycopy(rawImageFirst, 0, rawImage, 0, rawImageFirst.length);
                    System.arraycopy(rawImageSecond, 0, rawImage, rawImageFirst.length, rawImageSecond.length);
                    Log.v(TAG,"rawImage " + rawImage.length);
                    rawImageFirst = null;
                    rawImageSecond = null;
                    fingerprintSyncResponseData = new FingerprintSyncResponse(bitmap, rawImage, resultCode, hint);
                    if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
                            Log.i(TAG,"Counting down fingerprintSyncResponse");
                            fingerprintSyncResponse.countDown();
                        } else {
                            Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
                        }
                }
            }
        } else if(resultCode == Biometrics.ResultCode.FAIL){
            Log.v(TAG,"onFingerprintSyncCommandResult: Fail");
            String hint = bundle.getString("FP_HINT");
            fingerprintSyncResponseData = new FingerprintSyncResponse(null,null,resultCode,hint);
            if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
                Log.i(TAG,"Counting down fingerprintSyncResponse");
                fingerprintSyncResponse.countDown();
            } else {
                Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
            }
        }
    }

    /**
     * Replaced by readICAODocument for each read and then filled by the DG1, DG2 and DG3 handlers;
     * every callback of one read receives this same object.
     */
    private ICAODocumentData mICAODocumentData = null;

    /***************************************************************************
     * Fingerprint Reader:
     **************************************************************************/
    @Override
    public void openFingerprintReader(final FingerprintReaderStatusListener listener) {
        // This listener gets onOpenFingerprintReader from the code 46 reply and the close reports;
        // the four single grab listeners are cleared, while multiFingerprintGrabbedListener is
        // left as it was.
        fingerprintStatusListener = listener;
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = null;
        final Message msg = Message.obtain(null, 46, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Close the fingerprint reader:
     **************************************************************************/
    @Override
    public void closeFingerprintReader() {
        // The code 33 reply goes to onFingerprintCloseStatusResult, which reports to every
        // registered fingerprint listener and clears them only on OK.
        final Message msg = Message.obtain(null, 33, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Converts the Fmd template to Ccf template
     *
     * @param listener: BC Fmd to Ccf Listener
     */
    @Override
    public void convertFmdToCcf(final byte[] fmdTemplate, final OnFmdToCcfConversionListener listener) {
        // The two-argument obtain leaves arg1 and arg2 at 0; the code 37 reply is handled by
        // onBcFmdToCcfConversion, which reads BC_FMD_TO_CCF_OUTPUT.
        onFmdToCcfConversionListener = listener;
        Message message = Message.obtain(null, 37);
        Bundle bundle = new Bundle();
        bundle.putByteArray("BC_FMD_TO_CCF_INPUT", fmdTemplate);
        message.setData(bundle);
        sendMessageToService(message);
    }

    /**
     * Converts the Ccf template to Fmd template
     *
     * @param listener: BC Ccf to Fmd Listener
     */
    @Override
    public void convertCcfToFmd(byte[] ccfTemplate, OnCcfToFmdConverionListener listener) {
        // The code 48 reply is handled by onBcCcfToFmdConversion, which reads
        // BC_CCF_TO_FMD_OUTPUT.
        onCcfToFmdConverionListener = listener;
        Message message = Message.obtain(null, 48);
        Bundle bundle = new Bundle();
        bundle.putByteArray("BC_CCF_TO_FMD_INPUT", ccfTemplate);
        message.setData(bundle);
        sendMessageToService(message);
    }

    /**
     * Converts the Ccf template to Fmd template
     *
     * @param listener: BC Ccf to Fmd Listener
     */
    @Override
    public void convertCcfToFmd(byte[] ccfTemplate, short sizeX, short sizeY, short resolutionX, short resolutionY, OnCcfToFmdConverionListener listener) {
        // Adds the image size and resolution as shorts; it uses the same code and listener field
        // as the shorter overload, so a call to either one replaces the other's listener.
        onCcfToFmdConverionListener = listener;
        Message message = Message.obtain(null, 48);
        Bundle bundle = new Bundle();
        bundle.putByteArray("BC_CCF_TO_FMD_INPUT", ccfTemplate);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_X", sizeX);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", sizeY);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", resolutionX);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", resolutionY);
        message.setData(bundle);
        sendMessageToService(message);
    }

    /**
     * Commands the iris scanner to capture iris(s). The result is delivered to
     * onIrisesCapturedListener with a status string and images.
     *
     * @param eyeSelection:                       Specifies which eye(s) to capture (left/right/both).
     * @param onIrisesCapturedListener: Callback used in a calling application
     */
    @Override
    public void captureIrises(final EyeSelection eyeSelection, final OnIrisesCapturedListener onIrisesCapturedListener) {
        // This listener receives both the code 3 capture reply and the code 35 close reply.
        irisesCapturedListener = onIrisesCapturedListener;
        Log.d(TAG, "BiometricsManager::captureIrises");
        final Message msg = Message.obtain(null, 3, 0, 0);
        Bundle bundle = new Bundle();
        // Any EyeSelection other than LEFT_EYE or RIGHT_EYE, including null, is sent as BOTH_EYES.
        String eyeSelectionStr = "BOTH_EYES";
        if (eyeSelection == EyeSelection.LEFT_EYE) {
            eyeSelectionStr = "LEFT_EYE";
        } else if (eyeSelection == EyeSelection.RIGHT_EYE) {
            eyeSelectionStr = "RIGHT_EYE";
        }
        bundle.putString("EyeSelection", eyeSelectionStr);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Close the iris scanner:
     **************************************************************************/
    @Override
    public void closeIrisScanner() {
        // The code 35 reply reaches onIrisScannerCloseStatusResult, which reports through
        // irisesCapturedListener.
        final Message msg = Message.obtain(null, 35, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Finger Quality Bitmap:
     **************************************************************************/
    private OnGetFingerQualityListener getFingerQualityListener;
    /**
     * The two quality overloads share code 7; each sets its own listener and clears the other, so
     * getFingerQualityResult answers in the style of the latest request only.
     */
    private OnFingerQualityListener oldFingerQualityListener;

    @Override
    public void getFingerQuality(final Bitmap bitmap, final OnGetFingerQualityListener listener) {
        Log.v(TAG, "getFingerQuality is called");
        getFingerQualityListener = listener;
        oldFingerQualityListener = null;
        final Message msg = Message.obtain(null, 7, 0, 0);
        Bundle bundle = new Bundle();
        // The bitmap goes to the service as a Parcelable; getFingerQualityListener later receives
        // the NFIQ score as an int.
        bundle.putParcelable("FP_BITMAP", bitmap);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Finger Quality file:
     **************************************************************************/
    @Override
    public void getFingerQuality(final String filePath, final OnFingerQualityListener listener) {
        Log.v(TAG, "getFingerQuality is called with filePath " + filePath);
        getFingerQualityListener = null;
        oldFingerQualityListener = listener;
        final Message msg = Message.obtain(null, 7, 0, 0);
        Bundle bundle = new Bundle();
        // Only the file path is sent; oldFingerQualityListener later receives a FingerQuality
        // built from the reply.
        bundle.putString("FP_FILEPATH", filePath);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Face PNG File To JPG Jpeg:
     **************************************************************************/
    private OnConvertToJpegListener convertToJpegListener;

    @Override
    public void convertToJpeg(final String inputPathname, final int quality, final OnConvertToJpegListener listener) {
        // With a null listener nothing is sent at all.
        if (listener == null)
            return;
        convertToJpegListener = listener;
        final Message msg = Message.obtain(null, 12, 0, 0);
        Bundle bundle = new Bundle();
        // The input path travels under FACE_PNG, and convertToJpegResult reads the output path
        // from the reply under the same key.
        bundle.putString("FACE_PNG", inputPathname);
        bundle.putInt("FACE_QUALITY", quality);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    @Override
    public void enableFileAccessOverUsb(final boolean enable) {
        // Code 13 has no reply case in handleMessage, and this call does not change
        // hasUsbFileAccessEnabling, which only the configuration reply sets.
        final Message msg = Message.obtain(null, 13, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("USB_FILE_ACCESS", enable);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Convert To FMD from Bitmap:
     **************************************************************************/
    private OnConvertToFmdListener convertToFmdListener;

    /**
     * Both convertToFmd overloads send code 14 and share convertToFmdListener; they differ only in
     * which key carries the input.
     */
    @Override
    public void convertToFmd(final Bitmap inputBitmapImage,
                             final FmdFormat format,
                             final OnConvertToFmdListener listener) {
        convertToFmdListener = listener;
        Log.d(TAG, "convertToFmd");
        final Message msg = Message.obtain(null, 14, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("FP_BITMAP", inputBitmapImage);
        bundle.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Convert To FMD from WSQ Byte Array:
     **************************************************************************/
    @Override
    public void convertToFmd(final byte[] wsqArray,
                             final FmdFormat format,
                             final OnConvertToFmdListener listener) {
        Log.d(TAG, "convertToFmd(WSQ BYTE ARRAY)");
        // The WSQ bytes travel under WSQ_ARRAY in place of FP_BITMAP; the reply is handled by
        // convertToFmdResult like the bitmap form.
        convertToFmdListener = listener;
        Log.d(TAG, "creating message to send to C-Service");
        final Message msg = Message.obtain(null, 14, 0, 0);
        Bundle bundle = new Bundle();
        Log.d(TAG, "adding wsq array to bundle");
        bundle.putByteArray("WSQ_ARRAY", wsqArray);
        bundle.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Compare FMD to FMD:
     **************************************************************************/
    private OnCompareFmdListener compareFmdListener;

    /**
     * The code 15 reply carries a float score under FP_SCORE, which compareFmdResult passes to the
     * listener.
     */
    @Override
    public void compareFmd(final byte[] fmd1, final byte[] fmd2,
                           final FmdFormat fmdFormat, final OnCompareFmdListener listener) {
        compareFmdListener = listener;
        final Message msg = Message.obtain(null, 15, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("FMD_DATA_1", fmd1);
        bundle.putByteArray("FMD_DATA_2", fmd2);
        bundle.putString("FP_FORMAT", fmdFormatToString(fmdFormat));
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Any format other than ISO_19794_2_2005, including null, is sent as "ANSI_378_2004"; for
     * example ISO_19794_2_2005 becomes the string of the same name.
     */
    private String fmdFormatToString(final FmdFormat format) {
        String fmd_format = "ANSI_378_2004";
        if (format == FmdFormat.ANSI_378_2004)
            fmd_format = "ANSI_378_2004";
        else if (format == FmdFormat.ISO_19794_2_2005)
            fmd_format = "ISO_19794_2_2005";
        return fmd_format;
    }

    /***************************************************************************
     * Read MRZ
     **************************************************************************/
    private OnMrzReadListener mrzReadListener;

    /**
     * Code 23; the reply goes to readMrzResult, which does nothing when no listener is set.
     */
    @Override
    public void readMRZ(OnMrzReadListener listener) {
        Log.d(TAG, "Biometrics Manager : readMRZ()");
        mrzReadListener = listener;
        final Message msg = Message.obtain(null, 23, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * MRZ Reader: passport
     **************************************************************************/
    private MRZStatusListener mrzReaderStatusListener;

    /**
     * The listener receives onMRZOpen from the code 27 reply and onMRZClose from the code 28 reply
     * or a close notification, after which it is cleared.
     */
    @Override
    public void openMRZ(final MRZStatusListener listener) {
        mrzReaderStatusListener = listener;
        final Message msg = Message.obtain(null, 27, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Close MRZ Reader
     **************************************************************************/
    @Override
    public void closeMRZ() {
        // The code 28 reply reaches onMrzCloseStusResult, which reports and clears
        // mrzReaderStatusListener.
        final Message msg = Message.obtain(null, 28, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Set preference key value
     **************************************************************************/
    private PreferencesListener preferencesListener;

    /**
     * Get and set share preferencesListener, so with both pending, both replies go to the listener
     * given last.
     */
    @Override
    public void setPreferences(final String key, final String value, final PreferencesListener listener) {
        preferencesListener = listener;
        final Message msg = Message.obtain(null, 26, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("PREFERENCES_KEY", key);
        bundle.putString("PREFERENCES_VALUE", value);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Get preference key value
     **************************************************************************/
    @Override
    public void getPreferences(final String key, final PreferencesListener listener) {
        preferencesListener = listener;
        final Message msg = Message.obtain(null, 25, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("PREFERENCES_KEY", key);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * EP Command:
     **************************************************************************/
    private OnEpassportCommandListener epCommandListener;

    /***************************************************************************
     * Open EP reader
     **************************************************************************/
    private EpassportReaderStatusListener epassportReaderStatusListener;

    /**
     * The listener receives the code 29 open reply and the code 31 close reply; it is not cleared
     * after closing.
     */
    @Override
    public void ePassportOpenCommand(final EpassportReaderStatusListener epassportReaderStatusListener) {
        this.epassportReaderStatusListener = epassportReaderStatusListener;
        final Message msg = Message.obtain(null, 29, 0, 0);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Close EP reader
     **************************************************************************/
    @Override
    public void ePassportCloseCommand() {
        // The code 31 reply goes to onEpReaderCloseStatusResult.
        final Message msg = Message.obtain(null, 31, 0, 0);
        sendMessageToService(msg);
    }

    /**
     * Same Bundle layout as cardCommand, but code 30 and its own listener field, whose replies
     * ePassportCommandResult handles.
     */
    @Override
    public void ePassportCommand(final ApduCommand apduCommand, final boolean protocolT0T1,
                                 final OnEpassportCommandListener epCommandListener) {
        this.epCommandListener = epCommandListener;
        final Message msg = Message.obtain(null, 30, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", apduCommand);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Reads an ICAO document.
     *
     * @param dateOfBirth                    : Date of Birth as shown in bottom line of MRZ.
     * @param documentNumber                 : Document number as shown in bottom line of MRZ.
     * @param dateOfExpiry                   : Date of Expiry as shown in bottom line of MRZ.
     * @param icaoDocumentReaderListener:      <p>Interface to receive document data in callback format.</p> Used to obtain document details and images.
     */
    @Override
    public void readICAODocument(String dateOfBirth,
                                 String documentNumber,
                                 String dateOfExpiry,
                                 ICAODocumentReadListener icaoDocumentReaderListener) {
        Log.d(TAG, "readICAODocument");
        // The data fields are sent as plain strings; their format is whatever the service expects.
        mIcaoDocumentReadListener = icaoDocumentReaderListener;
        // A new data object per read keeps data groups from an earlier read out of this one's
        // callbacks.
        mICAODocumentData = new ICAODocumentData();
        Message msg = Message.obtain(null, 300, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putString("DOCUMENT_NUMBER", documentNumber);
        bundle.putString("DATE_OF_BIRTH", dateOfBirth);
        bundle.putString("EXPIRATION", dateOfExpiry);
        msg.setData(bundle);

        sendMessageToService(msg);
    }

    /***************************************************************************
     * Check Algorithm Licenses:
     **************************************************************************/
    private OnCheckAlgorithmLicensesListener checkAlgorithmLicensesListener;

    /**
     * Goes to the algorithms service, not the biometrics one; if that service is not bound the
     * message is dropped and the listener is never called.
     */
    @Override
    public void checkAlgorithmLicenses(final OnCheckAlgorithmLicensesListener listener) {
        checkAlgorithmLicensesListener = listener;
        final Message msg = Message.obtain(null, 11, 0, 0);
        sendMessageToAlgorithms(msg);
    }

    /***************************************************************************
     * Convert To Wsq
     **************************************************************************/
    private OnConvertToWsqListener convertToWsqListener;

    @Override
    public void convertToWsq(final String inputPathname, final float bitrate,
                             final OnConvertToWsqListener listener) {
        convertToWsqListener = listener;
        // The bitrate must be within 0.0 to 1.0 inclusive: 0.75 is sent, while 1.5 is reported as
        // FAIL at once on the caller's thread, with no message sent.
        if ((bitrate < 0.0f) || (bitrate > 1.0f)) {
            Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate) + " failed");
            convertToWsqListener.onConvertToWsq(Biometrics.ResultCode.FAIL, null);
        } else {
            Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate));
            final Message msg = Message.obtain(null, 4, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("FP_FILEPATH", inputPathname);
            bundle.putFloat("WSQ_BITRATE", bitrate);
            msg.setData(bundle);
            sendMessageToService(msg);
        }
    }

    /***************************************************************************
     * Decompress Wsq File:
     **************************************************************************/
    private OnDecompressWsqListener onDecompressWsqListener;

    /**
     * The code 42 reply may come in one piece or as two halves, which onDecompressWsq joins before
     * calling the listener.
     */
    @Override
    public void decompressWsq(String wsqFilePath, OnDecompressWsqListener listener) {
        onDecompressWsqListener = listener;
        final Message msg = Message.obtain(null, 42, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("WSQ_FILEPATH", wsqFilePath);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Decompress Wsq Byte Array:
     **************************************************************************/
    @Override
    public void decompressWsq(byte[] wsqData, OnDecompressWsqListener listener) {
        // handleDGThreeData also calls this overload, which replaces any listener a caller
        // registered for a pending decompression.
        onDecompressWsqListener = listener;
        final Message msg = Message.obtain(null, 42, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("WSQ_ARRAY", wsqData);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /***************************************************************************
     * Convert To Kind7
     **************************************************************************/
    private OnConvertToKind7Listener convertToKind7Listener;

    /**
     * Sent to the algorithms service; if it is not bound the message is dropped without calling
     * the listener.
     */
    @Override
    public void convertToKind7(String leftInputPathname,
                               String rightInputPathname,
                               final OnConvertToKind7Listener listener) {
        convertToKind7Listener = listener;
        final Message msg = Message.obtain(null, 5, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("IRIS_LEFT_FILEPATH", leftInputPathname);
        bundle.putString("IRIS_RIGHT_FILEPATH", rightInputPathname);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
    }

    private OnEnrollListener enrollListener;

    /**
     * Each non-null file name is put under the external storage path plus "/"; a null name leaves
     * its key out of the Bundle.
     */
    @Override
    public void enrollBiometric(String name,
                                String gps,
                                String fingerprintFileName,
                                String leftIrisFileName,
                                String rightIrisFileName,
                                String faceFileName,
                                OnEnrollListener listener) {
        String prefix = Environment.getExternalStorageDirectory().getPath() + "/";
        enrollListener = listener;
        final Message msg = Message.obtain(null, 17, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("SUBJECT NAME", name);
        bundle.putString("GPS", gps);
        if (fingerprintFileName != null)
            bundle.putString("FP_FILEPATH", prefix + fingerprintFileName);
        if (leftIrisFileName != null)
            bundle.putString("IRIS_LEFT_FILEPATH", prefix + leftIrisFileName);
        if (rightIrisFileName != null)
            bundle.putString("IRIS_RIGHT_FILEPATH", prefix + rightIrisFileName);
        if (faceFileName != null)
            bundle.putString("FACE_FILEPATH", prefix + faceFileName);
        msg.setData(bundle);
        // The send result is not checked, so if the algorithms service is not bound the listener
        // is never called.
        sendMessageToAlgorithms(msg);
    }

    private OnMatchListener matchListener;

    /**
     * All four file names are prefixed with the external storage path, as in enrollBiometric.
     */
    @Override
    public void matchBiometric(String fingerprintFileName,
                               String leftIrisFileName,
                               String rightIrisFileName,
                               String faceFileName,
                               OnMatchListener listener) {
        String prefix = Environment.getExternalStorageDirectory().getPath() + "/";
        matchListener = listener;
        final Message msg = Message.obtain(null, 18, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_FILEPATH", prefix + fingerprintFileName);
        bundle.putString("IRIS_LEFT_FILEPATH", prefix + leftIrisFileName);
        bundle.putString("IRIS_RIGHT_FILEPATH", prefix + rightIrisFileName);
        bundle.putString("FACE_FILEPATH", prefix + faceFileName);
        msg.setData(bundle);
        // If the algorithms service cannot be reached, the listener is called right away on the
        // caller's thread with status 2 and empty values.
        if (!sendMessageToAlgorithms(msg))
            matchListener.onMatch(2, null, 0L, null, 0, 0, 0, null);
    }

    private OnFaceEngineSubmitImageListener mOnFaceEngineSubmitImageListener = null;

    /**
     * Code 200 carries the image bytes with their width and height; the code 200 reply only
     * returns a result code.
     */
    @Override
    public void submitImage(byte[] imageBytes,
                            int imageWidth,
                            int imageHeight,
                            OnFaceEngineSubmitImageListener listener) {
        Log.d(TAG, "submitImage(byte[], int, int, OnFaceEngineSubmitImageListener)");
        mOnFaceEngineSubmitImageListener = listener;
        Message msg = Message.obtain(null, 200, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("FACE_BYTES_SUBMIT", imageBytes);
        bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
        bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    @Override
    public void submitImage(Bitmap bitmap, OnFaceEngineSubmitImageListener listener) {
        Log.d(TAG, "submitImage(Bitmap, OnFaceEngineSubmitImageListener)");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bytes sent are the PNG encoding of the bitmap, not its raw pixels, alongside the
        // bitmap's width and height; PNG is lossless, so the quality value 100 has no effect on
        // it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        submitImage(byteArray, bitmap.getWidth(), bitmap.getHeight(), listener);
    }

    private OnFaceEngineDetectListener mOnFaceEngineDetectListener = null;

    /**
     * This request and the other face-engine requests below carry no image, only their code, so
     * their result is about whatever image the service holds from submitImage.
     */
    @Override
    public void detectFace(OnFaceEngineDetectListener listener) {
        mOnFaceEngineDetectListener = listener;
        Message message = Message.obtain(null, 201, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineDetect5Listener mOnFaceEngineDetect5Listener = null;

    @Override
    public void detectFaceAndLandmark5(OnFaceEngineDetect5Listener listener) {
        mOnFaceEngineDetect5Listener = listener;
        Message message = Message.obtain(null, 202, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineDetect68Listener mOnFaceEngineDetect68Listener = null;

    @Override
    public void detectFaceAndLandmark68(OnFaceEngineDetect68Listener listener) {
        mOnFaceEngineDetect68Listener = listener;
        Message message = Message.obtain(null, 203, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineHeadPoseEstimationListener mOnFaceEngineHeadPoseEstimationListener = null;

    @Override
    public void getHeadPoseEstimation(OnFaceEngineHeadPoseEstimationListener listener) {
        mOnFaceEngineHeadPoseEstimationListener = listener;
        Message message = Message.obtain(null, 204, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineHeadPoseDirectionListener mOnFaceEngineHeadPoseDirectionListener = null;

    @Override
    public void getHeadPoseDirections(OnFaceEngineHeadPoseDirectionListener listener) {
        mOnFaceEngineHeadPoseDirectionListener = listener;
        Message message = Message.obtain(null, 205, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineHasGlassesListener mOnFaceEngineHasGlassesListener = null;

    @Override
    public void hasGlasses(OnFaceEngineHasGlassesListener listener) {
        mOnFaceEngineHasGlassesListener = listener;
        Message message = Message.obtain(null, 206, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineDominantEmotionListener mOnFaceEngineDominantEmotionListener = null;

    @Override
    public void getDominantEmotion(OnFaceEngineDominantEmotionListener listener) {
        mOnFaceEngineDominantEmotionListener = listener;
        Message message = Message.obtain(null, 207, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineGenderListener mOnFaceEngineGenderListener = null;

    @Override
    public void getGender(OnFaceEngineGenderListener listener) {
        mOnFaceEngineGenderListener = listener;
        Message message = Message.obtain(null, 208, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineAgeListener mOnFaceEngineAgeListener = null;

    @Override
    public void getAgeEstimation(OnFaceEngineAgeListener listener) {
        mOnFaceEngineAgeListener = listener;
        Message message = Message.obtain(null, 209, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineImageQualityListener mOnFaceEngineImageQualityListener = null;

    @Override
    public void getImageQuality(OnFaceEngineImageQualityListener listener) {
        mOnFaceEngineImageQualityListener = listener;
        Message message = Message.obtain(null, 210, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineFullDetectListener mOnFaceEngineFullDetectListener = null;

    @Override
    public void doFullDetection(OnFaceEngineFullDetectListener listener) {
        mOnFaceEngineFullDetectListener = listener;
        Message message = Message.obtain(null, 211, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineGetTemplateListener mOnFaceEngineGetTemplateListener = null;

    @Override
    public void getTemplate(OnFaceEngineGetTemplateListener listener) {
        mOnFaceEngineGetTemplateListener = listener;
        Message message = Message.obtain(null, 212, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessageToService(message);
    }

    private OnFaceEngineGetMatchScoreListener mOnFaceEngineGetMatchScoreListener = null;

    @Override
    public void matchTemplates(byte[] templateOne, byte[] templateTwo, OnFaceEngineGetMatchScoreListener listener) {
        mOnFaceEngineGetMatchScoreListener = listener;
        // Unlike the other face-engine requests, this one carries both templates under
        // TEMPLATE_ONE and TEMPLATE_TWO; the code 213 reply returns an int MATCH_SCORE.
        Message message = Message.obtain(null, 213, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("TEMPLATE_ONE", templateOne);
        bundle.putByteArray("TEMPLATE_TWO", templateTwo);
        message.setData(bundle);
        sendMessageToService(message);
    }

    /**
     * Each face-engine reply handler drops the reply when its listener is null; otherwise it
     * unpacks what the Bundle holds, leaving null, false or 0 when there is no Bundle.
     */
    private void onFaceEngineSubmitImage(Message message) {
        if (mOnFaceEngineSubmitImageListener == null) {
            Log.d(TAG, "OnFaceEngineSubmitImageListener is NULL, ignoring data.");
            return;
        }
        mOnFaceEngineSubmitImageListener.onFaceEngineSubmitImage(getResultCode(message));
    }

    private void onFaceEngineDetectFace(Message message) {
        if (mOnFaceEngineDetectListener == null) {
            Log.d(TAG, "OnFaceEngineDetectListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        RectF faceRect = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            faceRect = bundle.getParcelable("FACE_RECT");
        }
        mOnFaceEngineDetectListener.onFaceEngineDetect(resultCode, faceRect);
    }

    private void onFaceEngineDetectLandmark5(Message message) {
        if (mOnFaceEngineDetect5Listener == null) {
            Log.d(TAG, "OnFaceEngineDetect5Listener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        RectF faceRect = null;
        ArrayList<PointF> landmarks = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            faceRect = bundle.getParcelable("FACE_RECT");
            landmarks = bundle.getParcelableArrayList("FACE_LANDMARK5");
        }
        mOnFaceEngineDetect5Listener.onFaceEngineDetect5(resultCode, faceRect, landmarks);
    }

    private void onFaceEngineDetectLandmark68(Message message) {
        if (mOnFaceEngineDetect68Listener == null) {
            Log.d(TAG, "OnFaceEngineDetect68Listener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        RectF faceRect = null;
        ArrayList<PointF> landmarks5 = null;
        ArrayList<PointF> landmarks68 = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            faceRect = bundle.getParcelable("FACE_RECT");
            landmarks5 = bundle.getParcelableArrayList("FACE_LANDMARK5");
            landmarks68 = bundle.getParcelableArrayList("FACE_LANDMARK68");
        }
        mOnFaceEngineDetect68Listener.onFaceEngineDetect5(resultCode, faceRect, landmarks5, landmarks68);
    }

    private void onFaceEngineGetHeadPoseEstimations(Message message) {
        if (mOnFaceEngineHeadPoseEstimationListener == null) {
            Log.d(TAG, "OnFaceEngineHeadPoseEstimationListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        float[] headPose = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            headPose = bundle.getFloatArray("HEAD_POSE_ESTIMATION");
        }
        mOnFaceEngineHeadPoseEstimationListener.onFacEngineGetHeadPoseEstimation(resultCode, headPose);
    }

    private void onFaceEngineGetHeadPoseDirections(Message message) {
        if (mOnFaceEngineHeadPoseDirectionListener == null) {
            Log.d(TAG, "OnFaceEngineHeadPoseDirectionListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        HeadPoseDirections[] headPose = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            // The directions come back as a Serializable and are cast back to the array type.
            headPose = (HeadPoseDirections[]) bundle.getSerializable("HEAD_POSE_DIRECTIONS");
        }
        mOnFaceEngineHeadPoseDirectionListener.onFacEngineGetHeadPoseDirections(resultCode, headPose);
    }

    private void onFaceEngineGetHasGlasses(Message message) {
        if (mOnFaceEngineHasGlassesListener == null) {
            Log.d(TAG, "OnFaceEngineHasGlassesListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        boolean hasGlasses = false;
        Bundle bundle = message.getData();
        if (bundle != null) {
            hasGlasses = bundle.getBoolean("HAS_GLASSES");
        }
        mOnFaceEngineHasGlassesListener.onFaceEngineHasGlasses(resultCode, hasGlasses);
    }

    private void onFaceEngineGetDominantEmotion(Message message) {
        if (mOnFaceEngineDominantEmotionListener == null) {
            Log.d(TAG, "OnFaceEngineDominantEmotionListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        Emotion emotion = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            emotion = (Emotion) bundle.getSerializable("EMOTION");
        }
        mOnFaceEngineDominantEmotionListener.onFaceEngineGetDominantEmotion(resultCode, emotion);
    }

    private void onFaceEngineGetGender(Message message) {
        if (mOnFaceEngineGenderListener == null) {
            Log.d(TAG, "OnFaceEngineGenderListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        Gender gender = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            gender = (Gender) bundle.getSerializable("GENDER");
        }
        mOnFaceEngineGenderListener.onFaceEngineGetGender(resultCode, gender);
    }

    private void onFaceEngineGetAge(Message message) {
        if (mOnFaceEngineAgeListener == null) {
            Log.d(TAG, "OnFaceEngineAgeListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        int age = 0;
        Bundle bundle = message.getData();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so 0 is passed both without a Bundle and
            // without an AGE entry.
            age = bundle.getInt("AGE");
        }
        mOnFaceEngineAgeListener.onFaceEngineGetAge(resultCode, age);
    }

    private void onFaceEngineGetImageQuality(Message message) {
        if (mOnFaceEngineImageQualityListener == null) {
            Log.d(TAG, "OnFaceEngineImageQualityListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        int imageQuality = 0;
        Bundle bundle = message.getData();
        if (bundle != null) {
            imageQuality = bundle.getInt("IMAGE_QUALITY");
        }
        mOnFaceEngineImageQualityListener.onFaceEngineGetImageQuality(resultCode, imageQuality);
    }

    private void onFaceEngineDetectFull(Message message) {
        if (mOnFaceEngineFullDetectListener == null) {
            Log.d(TAG, "OnFaceEngineFullDetectListener is NULL, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        float confidence = 0f;
        Rect faceRect = null;
        ArrayList<PointF> landmarks5 = null;
        ArrayList<PointF> landmarks68 = null;
        float[] headPose = null;
        HeadPoseDirections[] headPoseDirections = null;
        Emotion emotion = null;
        Gender gender = null;
        boolean hasGlasses = false;
        int age = 0;
        int[] imageQuality = null;
        // Every field of the full detection result is read from the one reply Bundle; a missing
        // Bundle leaves all the defaults set above.
        Bundle bundle = message.getData();
        if (bundle != null) {
            confidence = bundle.getFloat("CONFIDENCE");
            faceRect = bundle.getParcelable("FACE_RECT");
            landmarks5 = bundle.getParcelableArrayList("FACE_LANDMARK5");
            landmarks68 = bundle.getParcelableArrayList("FACE_LANDMARK68");
            headPose = bundle.getFloatArray("HEAD_POSE_ESTIMATION");
            headPoseDirections = (HeadPoseDirections[]) bundle.getSerializable("HEAD_POSE_DIRECTIONS");
            emotion = (Emotion) bundle.getSerializable("EMOTION");
            gender = (Gender) bundle.getSerializable("GENDER");
            hasGlasses = bundle.getBoolean("HAS_GLASSES");
            age = bundle.getInt("AGE");
            imageQuality = bundle.getIntArray("IMAGE_QUALITY");
        }
        mOnFaceEngineFullDetectListener.onFaceEngineFullDetect(resultCode, confidence, faceRect,
                landmarks5, landmarks68, headPose, headPoseDirections, emotion, gender,
                hasGlasses, age, imageQuality);
    }

    private void onFaceEngineGetFaceTemplate(Message message) {
        if (mOnFaceEngineGetTemplateListener == null) {
            Log.d(TAG, "OnFaceEngineGetTemplateListener is null, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        byte[] face_template = null;
        Bundle bundle = message.getData();
        if (bundle != null) {
            // The template bytes are passed on as received; matchTemplates can later send them
            // back for a score.
            face_template = bundle.getByteArray("TEMPLATE");
        }
        mOnFaceEngineGetTemplateListener.OnFaceEngineGetTemplate(resultCode, face_template);
    }

    private void onFaceEngineMatchTemplates(Message message) {
        if (mOnFaceEngineGetMatchScoreListener == null) {
            Log.d(TAG, "OnFaceEngineGetTemplateListener is null, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        int match_score = 0;
        Bundle bundle = message.getData();
        if (bundle != null) {
            match_score = bundle.getInt("MATCH_SCORE");
        }
        mOnFaceEngineGetMatchScoreListener.OnFaceEngineGetMatch(resultCode, match_score);
    }

    private ICAODocumentReadListener mIcaoDocumentReadListener;
    private OnFmdToCcfConversionListener onFmdToCcfConversionListener;
    private OnCcfToFmdConverionListener onCcfToFmdConverionListener;
    // Connection to the biometrics and algorithms services.
    private ServiceConnection service_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component_name, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected - " + component_name.getClassName() + ", " + component_name.getPackageName());
            // An algorithms connection only sets algorithmsMessenger: no configuration request and
            // no replay of a held message.
            if (component_name.getPackageName().equals("com.zalrafen.algorithms"))
                algorithmsMessenger = new Messenger(iBinder);
            else {
                // Set here, before the configuration reply, so biometricsInitialized reports true
                // as soon as the binder is available.
                biometricsInitialized = true;
                remoteMessenger = new Messenger(iBinder);
                Message msg;
                // A message held while unbound is sent after the configuration request, to the
                // messenger it was meant to reply to.
                sendMessageToService(Message.obtain(null, 1, 0, 0));//Request the configuration.
                // There is only ever one held message, so at most one deferred call is replayed
                // for each new connection.
                if (delayedMsg != null) {
                    msg = delayedMsg;
                    delayedMsg = null;
                    sendSyncMessageToService(msg, msg.replyTo != null ? msg.replyTo : localMessenger);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component_name) {
            Log.d(TAG, "onServiceDisconnected - " + component_name.getClassName() + ", " + component_name.getPackageName());
            // Setting this makes the next biometrics send that finds remoteMessenger null call
            // initializeBiometrics to bind again.
            disconnected = true;
            if (component_name.getPackageName().equals("com.zalrafen.algorithms"))
                algorithmsMessenger = null;
            else
                remoteMessenger = null;

            // The open card reader listener is told its reader closed with SYSTEM_OFF whichever of
            // the two services was lost.
            if (cardReaderStatusListener != null)
                cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, CloseReasonCode.SYSTEM_OFF);
        }
    };

    /**
     * Card status change listener.
     */
    private OnCardStatusListener cardStatusListener = null;

    /**
     * Set by ektpCardReadCommand and used by grabNfcResult for code 16 replies.
     */
    private OnEktpCardReadListener ektpCardReadListner = null;

    /**
     * ePassport card status change listener.
     */
    private OnEpassportCardStatusListener ePassportCardStatusListener = null;

    /**
     * Set by registerMrzDocumentStatusListener and called by onMrzDocumentStatusChanged for each
     * code 32 change.
     */
    private OnMrzDocumentStatusListener mrzDocumentStatusListner = null;

    /**
     * Callback when a card (NFC) command completes.
     */
    private OnCardCommandListener cardCommandListener;
    /**
     * Gets code 41 replies that arrive on the main handler, as one byte array of data followed by
     * the two status bytes.
     */
    private OnCardCommandSyncResultListener cardCommandSyncResultListener;

    /**
     * State of a card sync command.
     */
    private CountDownLatch cardSyncResponse;
    /**
     * Reply thread for cardCommandSync; replaced by initializeBiometrics after finalizeBiometrics
     * has quit it.
     */
    private SyncLooperThread syncLooper;
    /**
     * Written on the syncLooper thread by onCardSyncCommandResult and read by the thread blocked
     * in cardCommandSync after its await.
     */
    private volatile CardCommandResponse cardSyncResponseData;

    /**
     * State of a fingerprint sync command.
     */
    private CountDownLatch fingerprintSyncResponse;
    /**
     * Reply thread for grabFingerprintSync's code 43 messages.
     */
    private SyncLooperThread fingerprintSyncLooper;
    /**
     * Written on fingerprintSyncLooper and read and then completed by grabFingerprintSync after
     * its wait ends.
     */
    private volatile FingerprintSyncResponse fingerprintSyncResponseData;

    /**
     * State of a card connect command.
     */
    private CountDownLatch cardConnectResponse;
    private SyncLooperThread cardConnectLooper;
    /**
     * Written by onCardConnectCommandResult on cardConnectLooper and returned by cardConnectSync.
     */
    private volatile boolean cardConnectResponseData;

    /**
     * State of a card disconnect command.
     */
    private CountDownLatch cardDisconnectResponse;
    private SyncLooperThread cardDisconnectLooper;
    /**
     * Written by onCardDisconnectCommandResult on cardDisconnectLooper and returned by
     * cardDisconnectSync.
     */
    private volatile boolean cardDisconnectResponseData;

    /**
     * Device status listener for card
     */
    private CardReaderStatusListener cardReaderStatusListener;
    /**
     * Callbacks when a fingerprint command completes.
     */

    private OnFingerprintGrabbedListener fingerprintGrabbedListener;
    private OnFingerprintGrabbedRawListener fingerprintGrabbedRawListener;
    private OnFingerprintGrabbedFullListener fingerprintGrabbedFullListener;
    private OnMultiFingerprintGrabbedListener multiFingerprintGrabbedListener;
    private OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener;
    /**
     * Set by openFingerprintReader; it hears open results and close reports, and is cleared after
     * an OK close or a close notification.
     */
    private Biometrics.FingerprintReaderStatusListener fingerprintStatusListener;
    private OnIrisesCapturedListener irisesCapturedListener;

    /**
     * Its component is set in the constructors; it is used for startService and stopService, not
     * for binding.
     */
    private Intent credenceServiceIntent = new Intent();

    /**
     * Runs on whichever SyncLooperThread got the reply; every looper routes all four codes the
     * same way, so which wait is released depends on the latch each result method counts down, not
     * on the thread.
     */
    private void handleSyncMessage(Message syncMsg) {
        switch (syncMsg.what) {
            case 41 :{
                Log.d(TAG,"Got sync CARD_SYNC_COMMAND message");
                onCardSyncCommandResult(syncMsg);
                break;
            }
            case 43 : {
                Log.d(TAG, "Got sync GRAB_FINGERPRINT_SYNC message");
                onFingerprintSyncCommandResult(syncMsg);
                break;
            }

            case 44 : {
                Log.d(TAG, "Got card connect command message");
                onCardConnectCommandResult(syncMsg);
                break;
            }

            case 45 : {
                Log.d(TAG, "Got card disconnect command message");
                onCardDisconnectCommandResult(syncMsg);
                break;
            }

            default:
                // A code other than 41, 43, 44 or 45 arriving on a sync looper is only logged.
                Log.i(TAG,"Received unknown sync message, and the message is: " + syncMsg.what);
            break;
        }
    }
    /**
     * Card command sync:
     **/
    public CardCommandResponse cardCommandSync(final ApduCommand apduCommand,
                                          final boolean protocolT0T1, final int timeOut) {
        // The latch is created before the sender thread starts, so an early reply still finds it.
        // The result is reset so that a timeout returns null, not the last call's answer.
        cardSyncResponse = new CountDownLatch(1);
        // Reset so that a timeout returns null rather than an earlier call's response.
        cardSyncResponseData = null;
        Thread cardSyncCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Code 41 is shared with the listener form of cardCommand; the replyTo set below
                // is what sends this reply to syncLooper and onCardSyncCommandResult rather than
                // to the main handler.
                final Message msg = Message.obtain(null, 41, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("APDU", apduCommand);
                bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
                msg.setData(bundle);

                // The Messenger wraps syncLooper's handler, which exists only once that thread's
                // run method has created it.
                Messenger syncMessenger = new Messenger(syncLooper.getSyncHandler());
                Log.d(TAG, "Prepared card sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        cardSyncCommandThread.start();
        try {
            Log.d(TAG,"Waiting for " + timeOut + "ms until the cardSyncResponse counts down");
            // After a timeout this returns null, without any other timeout marker.
            cardSyncResponse.await(timeOut,TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "cardSyncResponse timed out after waiting for "+timeOut+" ms ");
            e.printStackTrace();
        }
        try {
            // join returns once the message has been handed over, because the sender thread does
            // not wait for the reply.
            cardSyncCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG,"unable to join the cardSyncCommandThread");
            e.printStackTrace();
        }
        if (cardSyncResponseData != null && cardSyncResponseData.data != null) {
            Log.d(TAG, "Returning card sync command response data of length " + cardSyncResponseData.data.length);
        } else Log.w(TAG, "Returning card sync command response data as null");
        // Non-null means a reply arrived in time, even a FAIL one; callers read the result code,
        // status bytes and data from the response object.
        return cardSyncResponseData;
    }

    /**
     * A thread that runs its own Looper so that service replies can be handled while the calling
     * thread is blocked on a latch. finalizeBiometrics quits it through quit, and a quit thread is
     * never reused.
     */
    private static class SyncLooperThread extends Thread {
        /**
         * A weak reference keeps a running looper thread from holding the manager alive on its
         * own.
         */
        private final WeakReference<BiometricsManager> mOuter;
        /**
         * Assigned in run on this thread; until run has executed it is null.
         */
        private Handler mSyncHandler;
        /**
         * Volatile because initializeBiometrics reads it on another thread to decide whether the
         * loopers need replacing.
         */
        private volatile boolean quit;

        SyncLooperThread(BiometricsManager biometricsManager) {
            mOuter = new WeakReference<>(biometricsManager);
        }

        private Handler getSyncHandler() {
            return mSyncHandler;
        }

        /**
         * quitSafely lets messages already due finish before the loop stops; messages sent later
         * are not delivered.
         */
        private void quit() {
            quit = true;
            if (mSyncHandler != null)
                mSyncHandler.getLooper().quitSafely();
        }

        @Override
        public void run() {
            // prepare attaches a Looper to this thread, so the Handler created next serves this
            // thread and not the caller's.
            Looper.prepare();

            mSyncHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        Log.d(TAG, "SyncLooperThread:: Got NULL message");
                    } else {
                        // Hands the reply to the manager's handleSyncMessage on this looper
                        // thread.
                        mOuter.get().handleSyncMessage(msg);
                    }
                }
            };
            // Blocks until quit stops the Looper, handling each reply in turn.
            Looper.loop();
        }
    }

    /**
     * A static handler class with a weak reference, so messages waiting in the queue do not keep
     * the manager from being garbage collected.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BiometricsManager> mOuter;

        IncomingHandler(BiometricsManager biometricsManager) {
            mOuter = new WeakReference<>(biometricsManager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.d(TAG, "BiometricsManager:: Got NULL message");
            } else if (mOuter.get() == null) {
                Log.d(TAG, "BiometricsManager:: BiometricsManager is NULL");
            } else {
                mOuter.get().handleMessage(msg);
            }
        }
    }

    /*******************************************
     * NFC COMMAND IMPLEMENTATION
     ********************************************/

    private void grabNfcResult(final Message msg) {
        // The listener is called only when the reply has a Bundle, with the result code, the
        // status string and the NFC bytes.
        ResultCode rc = getResultCode(msg);
        Log.d(TAG, "grabNfc result code is:" + rc);
        Bundle bundle = msg.getData();
        if (bundle != null) {
            byte[] nfcData = bundle.getByteArray("NFC_DATA");
            final String result_str = bundle.getString("NFC_STATUS_STRING");
            if (ektpCardReadListner != null) {
                ektpCardReadListner.OnEktpCardRead(rc, result_str, nfcData);
            }
        }
    }

    /*******************************************
     * MRZ COMMAND IMPLEMENTATION
     ********************************************/
    private void readMrzResult(final Message msg) {
        // A reply without a Bundle still reaches the listener, with the result code and null for
        // every data value.
        Log.d(TAG, "readMrzResult");
        if (mrzReadListener == null) {
            Log.d(TAG, "readMrzResult: no listener registered");
            return;
        }
        ResultCode rc = getResultCode(msg);
        byte[] mrzContents = null;
        String result_str = null;
        String mrzRawData = null;
        String mrzParsedData = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            result_str = bundle.getString("MRZ_STATUS_STRING");
            mrzContents = bundle.getByteArray("MRZ_DATA_RAW_BYTES");
            mrzRawData = bundle.getString("MRZ_DATA_RAW_STRING");
            mrzParsedData = bundle.getString("MRZ_DATA_PARSED_STRING");
        }
        mrzReadListener.onMrzRead(rc, result_str, mrzContents, mrzRawData, mrzParsedData);
    }

    /*******************************************
     * MRZ document status change
     ********************************************/
    private void mrzDocumentStatusChangeResult(final Message msg) {
        // The result code is read but does not affect the call; only the two status values are
        // passed on.
        Log.d(TAG, "mrzDocumentStatusChangeResult");
        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        if (bundle != null) {
            // getInt returns 0 for a missing key, so an absent status arrives as 0.
            int prev = bundle.getInt("MRZ_PREVIOUS_STATUS");
            int current = bundle.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prev + " currentStatus " + current);
            onMrzDocumentStatusChanged(prev, current);
        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * Without a registered listener the change is only logged.
     */
    private void onMrzDocumentStatusChanged(int prevStatus, int currentStatus) {
        if (mrzDocumentStatusListner != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            mrzDocumentStatusListner.onMrzDocumentStatusChange(prevStatus, currentStatus);
        } else {
            Log.d(TAG, "Card status changed no listener registered.");
        }
    }

    /**
     * Stores the configuration reported by the service and notifies the initialized listener.
     *
     * @param msg: Received message.
     */
    private void getConfigurationResult(final Message msg) {
        // Every capability field is overwritten from this one Bundle, so a key the service leaves
        // out turns its flag false or its string null.
        Bundle bundle = msg.getData();
        version_name = bundle.getString("VERSION_NAME");
        // A missing VERSION_CODE reads as 0, which produces FAIL below unless the minimum version
        // code is 0 or less.
        int version_code = bundle.getInt("VERSION_CODE");
        deviceId = bundle.getString("DEVICE_ID");
        productName = bundle.getString("PRODUCT_NAME");
        hasCardReader = bundle.getBoolean("CARD_READER");
        hasFingerprintScanner = bundle.getBoolean("FINGERPRINT_SCANNER");
        bundle.getBoolean("FACE_CAMERA");
        hasUsbCamera = bundle.getBoolean("USB_CAMERA");
        hasUsbFileAccessEnabling = bundle.getBoolean("USB_FILE_ACCESS");
        hasIrisScanner = bundle.getBoolean("IRIS_SCANNER");
        hasNfcCard = bundle.getBoolean("NFC_CARD");
        hasMrzReader = bundle.getBoolean("MRZ_READER");
        String fp_type = bundle.getString("FINGERPRINT_SCANNER_TYPE");

        // Starting from NONE means a null or unlisted type string leaves NONE; "FAP30" for example
        // gives FAP30.
        fingerprintScannerType = FingerprintScannerType.NONE;
        if (fp_type == null)
            fingerprintScannerType = FingerprintScannerType.NONE;
        else if (fp_type.equals("FAP10"))
            fingerprintScannerType = FingerprintScannerType.FAP10;
        else if (fp_type.equals("FAP20"))
            fingerprintScannerType = FingerprintScannerType.FAP20;
        else if (fp_type.equals("FAP30"))
            fingerprintScannerType = FingerprintScannerType.FAP30;
        else if (fp_type.equals("FAP45"))
            fingerprintScannerType = FingerprintScannerType.FAP45;
        else if (fp_type.equals("FAP50"))
            fingerprintScannerType = FingerprintScannerType.FAP50;

        hasFmdMatcher = bundle.getBoolean("FMD_MATCHER");

        Log.d(TAG, "handleGetVersion - code: " + version_code + ", name: " + version_name);

        // Service versions below the minimum are reported to the listener as FAIL, although all
        // the capability fields above have still been stored.
        ResultCode result = (version_code >= Constants.MINIMUM_VERSION_CODE) ?
                ResultCode.OK : ResultCode.FAIL;
        // If the listener has been cleared, the configuration is still stored but nobody is
        // notified.
        if (initializedListener != null) {
            //Return the biometrics version and SDK version.
            initializedListener.onInitialized(result, version_name, Constants.MINIMUM_VERSION_NAME);
        }
    }

    /**
     * One listener serves both get and set replies; without a listener the reply is dropped.
     */
    private void onPreferences(final Message msg) {
        Log.d(TAG, "onPreferences");
        if (preferencesListener == null) {
            return;
        }
        ResultCode rc = getResultCode(msg);
        String key = null;
        String value = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            key = bundle.getString("PREFERENCES_KEY");
            value = bundle.getString("PREFERENCES_VALUE");
        }
        preferencesListener.onPreferences(rc, key, value);
    }

    /**
     * The listener is kept after an open so it can receive the later close report.
     */
    private void onCardReaderOpenStatusResult(final Message msg) {
        if (cardReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            cardReaderStatusListener.onCardReaderOpen(rc);
        }
    }

    /**
     * Status bytes default to 0 and data to null when the reply has no Bundle; the listener stays
     * registered for the next command.
     */
    private void cardCommandResult(final Message msg) {
        if (cardCommandListener != null && msg != null) {
            Log.d(TAG, "cardCommandResult");
            ResultCode rc = getResultCode(msg);
            byte[] data = null;
            byte sw1 = 0;
            byte sw2 = 0;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
                sw1 = bundle.getByte("sw1");
                sw2 = bundle.getByte("sw2");
            }
            if (rc != ResultCode.OK) {
                Log.d(TAG, "cardCommandResult: " + rc.name());
            }
            cardCommandListener.onCardCommandComplete(rc, sw1, sw2, data);
        }
    }

    /**
     * Builds one array of the data followed by sw1 and sw2; the result code is not passed on.
     */
    private void cardCommandSyncResult(final Message msg) {
        if (cardCommandSyncResultListener == null)
            return;
        byte[] data = null;
        Bundle bundle = msg.getData();
        if (bundle != null)
            data = bundle.getByteArray("data");
        // For example 3 data bytes give a 5-byte array with sw1 at index 3 and sw2 at index 4;
        // null data gives a 2-byte array.
        byte[] response = new byte[(data == null ? 0 : data.length) + 2];
        if (data != null)
            System.arraycopy(data, 0, response, 0, data.length);
        // Without a Bundle the two status positions keep Java's initial zero bytes.
        if (bundle != null) {
            response[response.length - 2] = bundle.getByte("sw1");
            response[response.length - 1] = bundle.getByte("sw2");
        }
        cardCommandSyncResultListener.onCardSyncCommandResult(response);
    }

    /**
     * The ATR string and the two status ints come from the reply; a missing key gives null or 0.
     */
    private void cardStatusChangeResult(final Message msg) {
        Log.d(TAG, "cardStatusChangeResult");
        Bundle bundle = msg.getData();
        if (bundle != null) {
            String atr = bundle.getString("CARD_ATR");
            int prev = bundle.getInt("CARD_PREVIOUS_STATUS");
            int current = bundle.getInt("CARD_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prev + " currentStatus " + current);
            onCardStatusChanged(atr, prev, current);
        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * Without a registered listener the change is only logged.
     */
    private void onCardStatusChanged(String cardATR, int prevStatus, int currentStatus) {
        if (cardStatusListener != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            cardStatusListener.onCardStatusChange(cardATR, prevStatus, currentStatus);
        } else {
            Log.d(TAG, "Card status changed no listener registered.");
        }
    }


    /**
     * After reporting the close, the listener is cleared, so a later close reply or disconnect has
     * nobody to tell until cardOpenCommand registers again.
     */
    private void onCardCloseStusResult(Message msg) {
        if (cardReaderStatusListener != null) {
            ResultCode resultCode = getResultCode(msg);
            CloseReasonCode reasonCode = getReasonCode(msg);
            cardReaderStatusListener.onCardReaderClosed(resultCode, reasonCode);
            cardReaderStatusListener = null;
        }
    }

    /**
     * Every non-null grab listener is called for one reply; the grab methods leave exactly one
     * set, but openFingerprintReader leaves the multi listener untouched.
     */
    private void grabFingerprintResult(final Message msg) {
        Log.v(TAG,"grabFingerprintResult");
        if (fingerprintGrabbedListener != null || fingerprintGrabbedFullListener != null
                || fingerprintGrabbedWSQListener != null || fingerprintGrabbedRawListener != null
                || multiFingerprintGrabbedListener!=null) {
            ResultCode rc = getResultCode(msg);
            String hint = null;
            Bitmap bitmap = null;
            Bitmap[] fingerBitmapArray = null;
            byte[] iso = null;
            byte[] isoFinger1 = null;
            byte[] isoFinger2 = null;
            byte[] rawImage = null;
            String filepath = null;
            String[] fingerprintFilePathArray = null;
            String filepathWsq = null;
            Boolean splitImage = false;
            String rawImageHint = "";
            // -1 applies only when there is no Bundle; with a Bundle lacking NFIQ_SCORE_DATA,
            // getInt yields 0.
            int nfiqScore = -1;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                hint = bundle.getString("FP_HINT");
                bitmap = bundle.getParcelable("FP_BITMAP");
                // The parcelable array comes back as Object elements, so each is cast into a new
                // Bitmap array.
                Object[] fingerprintBitmapArray = bundle.getParcelableArray("FP_BITMAP_ARRAY");
                if (fingerprintBitmapArray != null && fingerprintBitmapArray.length > 0) {
                    fingerBitmapArray = new Bitmap[fingerprintBitmapArray.length];
                    for (int i = 0; i < fingerBitmapArray.length; i++)
                        fingerBitmapArray[i] = (Bitmap) fingerprintBitmapArray[i];
                }
                iso = bundle.getByteArray("FP_ISO");
                isoFinger1 = bundle.getByteArray("FP_ISO_FINGER1");
                isoFinger2 = bundle.getByteArray("FP_ISO_FINGER2");
                filepath = bundle.getString("FP_FILEPATH");
                fingerprintFilePathArray = bundle.getStringArray("FP_FILEPATH_ARRAY");
                filepathWsq = bundle.getString("WSQ_FILEPATH");
                nfiqScore = bundle.getInt("NFIQ_SCORE_DATA");
                rawImage = bundle.getByteArray("FP_RAW_IMAGE");
                String split = bundle.getString("TWO_FINGERS_SPLIT");
                if (split != null)
                    splitImage = true;
                rawImageHint = bundle.getString("FP_RAW_IMAGE_HINT");
                Log.v(TAG,"FP_RAW_IMAGE_HINT: " + rawImageHint);
                // Raw halves are stored in the shared fields whichever listener is registered;
                // only the raw listener branch below joins and clears them.
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
                    rawImageFirst = bundle.getByteArray("FP_RAW_IMAGE");
                    if (rawImageFirst != null)
                        Log.v(TAG,"rawImageFirst " + rawImageFirst.length);
                }
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                    rawImageSecond = bundle.getByteArray("FP_RAW_IMAGE");
                    if (rawImageSecond != null)
                        Log.v(TAG,"rawImageSecond " + rawImageSecond.length);
                }
            }

            Log.w(TAG, "grabFingerprintResult - Result");
            if (fingerBitmapArray != null)
                Log.w(TAG, "grabFingerprintResult - #Fingers= " + fingerBitmapArray.length);
            if (fingerprintFilePathArray != null)
                Log.w(TAG, "grabFingerprintResult - #Files= " + fingerprintFilePathArray.length);
            // The full listener gets at most the first two per-finger bitmaps and paths: with one
            // array element, bitmap1 and finger1File are set and the second values stay null.
            if (fingerprintGrabbedFullListener != null) {
                Bitmap bitmap1 = null;
                Bitmap bitmap2 = null;
                if (fingerBitmapArray != null) {
                    if (fingerBitmapArray.length > 1) {
                        bitmap1 = fingerBitmapArray[0];
                        bitmap2 = fingerBitmapArray[1];
                    } else if (fingerBitmapArray.length > 0)
                        bitmap1 = fingerBitmapArray[0];
                }
                String finger1File = null;
                String finger2File = null;
                if (fingerprintFilePathArray != null) {
                    if (fingerprintFilePathArray.length > 1) {
                        finger1File = fingerprintFilePathArray[0];
                        finger2File = fingerprintFilePathArray[1];
                    } else if (fingerprintFilePathArray.length > 0)
                        finger1File = fingerprintFilePathArray[0];
                }
                fingerprintGrabbedFullListener.onFingerprintGrabbed(rc, bitmap,
                        bitmap1, bitmap2, iso, isoFinger1, isoFinger2,
                        filepath, finger1File, finger2File, hint);
            }
            if (fingerprintGrabbedListener != null)
                fingerprintGrabbedListener.onFingerprintGrabbed(rc, bitmap, iso, filepath, hint);
            if (fingerprintGrabbedRawListener != null) {
                // A single-message raw image is delivered with the reply's own result code.
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE")) {
                    rawImageFirst = null;
                    rawImageSecond = null;
                    fingerprintGrabbedRawListener.onFingerprintGrabbed(rc, bitmap,
                            iso, filepath, rawImage, hint);
                } else if (rawImageFirst != null && rawImageSecond != null) {
                    rawImage = new byte[rawImageFirst.length + rawImageSecond.length];
                    System.arraycopy(rawImageFirst, 0, rawImage, 0, rawImageFirst.length);
                    System.arraycopy(rawImageSecond, 0, rawImage, rawImageFirst.length, rawImageSecond.length);
                    Log.v(TAG,"rawImage " + rawImage.length);
                    rawImageFirst = null;
                    rawImageSecond = null;
                    fingerprintGrabbedRawListener.onFingerprintGrabbed(rc, bitmap,
                            iso, filepath, rawImage, hint);
                } else {
                    fingerprintGrabbedRawListener.onFingerprintGrabbed(ResultCode.INTERMEDIATE, bitmap,
                            iso, filepath, rawImage, hint);
                }
            }
            // The WSQ listener gets the WSQ file path and the NFIQ score read above.
            if (fingerprintGrabbedWSQListener != null)
                fingerprintGrabbedWSQListener.onFingerprintGrabbed(rc, bitmap, iso,
                        filepath, filepathWsq, hint, nfiqScore);

            if(multiFingerprintGrabbedListener!=null)
                multiFingerprintGrabbedListener.onFingerprintGrabbed(rc, bitmap, fingerBitmapArray, filepath, fingerprintFilePathArray, hint);
        } else {
            Log.e(TAG, "grabFingerprintResult: No Listener available");
        }
    }

    /**
     * Called for code 46; the listener is kept so that it can also hear the close report.
     */
    private void onFingerprintOpenStatusResult(final Message msg) {
        Log.d(TAG, "onFingerprintOpenStatusResult");
        ResultCode resultCode = getResultCode(msg);
        String hint = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            hint = bundle.getString("FP_HINT");
        }
        if (fingerprintStatusListener != null)
            fingerprintStatusListener.onOpenFingerprintReader(resultCode, hint);
    }

    /**
     * Every registered fingerprint listener hears the close; each one is cleared only when the
     * close result is OK, so after a failed close they all stay registered and hear the next
     * report too.
     */
    private void onFingerprintCloseStatusResult(final Message msg) {
        Log.d(TAG, "onFingerprintCloseStatusResult");
        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);
        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintGrabbedListener to null");
            } else Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
        }
        if (fingerprintGrabbedRawListener != null) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedRawListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
        }
        if (fingerprintGrabbedWSQListener != null) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedWSQListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
        }
        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedFullListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
        }
        if (multiFingerprintGrabbedListener != null) {
            multiFingerprintGrabbedListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                multiFingerprintGrabbedListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting multiFingerprintGrabbedListener to null");
            } else Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
        }
        if (fingerprintStatusListener != null) {
            fingerprintStatusListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintStatusListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
        }
    }

    /**
     * Bitmaps and paths for both eyes are passed even when only one eye was requested; missing
     * entries arrive as null.
     */
    private void captureIrisesResult(final Message msg) {
        Log.v(TAG,"captureIrisesResult");
        if (irisesCapturedListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        String status = null;
        Bitmap leftBitmap = null;
        Bitmap rightBitmap = null;
        String leftFilepath = null;
        String rightFilepath = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            status = bundle.getString("IRIS_STATUS");
            leftBitmap = bundle.getParcelable("IRIS_LEFT_BITMAP");
            rightBitmap = bundle.getParcelable("IRIS_RIGHT_BITMAP");
            leftFilepath = bundle.getString("IRIS_LEFT_FILEPATH");
            rightFilepath = bundle.getString("IRIS_RIGHT_FILEPATH");
        }
        irisesCapturedListener.onIrisesCaptured(rc, leftBitmap, rightBitmap, leftFilepath, rightFilepath, status);
    }

    /**
     * Reports the close with the result code and the reason mapped from arg2.
     */
    private void onIrisScannerCloseStatusResult(final Message msg) {
        Log.d(TAG, "onIrisScannerCloseStatusResult");
        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);
        if (irisesCapturedListener != null) {
            irisesCapturedListener.onCloseIrisScanner(resultCode, reasonCode);
            Log.d(TAG, "onIrisScannerCloseStatusResult. Setting irisesCapturedListener to null");
        }
    }

    /**
     * The MRZ listener is kept after an open for the later close report.
     */
    private void onMrzOpenStatusResult(final Message msg) {
        if (mrzReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            mrzReaderStatusListener.onMRZOpen(rc);
        }
    }

    /**
     * The listener is cleared after the close is reported.
     */
    private void onMrzCloseStusResult(Message msg) {
        if (mrzReaderStatusListener != null) {
            ResultCode resultCode = getResultCode(msg);
            CloseReasonCode reasonCode = getReasonCode(msg);
            mrzReaderStatusListener.onMRZClose(resultCode, reasonCode);
            mrzReaderStatusListener = null;
        }
    }

    /**
     * The ePassport listener is kept after an open for the later close report.
     */
    private void onEpReaderOpenStatusResult(Message msg) {
        if (epassportReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            epassportReaderStatusListener.onEpassportReaderOpen(rc);
        }
    }

    /**
     * Without a registered listener the change is only logged.
     */
    private void onEpassportCardStatusChanged(int prevStatus, int currentStatus) {
        if (ePassportCardStatusListener != null) {
            Log.d(TAG, "Invoking the registered epass status change listener");
            ePassportCardStatusListener.onEpassportCardStatusChange(prevStatus, currentStatus);
        } else {
            Log.d(TAG, "ePassport status changed no listener registered.");
        }
    }

    /**
     * Status bytes default to 0 and data to null when the reply has no Bundle; the listener stays
     * set for the next command.
     */
    private void ePassportCommandResult(final Message msg) {
        Log.d(TAG, "ePassportCommandResult");
        if (epCommandListener != null && msg != null) {
            ResultCode rc = getResultCode(msg);
            byte[] data = null;
            byte sw1 = 0;
            byte sw2 = 0;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
                sw1 = bundle.getByte("sw1");
                sw2 = bundle.getByte("sw2");
            }
            if (rc != ResultCode.OK) {
                Log.d(TAG, "ePassportCommandResult: " + rc.name());
            } else {
                String result_str;
                if ((data != null) && (data.length != 0))
                    result_str = "data.length=" + data.length;
                else
                    result_str = "{no data}";
            }
            epCommandListener.onEpassportCommandComplete(rc, sw1, sw2, data);
        }
    }

    /**
     * The ePassport status values are read from the same MRZ_PREVIOUS_STATUS and
     * MRZ_CURRENT_STATUS keys used by the MRZ document path.
     */
    private void epassportCardChangeResult(final Message msg) {
        Log.d(TAG, "epassportCardChangeResult");
        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        if (bundle != null) {
            int prev = bundle.getInt("MRZ_PREVIOUS_STATUS");
            int current = bundle.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "epassportCardChangeResult: prevStatus " + prev + " currentStatus " + current);
            onEpassportCardStatusChanged(prev, current);
        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * Unlike the card and MRZ close handlers, this does not clear the listener after reporting.
     */
    private void onEpReaderCloseStatusResult(Message msg) {
        if (epassportReaderStatusListener != null) {
            ResultCode resultCode = getResultCode(msg);
            CloseReasonCode reasonCode = getReasonCode(msg);
            epassportReaderStatusListener.onEpassportReaderClosed(resultCode, reasonCode);
        }
    }

    /**
     * The output path comes back under FACE_PNG, the key that carried the input path in the
     * request.
     */
    private void convertToJpegResult(final Message msg) {
        if (convertToJpegListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        String output_pathname = null;
        Bundle bundle = msg.getData();
        if (bundle != null)
            output_pathname = bundle.getString("FACE_PNG");
        convertToJpegListener.onConvertToJpeg(rc, output_pathname);
    }

    /**
     * The template comes back under FMD_DATA_1.
     */
    private void convertToFmdResult(final Message msg) {
        Log.d(TAG, "convertToFmdResult");
        if (convertToFmdListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        byte[] fmd_data = null;
        Bundle bundle = msg.getData();
        if (bundle != null)
            fmd_data = bundle.getByteArray("FMD_DATA_1");
        convertToFmdListener.onConvertToFmd(rc, fmd_data);
    }

    private void compareFmdResult(final Message msg) {
        Log.d(TAG, "compareFmdResult");
        if (compareFmdListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        // 1.0 is passed only when the reply has no Bundle; with a Bundle lacking FP_SCORE,
        // getFloat yields 0.0.
        float score = 1.0f;
        Bundle bundle = msg.getData();
        if (bundle != null)
            score = bundle.getFloat("FP_SCORE");
        compareFmdListener.onCompareFmd(rc, score);
    }

    /**
     * One key, FINGER_QUALITY, is read both as an int and as a string array; Bundle returns the
     * type's default when the stored value has the other type, so only one of the two reads gets
     * the value.
     */
    private void getFingerQualityResult(final Message msg) {
        Log.d(TAG, "getFingerQualityResult");
        if (getFingerQualityListener == null && oldFingerQualityListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        int nfiqScore = -1;
        String[] fq = null;
        FingerQuality fingerQuality = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            nfiqScore = bundle.getInt("FINGER_QUALITY");
            fq = bundle.getStringArray("FINGER_QUALITY");
        }
        if (getFingerQualityListener != null)
            getFingerQualityListener.onGetFingerQuality(rc, nfiqScore);
        // If the reply held a string array, FingerQuality is built from it; if it held an int, the
        // array read is null and a new FingerQuality carries just that score.
        if (oldFingerQualityListener != null) {
            if (fq != null)
                fingerQuality = FingerQuality.fromArray(fq);
            else {
                fingerQuality = new FingerQuality();
                fingerQuality.setQualityScore(nfiqScore);
            }
            oldFingerQualityListener.onGetFingerQuality(rc, fingerQuality);
        }
        Log.d(TAG, "Fingerprint Quality: " + nfiqScore);
    }

    /**
     * Each open MRZ, card and fingerprint listener is told OK with the given reason and then
     * cleared; the ePassport and iris listeners are not touched.
     */
    private void onCloseNotification(CloseReasonCode reasonCode) {
        if (mrzReaderStatusListener != null) {
            mrzReaderStatusListener.onMRZClose(ResultCode.OK, reasonCode);
            mrzReaderStatusListener = null;
        }
        if (cardReaderStatusListener != null) {
            cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, reasonCode);
            cardReaderStatusListener = null;
        }
        if (fingerprintGrabbedWSQListener != null) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedWSQListener = null;
        }
        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedListener = null;
        }
        if (fingerprintGrabbedRawListener != null) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedRawListener = null;
        }
        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedFullListener = null;
        }
        if (multiFingerprintGrabbedListener != null) {
            multiFingerprintGrabbedListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            multiFingerprintGrabbedListener = null;
        }
        if (fingerprintStatusListener != null) {
            fingerprintStatusListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintStatusListener = null;
        }
    }

    /**
     * The CCF template comes from BC_FMD_TO_CCF_OUTPUT; without a listener the reply is dropped.
     */
    private void onBcFmdToCcfConversion(Message msg) {
        ResultCode rc = getResultCode(msg);
        Bundle bundle = msg.getData();
        byte[] ccfTemplate = bundle.getByteArray("BC_FMD_TO_CCF_OUTPUT");
        if (onFmdToCcfConversionListener != null) {
            onFmdToCcfConversionListener.onFmdToCcfConversion(rc, ccfTemplate);
        }
    }

    /**
     * The FMD template comes from BC_CCF_TO_FMD_OUTPUT; without a listener the reply is dropped.
     */
    private void onBcCcfToFmdConversion(Message msg) {
        ResultCode rc = getResultCode(msg);
        Bundle bundle = msg.getData();
        byte[] fmdTemplate = bundle.getByteArray("BC_CCF_TO_FMD_OUTPUT");
        if (onCcfToFmdConverionListener != null) {
            onCcfToFmdConverionListener.onCcfToFmdConversion(rc, fmdTemplate);
        }
    }

    /**
     * Only the result code is passed on.
     */
    private void checkAlgorithmLicensesResult(final Message msg) {
        Log.d(TAG, "checkAlgorithmLicensesResult");
        if (checkAlgorithmLicensesListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        checkAlgorithmLicensesListener.onCheckAlgorithmLicenses(rc);
    }

    /**
     * The converted file's path comes back under WSQ_FILEPATH.
     */
    private void convertToWsqResult(final Message msg) {
        Log.d(TAG, "convertWsqResult");
        if (convertToWsqListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        String wsqPath = null;
        Bundle bundle = msg.getData();
        if (bundle != null)
            wsqPath = bundle.getString("WSQ_FILEPATH");
        convertToWsqListener.onConvertToWsq(rc, wsqPath);
    }

    /**
     * The reply's FP_HINT decides how to read it: WSQ_ARRAY is a whole image, while WSQ_ARRAY_1
     * and WSQ_ARRAY_2 are halves kept in the decompressedWSQ fields.
     */
    private void onDecompressWsq(final Message msg) {
        Log.d(TAG, "onDecompressWsq");
        if (onDecompressWsqListener == null)
            return;
        ResultCode rc = getResultCode(msg);
        Bundle bundle = msg.getData();
        byte[] originalData = null;
        String pathHint = null;
        if (bundle != null) {
            pathHint = bundle.getString("FP_HINT");
            Log.v(TAG,"FP_HINT: " + pathHint);
            if (pathHint != null && pathHint.equalsIgnoreCase("WSQ_ARRAY"))
                originalData = bundle.getByteArray("FP_ARRAY");
            if (pathHint != null && pathHint.equalsIgnoreCase("WSQ_ARRAY_1")) {
                decompressedWSQFirst = bundle.getByteArray("FP_ARRAY");
                Log.v(TAG,"decompressedWSQFirst " + decompressedWSQFirst.length);
            }
            if (pathHint != null && pathHint.equalsIgnoreCase("WSQ_ARRAY_2")) {
                decompressedWSQSecond = bundle.getByteArray("FP_ARRAY");
                Log.v(TAG,"decompressedWSQSecond " + decompressedWSQSecond.length);
            }
        }
        // A whole image, or any FAIL, goes to the listener at once; with FAIL the data is null
        // unless the hint was WSQ_ARRAY.
        if (pathHint != null && pathHint.equalsIgnoreCase("WSQ_ARRAY")) {
            onDecompressWsqListener.onDecompressWsq(rc, originalData);
        } else if (rc == ResultCode.FAIL) {
            onDecompressWsqListener.onDecompressWsq(rc, originalData);
        } else if (decompressedWSQFirst != null && decompressedWSQSecond != null) {
                    originalData = new byte[decompressedWSQFirst.length + decompressedWSQSecond.length];
                    System.arraycopy(decompressedWSQFirst, 0, originalData, 0, decompressedWSQFirst.length);
                    System.arraycopy(decompressedWSQSecond, 0, originalData, decompressedWSQFirst.length, decompressedWSQSecond.length);
                    Log.v(TAG,"originalData " + originalData.length);
                    decompressedWSQFirst = null;
                    decompressedWSQSecond = null;
                    onDecompressWsqListener.onDecompressWsq(rc, originalData);
        } else
                    Log.v(TAG,"onDecompressWsq: ResultCode: " + rc+ ", pathHint: " + pathHint);
    }

    /**
     * Each eye's quality, when present, is built from its int array; an absent array leaves that
     * quality null.
     */
    private void convertToKind7Result(final Message msg) {
        if (convertToKind7Listener == null)
            return;
        ResultCode rc = getResultCode(msg);
        String leftFilepath = null;
        String rightFilepath = null;
        IrisQuality leftQuality = null;
        IrisQuality rightQuality = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            leftFilepath = bundle.getString("KIND7_LEFT_FILEPATH");
            rightFilepath = bundle.getString("KIND7_RIGHT_FILEPATH");
            int[] lq = bundle.getIntArray("IRIS_QUALITY_LEFT");
            if (lq != null)
                leftQuality = IrisQuality.fromArray(lq);
            int[] rq = bundle.getIntArray("IRIS_QUALITY_RIGHT");
            if (rq != null)
                rightQuality = IrisQuality.fromArray(rq);
        }
        convertToKind7Listener.onConvertToKind7(rc, leftFilepath, leftQuality, rightFilepath, rightQuality);
    }

    /**
     * The status passed on is the raw arg1 value, not a ResultCode.
     */
    private void enrollResult(final Message msg) {
        Log.d(TAG, "convertWsqResult");
        if (enrollListener == null)
            return;
        int rc = msg.arg1;
        String statusString = null;
        Bundle bundle = msg.getData();
        if (bundle != null)
            statusString = bundle.getString("STATUS STRING");
        enrollListener.onEnroll(rc, statusString);
    }

    /**
     * Defaults are passed to each getter so that missing keys keep them; the status is the raw
     * arg1 value.
     */
    private void matchResult(final Message msg) {
        String name = null;
        long id = 0L;
        String gps = null;
        int fpMatch = 0;
        int irisMatch = 0;
        int faceMatch = 0;
        String faceImage = null;
        Log.d(TAG, "matchResult");
        if (matchListener == null)
            return;
        int rc = msg.arg1;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            id = bundle.getLong("SUBJECT ID", id);
            name = bundle.getString("SUBJECT NAME", name);
            gps = bundle.getString("GPS", gps);
            fpMatch = bundle.getInt("FPMATCH", fpMatch);
            irisMatch = bundle.getInt("IRISMATCH", irisMatch);
            faceMatch = bundle.getInt("FACEMATCH", faceMatch);
            faceImage = bundle.getString("FACEIMAGE", faceImage);
        }
        matchListener.onMatch(rc, name, id, gps, fpMatch, irisMatch, faceMatch, faceImage);
    }

    /**
     * A reply without a Bundle reaches no listener; with a Bundle, INTERMEDIATE_CODE names the
     * data group this reply belongs to.
     */
    private void onICAODocumentRead(Message message) {
        Log.d(TAG, "onICAODocumentRead(Message)");
        if (mIcaoDocumentReadListener == null) {
            Log.d(TAG, "IcaoDocumentReadListener is null, ignoring data.");
            return;
        }
        ResultCode resultCode = getResultCode(message);
        Bundle bundle = message.getData();
        ICAOReadIntermediateCode intermediateCode = ICAOReadIntermediateCode.NONE;
        if (bundle != null) {
            intermediateCode = ICAOUtils.convertIntermediateCodeConstant(bundle.getInt("INTERMEDIATE_CODE"));
            String hint = bundle.getString("ICAO_HINT");

            // On OK, DG1 and DG2 fill mICAODocumentData and are reported here; DG3 reports later
            // from handleDGThreeData; any other intermediate code is reported with the data
            // unchanged.
            if (resultCode == ResultCode.OK) {
                // DG3 reports to the listener from handleDGThreeData
                if (intermediateCode == ICAOReadIntermediateCode.DG1) {
                    handleDGOneData(bundle);
                } else if (intermediateCode == ICAOReadIntermediateCode.DG2) {
                    handleDGTwoData(bundle);
                } else if (intermediateCode == ICAOReadIntermediateCode.DG3) {
                    handleDGThreeData(bundle);
                }
                if (intermediateCode != ICAOReadIntermediateCode.DG3) {
                    mIcaoDocumentReadListener.onICAODocumentRead(resultCode, intermediateCode, hint, mICAODocumentData);
                }
            } else {
                // A non-OK result is reported at once with the data gathered so far, without
                // reading this reply's data group.
                mIcaoDocumentReadListener.onICAODocumentRead(resultCode, intermediateCode, hint, mICAODocumentData);
            }
        }
    }

    /**
     * Copies the data-group-one text fields into the current read's data; a missing key leaves its
     * field null.
     */
    private void handleDGOneData(Bundle bundle) {
        mICAODocumentData.dgOne.documentNumber = bundle.getString("DOCUMENT_NUMBER");
        mICAODocumentData.dgOne.dateOfBirth = bundle.getString("DATE_OF_BIRTH");
        mICAODocumentData.dgOne.dateOfExpiry = bundle.getString("EXPIRATION");
        mICAODocumentData.dgOne.documentCode = bundle.getString("DOCUMENT_CODE");
        mICAODocumentData.dgOne.primaryIdentifier = bundle.getString("PRIMARY_ID");
        mICAODocumentData.dgOne.secondaryIdentifier = bundle.getString("SECONDARY_ID");
        mICAODocumentData.dgOne.issuingState = bundle.getString("ISSUING_STATE");
        mICAODocumentData.dgOne.nationality = bundle.getString("NATIONALITY");
        mICAODocumentData.dgOne.gender = bundle.getString("GENDER");
        mICAODocumentData.dgOne.optionalDataOne = bundle.getString("OP_DATA_ONE");
        mICAODocumentData.dgOne.optionalDataTwo = bundle.getString("OP_DATA_TWO");
    }

    /**
     * Stores the face image Parcelable from the reply.
     */
    private void handleDGTwoData(Bundle bundle) {
        mICAODocumentData.dgTwo.faceImage = bundle.getParcelable("FACE_IMAGE");
    }

    /**
     * The WSQ bytes are kept as received; the image size is fixed at 352 by 464 rather than read
     * from the reply.
     */
    private void handleDGThreeData(Bundle bundle) {
        mICAODocumentData.dgThree.wsqBytes = bundle.getByteArray("FP_IMAGE_BYTES");
        mICAODocumentData.dgThree.fingerprintWidth = 352;//Fixed fingerprint image width
        mICAODocumentData.dgThree.fingerprintHeight = 464;//Fixed fingerprint image height
        // Without WSQ bytes, DG3 is reported as FAIL at once and no decompression is requested.
        if (mICAODocumentData.dgThree.wsqBytes == null) {
            mIcaoDocumentReadListener.onICAODocumentRead(ResultCode.FAIL, ICAOReadIntermediateCode.DG3,
                    bundle.getString("ICAO_HINT"), mICAODocumentData);
        } else {
            Log.i(TAG, "Fingerprint Image Width: " + mICAODocumentData.dgThree.fingerprintWidth);
            Log.i(TAG, "Fingerprint Image Height: " + mICAODocumentData.dgThree.fingerprintHeight);
            byte[] argbBytes = new byte[mICAODocumentData.dgThree.wsqBytes.length * 4];
            for (int i = 0; i < mICAODocumentData.dgThree.wsqBytes.length; i++) {
                byte singleByte = mICAODocumentData.dgThree.wsqBytes[i];
                argbBytes[(i * 4) + 2] = singleByte;
                argbBytes[(i * 4) + 1] = singleByte;
                argbBytes[(i * 4)] = singleByte;
                argbBytes[(i * 4) + 3] = (byte) 0xff;
            }
            // Decompression goes back to the biometrics service as code 42, so the DG3 report
            // comes from this callback when onDecompressWsq later handles the reply, possibly
            // after two halves.
            decompressWsq(mICAODocumentData.dgThree.wsqBytes, new OnDecompressWsqListener() {
                @Override
                public void onDecompressWsq(ResultCode res, byte[] decompressedBytes) {
                    Log.v(TAG, "onICAODocumentRead(): onDecompressWsq(): " + res);
                    // This failure text stays if decompression fails or the bitmap cannot be
                    // filled; only a successful copy replaces it.
                    String outputMessage = "Failed to get fingerprint in Bitmap format, only WSQ available.";

                    if (res == ResultCode.OK) {
                        Log.v(TAG, "decompressed bytes length: " + decompressedBytes.length);
                        //Expand each grey byte into an opaque ARGB_8888 pixel.
                        byte[] argbBytes = new byte[decompressedBytes.length * 4];
                        // For example 352 by 464 gives 163328 grey bytes, which become 653312
                        // bytes, exactly the byte count of a 352 by 464 ARGB_8888 bitmap. The
                        // three colour bytes of each pixel all get the grey value, so their order
                        // within the pixel does not matter, and the fourth is 0xff.
                        for (int i = 0; i < decompressedBytes.length; i++) {
                            byte singleByte = decompressedBytes[i];
                            argbBytes[(i * 4) + 2] = singleByte;
                            argbBytes[(i * 4) + 1] = singleByte;
                            argbBytes[(i * 4)] = singleByte;
                            argbBytes[(i * 4) + 3] = (byte) 0xff;
                        }
                        try {
                            mICAODocumentData.dgThree.fingerprintImage = Bitmap.createBitmap(mICAODocumentData.dgThree.fingerprintWidth,
                                    mICAODocumentData.dgThree.fingerprintHeight, Bitmap.Config.ARGB_8888);
                            ByteBuffer byteBuffer = ByteBuffer.wrap(argbBytes);
                            byteBuffer.rewind();
                            // copyPixelsFromBuffer throws when the buffer holds fewer bytes than
                            // the bitmap needs; the catch then sets the image to null while the
                            // result below is still OK, with the failure text.
                            mICAODocumentData.dgThree.fingerprintImage.copyPixelsFromBuffer(byteBuffer);
                            outputMessage = "Got fingerprint image in Bitmap format.";
                        } catch (Exception e) {
                            mICAODocumentData.dgThree.fingerprintImage = null;
                        }

                        mIcaoDocumentReadListener.onICAODocumentRead(ResultCode.OK, ICAOReadIntermediateCode.DG3,
                                outputMessage, mICAODocumentData);
                    } else {
                        // A failed decompression is reported as INTERMEDIATE, so the WSQ bytes are
                        // still available to the listener.
                        mIcaoDocumentReadListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DG3,
                                outputMessage, mICAODocumentData);

                    }
                }
            });
        }
    }

    /*********************************************************
     * SUPPORT FUNCTIONS
     ***************************************************/
    //Translates the message code to a proper result code and returns it.
    private ResultCode getResultCode(Message msg) {
        // arg1 1 maps to OK and 3 to INTERMEDIATE; every other value, including 0 and 2, maps to
        // FAIL.
        int rc = msg.arg1;
        return (rc == 1) ?
                ResultCode.OK : (rc == 3) ?
                ResultCode.INTERMEDIATE : ResultCode.FAIL;
    }

    //Translates the message code to a proper close reason code and returns it.
    private CloseReasonCode getReasonCode(Message msg) {
        // arg2 95, 96 and 97 map to TIMEDOUT, SCREEN_OFF and SYSTEM_OFF; any other value, e.g. 0,
        // gives NORMAL.
        CloseReasonCode result_code = CloseReasonCode.NORMAL;
        switch (msg.arg2) {
            case 95:
                result_code = CloseReasonCode.TIMEDOUT;
                break;
            case 96:
                result_code = CloseReasonCode.SCREEN_OFF;
                break;
            case 97:
                result_code = CloseReasonCode.SYSTEM_OFF;
                break;
        }
        return result_code;
    }

    /**
     * Runs on syncLooper; the response object is built even without a Bundle, then with zero
     * status bytes and null data, so cardCommandSync returns non-null for any reply.
     */
    private void onCardSyncCommandResult(Message msg) {
        Log.d(TAG,"onCardSyncCommandResult");
        byte[] data = null;
        byte sw1 = 0;
        byte sw2 = 0;
        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        if (bundle != null) {
            data = bundle.getByteArray("data");
            sw1 = bundle.getByte("sw1");
            sw2 = bundle.getByte("sw2");
            if (data != null) {
                Log.d(TAG, "Received data from card sync command " + data + " of length " + data.length);
            } else Log.d(TAG, "Received data from card sync command as null");
        } else {
            Log.e(TAG, "Received null bundle from card sync command");
        }
        cardSyncResponseData = new CardCommandResponse(sw1,sw2,data,resultCode);
        // Counting down releases the thread blocked in cardCommandSync, which then reads the
        // response stored just before.
        if (cardSyncResponse != null && cardSyncResponse.getCount() > 0) {
            Log.i(TAG,"Counting down cardSyncResponse");
            cardSyncResponse.countDown();
        } else Log.i(TAG,"cardSyncResponse count is < 0, can't count down further");
    }

    /**
     * The stored result is true only for an OK reply that also has a Bundle; the Bundle's contents
     * are not read.
     */
    private void onCardConnectCommandResult(Message msg) {
        Log.d(TAG, "onCardConnectCommandResult");
        Bundle bundle = msg.getData();
        ResultCode resultCode = getResultCode(msg);
        if (bundle != null) {
            cardConnectResponseData = (resultCode == ResultCode.OK);
        } else {
            cardConnectResponseData = false;
            Log.e(TAG, "Received null bundle from card connect command");
        }
        Log.d(TAG, "Received data from card connect command as: " + cardConnectResponseData);

        if (cardConnectResponse != null && cardConnectResponse.getCount() > 0) {
            Log.i(TAG,"Counting down cardConnectResponse");
            cardConnectResponse.countDown();
        } else Log.i(TAG,"cardConnectResponse count is < 0, can't count down further");
    }

    /**
     * Same rule as the connect result: true only for OK with a Bundle; then the latch releases
     * cardDisconnectSync.
     */
    private void onCardDisconnectCommandResult(Message msg) {
        Log.d(TAG, "onCardDisconnectCommandResult");
        Bundle bundle = msg.getData();
        ResultCode resultCode = getResultCode(msg);
        if (bundle != null) {
            cardDisconnectResponseData = (resultCode == ResultCode.OK);
        } else {
            cardDisconnectResponseData = false;
            Log.e(TAG, "Received null bundle from card disconnect command");
        }
        Log.d(TAG, "Received data from card disconnect command as: " + cardDisconnectResponseData);
        if (cardDisconnectResponse != null && cardDisconnectResponse.getCount() > 0) {
            Log.i(TAG, "Counting down cardDisconnectResponse");
            cardDisconnectResponse.countDown();
        } else Log.i(TAG, "cardDisconnectResponse count is < 0, can't count down further");
    }
}//End class BiometricsManager
