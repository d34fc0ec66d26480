package com.zalrafen.service;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalrafen.HexUtils;
import com.zalrafen.algorithms.AlgorithmsService;
import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.face.FaceEngine;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's biometrics service (package com.zalrafen.service), which drives the
 * card reader, fingerprint and iris scanners, MRZ and ePassport readers and the face engine of
 * the device. These machines have none of that hardware, so this plain Service answers each
 * message that BiometricsManager sends, on a thread of its own, from a simulated device: the
 * fields below, the card and document that tests place with the public methods, and synthetic
 * sensor images. Not the device's code.
 */
public class BiometricsService extends Service {
    public static final int OK = 1;
    public static final int FAIL = 2;
    /** The stand-in's scanner resolution in pixels per cm (500 dpi). */
    public static final int RESOLUTION = 197;
    private static final int CARD_MEMORY = 256;

    // The simulated device, as the configuration request reports it.
    public volatile String versionName = "1.05";
    public volatile int versionCode = 5;
    public volatile String deviceId = "ZF-STANDIN-0001";
    public volatile String productName = "Stand-in terminal";
    public volatile String scannerType = "FAP45";
    /** Largest raw image or decompressed WSQ sent in one message; larger ones go in two parts. */
    public volatile int partLimit = 64 * 1024;
    public volatile boolean flashOn;
    public volatile boolean usbFileAccess;

    private HandlerThread thread;
    private Handler handler;
    private Messenger messenger;
    private Messenger client;
    private final Map<String, String> preferences = new HashMap<>();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "biometrics-service");
    private int captures;
    private boolean cardConnected;
    private byte[] cardAtr;
    private boolean mrzOpen;
    private boolean ePassportOpen;
    private String[] document;
    private Bitmap face;

    /**
     * Does the host's part for Robolectric: creates both stand-ins and registers their binders for
     * the two intents that initializeBiometrics binds.
     */
    public static BiometricsService install(Application application) {
        BiometricsService service = Robolectric.setupService(BiometricsService.class);
        register(application, "com.zalrafen.service", service.onBind(null));
        register(application, "com.zalrafen.algorithms",
                Robolectric.setupService(AlgorithmsService.class).onBind(null));
        return service;
    }

    private static void register(Application application, String packageName, IBinder binder) {
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(packageName + ".SERVICE").setPackage(packageName),
                new ComponentName(packageName, packageName + ".SERVICE"), binder);
    }

    @Override
    public void onCreate() {
        preferences.put("FINGERPRINT_TIMEOUT", "30");
        preferences.put("IRIS_TIMEOUT", "30");
        preferences.put("SCREEN_TIMEOUT", "60");
        thread = new HandlerThread("biometrics-service");
        thread.start();
        handler = new Handler(thread.getLooper(), msg -> {
            handle(msg.what, msg.arg1, msg.getData(), msg.replyTo);
            return true;
        });
        messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
    }

    /** A card with this ATR is put into the card reader (message 19). */
    public void insertCard(byte[] atr) {
        handler.post(() -> {
            cardAtr = atr;
            notifyClient(19, cardEvent(0, 1));
        });
    }

    /** The card is taken out of the card reader (message 19). */
    public void removeCard() {
        handler.post(() -> {
            int before = cardAtr == null ? 0 : 1;
            cardAtr = null;
            cardConnected = false;
            notifyClient(19, cardEvent(before, 0));
        });
    }

    /**
     * A passport is placed on the reader: its MRZ shows (message 32) and its chip answers
     * (message 34). Dates are YYMMDD as in the MRZ.
     */
    public void placeDocument(String documentNumber, String dateOfBirth, String dateOfExpiry,
                              String surname, String givenNames, String nationality, String gender) {
        handler.post(() -> {
            document = new String[]{documentNumber, dateOfBirth, dateOfExpiry, surname, givenNames,
                    nationality, gender};
            notifyClient(32, documentEvent(0, 1));
            notifyClient(34, documentEvent(0, 1));
        });
    }

    /** The screen goes off (message 96). */
    public void screenOff() {
        handler.post(() -> notifyClient(96, null));
    }

    /** The system goes off (message 97). */
    public void systemOff() {
        handler.post(() -> notifyClient(97, null));
    }

    private void handle(int what, int arg1, Bundle in, Messenger to) {
        if (what != 41 && what != 43 && what != 44 && what != 45)
            client = to;
        switch (what) {
            case 1: reply(to, what, OK, configuration()); break;
            case 2: case 43: grab(to, what, in); break;
            case 3: captureIrises(to, in.getString("EyeSelection")); break;
            case 4: convertToWsq(to, in.getString("FP_FILEPATH"), in.getFloat("WSQ_BITRATE")); break;
            case 7: fingerQuality(to, in); break;
            case 10: case 30: case 41: apdu(to, what, in.getParcelable("APDU")); break;
            case 12: convertToJpeg(to, in.getString("FACE_PNG"), in.getInt("FACE_QUALITY")); break;
            case 13: usbFileAccess = in.getBoolean("USB_FILE_ACCESS"); break;
            case 14: convertToFmd(to, in); break;
            case 15: compareFmd(to, in); break;
            case 16: ektpRead(to, arg1, in.getByteArray("NFC_DATA")); break;
            case 21: case 27: case 29: case 46: open(to, what); break;
            case 22: flashOn = in.getBoolean("FLASH_STATE"); break;
            case 23: readMrz(to); break;
            case 24: case 28: case 31: case 33: case 35: close(to, what); break;
            case 25: case 26: preferences(to, what, in); break;
            case 37: fmdToCcf(to, in.getByteArray("BC_FMD_TO_CCF_INPUT")); break;
            case 42: decompressWsq(to, in); break;
            case 44: cardConnected = cardAtr != null; reply(to, what, cardConnected ? OK : FAIL, new Bundle()); break;
            case 45: reply(to, what, cardConnected ? OK : FAIL, new Bundle()); cardConnected = false; break;
            case 48: ccfToFmd(to, in); break;
            case 99: break; // Captures finish at once, so there is nothing left to cancel.
            case 200: submitImage(to, in); break;
            case 300: readIcaoDocument(to, in); break;
            default:
                if (what > 200 && what <= 213)
                    faceEngine(to, what, in);
        }
    }

    private void reply(Messenger to, int what, int result, int reason, Bundle data) {
        if (to == null)
            return;
        Message msg = Message.obtain(null, what, result, reason);
        if (data != null)
            msg.setData(data);
        try {
            to.send(msg);
        } catch (RemoteException e) {
            client = null;
        }
    }

    private void reply(Messenger to, int what, int result, Bundle data) {
        reply(to, what, result, 0, data);
    }

    private void notifyClient(int what, Bundle data) {
        reply(client, what, OK, data);
    }

    /** Sends data whole, or, past the part limit, as two messages whose hints end in _1 and _2. */
    private void sendInParts(Messenger to, int what, Bundle data, String hintKey, String hint,
                             String dataKey, byte[] bytes) {
        if (bytes.length <= partLimit) {
            data.putString(hintKey, hint);
            data.putByteArray(dataKey, bytes);
            reply(to, what, OK, data);
            return;
        }
        int half = bytes.length / 2;
        for (int part = 1; part <= 2; part++) {
            Bundle partData = new Bundle(data);
            partData.putString(hintKey, hint + "_" + part);
            partData.putByteArray(dataKey, part == 1 ? Arrays.copyOfRange(bytes, 0, half)
                    : Arrays.copyOfRange(bytes, half, bytes.length));
            reply(to, what, OK, partData);
        }
    }

    private Bundle configuration() {
        Bundle b = new Bundle();
        b.putString("VERSION_NAME", versionName);
        b.putInt("VERSION_CODE", versionCode);
        b.putString("DEVICE_ID", deviceId);
        b.putString("PRODUCT_NAME", productName);
        for (String part : new String[]{"CARD_READER", "FINGERPRINT_SCANNER", "FACE_CAMERA",
                "USB_FILE_ACCESS", "IRIS_SCANNER", "NFC_CARD", "MRZ_READER", "FMD_MATCHER"})
            b.putBoolean(part, true);
        b.putBoolean("USB_CAMERA", false);
        b.putString("FINGERPRINT_SCANNER_TYPE", scannerType);
        return b;
    }

    private void open(Messenger to, int what) {
        if (what == 27)
            mrzOpen = true;
        if (what == 29)
            ePassportOpen = true;
        Bundle data = new Bundle();
        data.putString("FP_HINT", scannerType + " fingerprint reader open");
        reply(to, what, OK, what == 46 ? data : null);
    }

    private void close(Messenger to, int what) {
        if (what == 24)
            cardConnected = false;
        if (what == 28)
            mrzOpen = false;
        if (what == 31)
            ePassportOpen = false;
        reply(to, what, OK, 0, null);
    }

    /***************************************************************************
     * Fingerprints
     **************************************************************************/
    private void grab(Messenger to, int what, Bundle in) {
        String scanType = in.getString("ScanType", "SINGLE_FINGER");
        int fingers = scanType.startsWith("TWO") ? 2 : scanType.equals("FOUR_FINGERS") ? 4 : 1;
        int width = scanType.startsWith("ROLL") ? 240 : 160;
        int height = 200;
        long seed = ++captures;
        Bitmap[] prints = new Bitmap[fingers];
        byte[] grey = new byte[fingers * width * height];
        for (int f = 0; f < fingers; f++) {
            prints[f] = Images.fingerprint(width, height, seed * 4 + f);
            byte[] fingerGrey = Images.grey(prints[f]);
            for (int y = 0; y < height; y++)
                System.arraycopy(fingerGrey, y * width, grey, (y * fingers + f) * width, width);
        }
        int wholeWidth = fingers * width;
        Bitmap whole = Images.fromGrey(grey, wholeWidth, height);
        Bundle out = new Bundle();
        out.putString("FP_HINT", "Captured " + fingers + " finger(s), " + scanType);
        out.putParcelable("FP_BITMAP", whole);
        out.putByteArray("FP_ISO", fmd(grey, wholeWidth, height, 1, RESOLUTION, RESOLUTION));
        if (fingers > 1) {
            out.putParcelableArray("FP_BITMAP_ARRAY", prints);
            out.putByteArray("FP_ISO_FINGER1", fmd(Images.grey(prints[0]), width, height, 1, RESOLUTION, RESOLUTION));
            out.putByteArray("FP_ISO_FINGER2", fmd(Images.grey(prints[1]), width, height, 1, RESOLUTION, RESOLUTION));
        }
        if (scanType.equals("TWO_FINGERS_SPLIT"))
            out.putString("TWO_FINGERS_SPLIT", scanType);
        if (in.getBoolean("SaveToDisk")) {
            String name = "fingerprint_" + seed;
            out.putString("FP_FILEPATH", Images.save(new File(folder, name + ".png"), whole, Bitmap.CompressFormat.PNG, 100));
            if (fingers > 1) {
                String[] paths = new String[fingers];
                for (int f = 0; f < fingers; f++)
                    paths[f] = Images.save(new File(folder, name + "_" + (f + 1) + ".png"), prints[f], Bitmap.CompressFormat.PNG, 100);
                out.putStringArray("FP_FILEPATH_ARRAY", paths);
            }
        }
        if (in.getBoolean("ReturnWsqImage"))
            out.putString("WSQ_FILEPATH", Images.write(new File(folder, "fingerprint_" + seed + ".wsq"),
                    Images.wsqEncode(grey, wholeWidth, height, 0.75f)));
        if (in.getBoolean("ReturnNfiqScore"))
            out.putInt("NFIQ_SCORE_DATA", Images.nfiq(grey));
        if (in.getBoolean("ReturnRawImage"))
            sendInParts(to, what, out, "FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE", "FP_RAW_IMAGE", grey);
        else
            reply(to, what, OK, out);
    }

    /**
     * The stand-in's FMD: "FMR", the format (0 ANSI, 1 ISO), width, height, resolution x and y as
     * shorts, then the image's features.
     */
    static byte[] fmd(byte[] grey, int w, int h, int format, int resX, int resY) {
        byte[] features = Images.features(grey, w, h);
        return ByteBuffer.allocate(13 + features.length).put("FMR\0".getBytes(StandardCharsets.US_ASCII))
                .put((byte) format).putShort((short) w).putShort((short) h)
                .putShort((short) resX).putShort((short) resY).put(features).array();
    }

    private static boolean isFmd(byte[] fmd) {
        return fmd != null && fmd.length > 13 && fmd[0] == 'F' && fmd[1] == 'M' && fmd[2] == 'R';
    }

    private void convertToFmd(Messenger to, Bundle in) {
        Bitmap bitmap = in.getParcelable("FP_BITMAP");
        byte[] wsq = in.getByteArray("WSQ_ARRAY");
        int format = "ISO_19794_2_2005".equals(in.getString("FP_FORMAT")) ? 1 : 0;
        byte[] grey = bitmap != null ? Images.grey(bitmap) : Images.wsqDecode(wsq);
        if (grey == null || grey.length == 0) {
            reply(to, 14, FAIL, null);
            return;
        }
        int[] size = bitmap != null ? new int[]{bitmap.getWidth(), bitmap.getHeight()} : Images.wsqSize(wsq);
        Bundle out = new Bundle();
        out.putByteArray("FMD_DATA_1", fmd(grey, size[0], size[1], format, RESOLUTION, RESOLUTION));
        reply(to, 14, OK, out);
    }

    private void compareFmd(Messenger to, Bundle in) {
        byte[] one = in.getByteArray("FMD_DATA_1");
        byte[] two = in.getByteArray("FMD_DATA_2");
        if (!isFmd(one) || !isFmd(two)) {
            reply(to, 15, FAIL, null);
            return;
        }
        Bundle out = new Bundle();
        out.putFloat("FP_SCORE", Images.similarity(Arrays.copyOfRange(one, 13, one.length),
                Arrays.copyOfRange(two, 13, two.length)));
        reply(to, 15, OK, out);
    }

    /** The stand-in's CCF: "CCF", width and height as shorts, then the features. */
    private void fmdToCcf(Messenger to, byte[] fmd) {
        Bundle out = new Bundle();
        if (!isFmd(fmd)) {
            reply(to, 37, FAIL, out);
            return;
        }
        out.putByteArray("BC_FMD_TO_CCF_OUTPUT", ByteBuffer.allocate(fmd.length - 6)
                .put("CCF".getBytes(StandardCharsets.US_ASCII)).put(fmd, 5, 4)
                .put(fmd, 13, fmd.length - 13).array());
        reply(to, 37, OK, out);
    }

    private void ccfToFmd(Messenger to, Bundle in) {
        byte[] ccf = in.getByteArray("BC_CCF_TO_FMD_INPUT");
        Bundle out = new Bundle();
        if (ccf == null || ccf.length <= 7 || ccf[0] != 'C' || ccf[1] != 'C' || ccf[2] != 'F') {
            reply(to, 48, FAIL, out);
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(ccf, 3, 4);
        short w = in.getShort("BC_CCF_TO_FMD_INPUT_SIZE_X", b.getShort());
        short h = in.getShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", b.getShort());
        short resX = in.getShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", (short) RESOLUTION);
        short resY = in.getShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", (short) RESOLUTION);
        out.putByteArray("BC_CCF_TO_FMD_OUTPUT", ByteBuffer.allocate(ccf.length + 6)
                .put("FMR\0".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).putShort(w).putShort(h)
                .putShort(resX).putShort(resY).put(ccf, 7, ccf.length - 7).array());
        reply(to, 48, OK, out);
    }

    private void fingerQuality(Messenger to, Bundle in) {
        Bitmap bitmap = in.getParcelable("FP_BITMAP");
        String path = in.getString("FP_FILEPATH");
        if (bitmap == null)
            bitmap = Images.load(path);
        if (bitmap == null) {
            reply(to, 7, FAIL, null);
            return;
        }
        byte[] grey = Images.grey(bitmap);
        int nfiq = Images.nfiq(grey);
        Bundle out = new Bundle();
        if (path == null) {
            out.putInt("FINGER_QUALITY", nfiq);
        } else {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            out.putStringArray("FINGER_QUALITY", new String[]{
                    String.valueOf(Math.round(Images.mean(grey))), "L", "P", "0", "0", "0",
                    String.valueOf(w), String.valueOf(h), String.valueOf(RESOLUTION),
                    String.valueOf(RESOLUTION), String.valueOf((6 - nfiq) * 20),
                    String.valueOf(fmd(grey, w, h, 1, RESOLUTION, RESOLUTION).length)});
        }
        reply(to, 7, OK, out);
    }

    private void convertToWsq(Messenger to, String path, float bitrate) {
        Bitmap bitmap = Images.load(path);
        String wsqPath = bitmap == null ? null : Images.write(Images.withExtension(path, ".wsq"),
                Images.wsqEncode(Images.grey(bitmap), bitmap.getWidth(), bitmap.getHeight(), bitrate));
        Bundle out = new Bundle();
        out.putString("WSQ_FILEPATH", wsqPath);
        reply(to, 4, wsqPath == null ? FAIL : OK, out);
    }

    private void decompressWsq(Messenger to, Bundle in) {
        String path = in.getString("WSQ_FILEPATH");
        byte[] grey = Images.wsqDecode(path != null ? Images.read(path) : in.getByteArray("WSQ_ARRAY"));
        if (grey == null)
            reply(to, 42, FAIL, null);
        else
            sendInParts(to, 42, new Bundle(), "FP_HINT", "WSQ_ARRAY", "FP_ARRAY", grey);
    }

    private void convertToJpeg(Messenger to, String path, int quality) {
        Bitmap bitmap = Images.load(path);
        String jpegPath = bitmap == null ? null : Images.save(Images.withExtension(path, ".jpg"), bitmap,
                Bitmap.CompressFormat.JPEG, quality);
        Bundle out = new Bundle();
        out.putString("FACE_PNG", jpegPath);
        reply(to, 12, jpegPath == null ? FAIL : OK, out);
    }

    /***************************************************************************
     * Irises
     **************************************************************************/
    private void captureIrises(Messenger to, String eyes) {
        long seed = ++captures;
        Bundle out = new Bundle();
        for (String eye : new String[]{"LEFT", "RIGHT"}) {
            if (!"BOTH_EYES".equals(eyes) && !(eye + "_EYE").equals(eyes))
                continue;
            Bitmap iris = Images.iris(240, seed * 2 + eye.length());
            out.putParcelable("IRIS_" + eye + "_BITMAP", iris);
            out.putString("IRIS_" + eye + "_FILEPATH", Images.save(new File(folder,
                    "iris_" + eye.toLowerCase() + "_" + seed + ".png"), iris, Bitmap.CompressFormat.PNG, 100));
        }
        out.putString("IRIS_STATUS", "Captured " + eyes);
        reply(to, 3, OK, out);
    }

    /***************************************************************************
     * Card reader, eKTP and ePassport chip
     **************************************************************************/
    private Bundle cardEvent(int before, int now) {
        Bundle b = new Bundle();
        b.putString("CARD_ATR", cardAtr == null ? null : HexUtils.toString(cardAtr));
        b.putInt("CARD_PREVIOUS_STATUS", before);
        b.putInt("CARD_CURRENT_STATUS", now);
        return b;
    }

    /** The card's memory follows from its ATR; the passport chip's holds the document's MRZ. */
    private byte[] memory(int what) {
        if (what == 30)
            return ePassportOpen && document != null ? mrz().getBytes(StandardCharsets.US_ASCII) : null;
        if (cardAtr == null || cardAtr.length == 0)
            return null;
        byte[] memory = new byte[CARD_MEMORY];
        for (int i = 0; i < memory.length; i++)
            memory[i] = (byte) (cardAtr[i % cardAtr.length] ^ i);
        return memory;
    }

    /** SELECT (A4) and READ BINARY (B0, offset P1 P2, Le bytes) are known; others get 6D00. */
    private void apdu(Messenger to, int what, ApduCommand apdu) {
        byte[] memory = memory(what);
        if (memory == null || apdu == null) {
            reply(to, what, FAIL, new Bundle());
            return;
        }
        byte[] data = null;
        int sw = 0x6D00;
        if (apdu.ins == (byte) 0xA4) {
            sw = apdu.data == null || apdu.data.length == 0 ? 0x6A82 : 0x9000;
        } else if (apdu.ins == (byte) 0xB0) {
            int offset = ((apdu.p1 & 0xff) << 8) | (apdu.p2 & 0xff);
            if (offset >= memory.length) {
                sw = 0x6B00;
            } else {
                int length = apdu.le == 0 ? 256 : apdu.le;
                data = Arrays.copyOfRange(memory, offset, Math.min(memory.length, offset + length));
                sw = data.length < length ? 0x6282 : 0x9000;
            }
        }
        Bundle out = new Bundle();
        out.putByteArray("data", data);
        out.putByte("sw1", (byte) (sw >> 8));
        out.putByte("sw2", (byte) sw);
        reply(to, what, OK, out);
    }

    private void ektpRead(Messenger to, int block, byte[] aid) {
        byte[] memory = memory(16);
        Bundle out = new Bundle();
        if (memory == null || aid == null || aid.length == 0 || block < 0 || block * 16 >= memory.length) {
            out.putString("NFC_STATUS_STRING", memory == null ? "NO_CARD" : "JAVA_CARD");
            reply(to, 16, FAIL, out);
            return;
        }
        out.putString("NFC_STATUS_STRING", "JAVA_CARD");
        out.putByteArray("NFC_DATA", Arrays.copyOfRange(memory, block * 16, block * 16 + 16));
        reply(to, 16, OK, out);
    }

    /***************************************************************************
     * MRZ reader and ICAO documents
     **************************************************************************/
    private Bundle documentEvent(int before, int now) {
        Bundle b = new Bundle();
        b.putInt("MRZ_PREVIOUS_STATUS", before);
        b.putInt("MRZ_CURRENT_STATUS", now);
        return b;
    }

    private static String pad(String s, int length) {
        StringBuilder b = new StringBuilder(s.toUpperCase().replace(' ', '<'));
        while (b.length() < length)
            b.append('<');
        return b.substring(0, length);
    }

    private static char checkDigit(String s) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += v * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    /** The two 44-character lines of the placed passport's MRZ (TD3). */
    private String mrz() {
        String[] d = document;
        String number = pad(d[0], 9);
        String line1 = pad("P<" + d[5] + d[3] + "<<" + d[4], 44);
        String line2 = number + checkDigit(number) + pad(d[5], 3) + d[1] + checkDigit(d[1])
                + d[6].charAt(0) + d[2] + checkDigit(d[2]) + pad("", 14) + "<";
        return line1 + "\n" + line2 + checkDigit(line2.substring(0, 10) + line2.substring(13, 20)
                + line2.substring(21, 43));
    }

    private void readMrz(Messenger to) {
        Bundle out = new Bundle();
        if (!mrzOpen || document == null) {
            out.putString("MRZ_STATUS_STRING", mrzOpen ? "No document" : "MRZ reader closed");
            reply(to, 23, FAIL, out);
            return;
        }
        String mrz = mrz();
        String line2 = mrz.substring(45);
        String[] names = mrz.substring(5, 44).split("<<", 2);
        out.putString("MRZ_STATUS_STRING", "MRZ read");
        out.putByteArray("MRZ_DATA_RAW_BYTES", mrz.getBytes(StandardCharsets.US_ASCII));
        out.putString("MRZ_DATA_RAW_STRING", mrz);
        out.putString("MRZ_DATA_PARSED_STRING", "DOCUMENT_NUMBER=" + line2.substring(0, 9).replace("<", "")
                + ";NATIONALITY=" + line2.substring(10, 13) + ";DATE_OF_BIRTH=" + line2.substring(13, 19)
                + ";GENDER=" + line2.charAt(20) + ";EXPIRATION=" + line2.substring(21, 27)
                + ";PRIMARY_ID=" + names[0].replace("<", " ").trim()
                + ";SECONDARY_ID=" + names[1].replace("<", " ").trim());
        reply(to, 23, OK, out);
    }

    private void readIcaoDocument(Messenger to, Bundle in) {
        String number = in.getString("DOCUMENT_NUMBER");
        String birth = in.getString("DATE_OF_BIRTH");
        String expiry = in.getString("EXPIRATION");
        Bundle step = new Bundle();
        step.putInt("INTERMEDIATE_CODE", 1);
        if (document == null || !document[0].equals(number) || !document[1].equals(birth)
                || !document[2].equals(expiry)) {
            step.putString("ICAO_HINT", document == null ? "No document" : "BAC failed");
            reply(to, 300, FAIL, step);
            return;
        }
        step.putString("ICAO_HINT", "BAC success");
        reply(to, 300, OK, step);

        Bundle dg1 = new Bundle();
        dg1.putInt("INTERMEDIATE_CODE", 2);
        dg1.putString("ICAO_HINT", "DG1 read");
        dg1.putString("DOCUMENT_NUMBER", number);
        dg1.putString("DATE_OF_BIRTH", birth);
        dg1.putString("EXPIRATION", expiry);
        dg1.putString("DOCUMENT_CODE", mrz().substring(0, 1));
        dg1.putString("PRIMARY_ID", document[3]);
        dg1.putString("SECONDARY_ID", document[4]);
        dg1.putString("ISSUING_STATE", document[5]);
        dg1.putString("NATIONALITY", document[5]);
        dg1.putString("GENDER", document[6]);
        reply(to, 300, OK, dg1);

        long seed = number.hashCode() & 0xffff;
        Bundle dg2 = new Bundle();
        dg2.putInt("INTERMEDIATE_CODE", 3);
        dg2.putString("ICAO_HINT", "DG2 read");
        dg2.putParcelable("FACE_IMAGE", portrait(240, 320, seed));
        reply(to, 300, OK, dg2);

        Bundle dg3 = new Bundle();
        dg3.putInt("INTERMEDIATE_CODE", 4);
        dg3.putString("ICAO_HINT", "DG3 read");
        dg3.putByteArray("FP_IMAGE_BYTES", Images.wsqEncode(Images.grey(Images.fingerprint(352, 464, seed)),
                352, 464, 0.75f));
        reply(to, 300, OK, dg3);
    }

    /** A plain synthetic portrait: a light oval face with two dark eyes on a blue background. */
    static Bitmap portrait(int w, int h, long seed) {
        int skin = Color.rgb(200 + (int) (seed % 40), 160 + (int) (seed % 30), 130);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double fx = (x - w / 2.0) / (w * 0.3);
                double fy = (y - h / 2.0) / (h * 0.35);
                boolean eye = Math.hypot(Math.abs(fx) - 0.4, fy + 0.2) < 0.12;
                pixels[y * w + x] = fx * fx + fy * fy > 1 ? Color.rgb(40, 60, 150) : eye ? Color.BLACK : skin;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /***************************************************************************
     * Preferences
     **************************************************************************/
    private void preferences(Messenger to, int what, Bundle in) {
        String key = in.getString("PREFERENCES_KEY");
        Bundle out = new Bundle();
        out.putString("PREFERENCES_KEY", key);
        if (!preferences.containsKey(key)) {
            reply(to, what, FAIL, out);
            return;
        }
        if (what == 26)
            preferences.put(key, in.getString("PREFERENCES_VALUE"));
        out.putString("PREFERENCES_VALUE", preferences.get(key));
        reply(to, what, OK, out);
    }

    /***************************************************************************
     * Face engine: works on the image last submitted.
     **************************************************************************/
    private void submitImage(Messenger to, Bundle in) {
        byte[] bytes = in.getByteArray("FACE_BYTES_SUBMIT");
        int w = in.getInt("FACE_IMAGE_WIDTH");
        int h = in.getInt("FACE_IMAGE_HEIGHT");
        Bitmap image = null;
        if (bytes != null && w > 0 && h > 0 && bytes.length == w * h * 3) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = Color.rgb(bytes[i * 3] & 0xff, bytes[i * 3 + 1] & 0xff, bytes[i * 3 + 2] & 0xff);
            image = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } else if (bytes != null) {
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        face = image;
        reply(to, 200, image == null ? FAIL : OK, null);
    }

    private void faceEngine(Messenger to, int what, Bundle in) {
        Bundle out = new Bundle();
        if (what == 213) {
            byte[] one = in.getByteArray("TEMPLATE_ONE");
            byte[] two = in.getByteArray("TEMPLATE_TWO");
            boolean valid = one != null && two != null && one.length > 0 && two.length > 0;
            out.putInt("MATCH_SCORE", valid ? Math.round(Images.similarity(one, two)) : 0);
            reply(to, what, valid ? OK : FAIL, out);
            return;
        }
        FaceAnalysis f = face == null ? null : new FaceAnalysis(face);
        if (f == null || f.rect == null) {
            reply(to, what, FAIL, null);
            return;
        }
        RectF rect = new RectF(f.rect);
        if (what == 201 || what == 202 || what == 203)
            out.putParcelable("FACE_RECT", rect);
        if (what == 211)
            out.putParcelable("FACE_RECT", f.rect);
        if (what == 202 || what == 203 || what == 211)
            out.putParcelableArrayList("FACE_LANDMARK5", f.landmarks5());
        if (what == 203 || what == 211)
            out.putParcelableArrayList("FACE_LANDMARK68", f.landmarks68());
        if (what == 204 || what == 211)
            out.putFloatArray("HEAD_POSE_ESTIMATION", f.pose);
        if (what == 205 || what == 211)
            out.putSerializable("HEAD_POSE_DIRECTIONS", f.directions());
        if (what == 206 || what == 211)
            out.putBoolean("HAS_GLASSES", f.darkFraction(0.3f, 0.5f) > 0.25f);
        if (what == 207 || what == 211) {
            float mouth = f.darkFraction(0.7f, 0.9f);
            out.putSerializable("EMOTION", mouth > 0.3f ? FaceEngine.Emotion.SURPRISED
                    : mouth > 0.1f ? FaceEngine.Emotion.HAPPY : FaceEngine.Emotion.NEUTRAL);
        }
        if (what == 208 || what == 211)
            out.putSerializable("GENDER", f.rect.width() > 0.85f * f.rect.height()
                    ? FaceEngine.Gender.MALE : FaceEngine.Gender.FEMALE);
        if (what == 209 || what == 211)
            out.putInt("AGE", (int) Math.min(90, 15 + f.contrast / 2));
        if (what == 210)
            out.putInt("IMAGE_QUALITY", f.quality[0]);
        if (what == 211) {
            out.putIntArray("IMAGE_QUALITY", f.quality);
            out.putFloat("CONFIDENCE", f.confidence);
        }
        if (what == 212)
            out.putByteArray("TEMPLATE", f.template());
        reply(to, what, OK, out);
    }

    /** What the stand-in's face engine finds in an image: the face is what differs from the corner. */
    private static final class FaceAnalysis {
        final Bitmap image;
        final int w;
        final int h;
        final int[] pixels;
        final boolean[] mask;
        Rect rect;
        float confidence;
        float[] pose;
        double contrast;
        int[] quality;

        FaceAnalysis(Bitmap image) {
            this.image = image;
            w = image.getWidth();
            h = image.getHeight();
            pixels = new int[w * h];
            image.getPixels(pixels, 0, w, 0, 0, w, h);
            mask = new boolean[w * h];
            int bg = pixels[0];
            int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
            double sx = 0, sy = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = pixels[y * w + x];
                    if (Math.abs(Color.red(p) - Color.red(bg)) + Math.abs(Color.green(p) - Color.green(bg))
                            + Math.abs(Color.blue(p) - Color.blue(bg)) > 60) {
                        mask[y * w + x] = true;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                        sx += x;
                        sy += y;
                        count++;
                    }
                }
            }
            if (count == 0)
                return;
            rect = new Rect(minX, minY, maxX + 1, maxY + 1);
            confidence = count / (float) (rect.width() * rect.height());
            // Pixel centres lie half a pixel in from their corners.
            double cx = sx / count + 0.5, cy = sy / count + 0.5, mu20 = 0, mu02 = 0, mu11 = 0;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    if (mask[y * w + x]) {
                        mu20 += (x + 0.5 - cx) * (x + 0.5 - cx);
                        mu02 += (y + 0.5 - cy) * (y + 0.5 - cy);
                        mu11 += (x + 0.5 - cx) * (y + 0.5 - cy);
                    }
                }
            }
            // Yaw and pitch from where the face sits in the frame, roll from its main axis.
            pose = new float[]{(float) (90 * (cx - w / 2.0) / w), (float) (90 * (cy - h / 2.0) / h),
                    (float) Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu02 - mu20))};
            byte[] grey = Images.grey(crop());
            contrast = Images.deviation(grey);
            int gradient = 0;
            for (int i = 1; i < grey.length; i++)
                gradient += Math.abs((grey[i] & 0xff) - (grey[i - 1] & 0xff));
            int sharpness = Math.min(100, gradient / grey.length);
            int area = (int) (100L * rect.width() * rect.height() / (w * h));
            quality = new int[]{Math.min(100, sharpness + area), sharpness,
                    (int) Images.mean(grey), (int) contrast};
        }

        Bitmap crop() {
            return Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        }

        byte[] template() {
            Bitmap crop = crop();
            return Images.features(Images.grey(crop), crop.getWidth(), crop.getHeight());
        }

        PointF at(double fx, double fy) {
            return new PointF((float) (rect.left + fx * rect.width()), (float) (rect.top + fy * rect.height()));
        }

        ArrayList<PointF> landmarks5() {
            ArrayList<PointF> points = new ArrayList<>();
            double[][] spots = {{0.3, 0.4}, {0.7, 0.4}, {0.5, 0.6}, {0.35, 0.78}, {0.65, 0.78}};
            for (double[] s : spots)
                points.add(at(s[0], s[1]));
            return points;
        }

        /** 68 points around the face's outline. */
        ArrayList<PointF> landmarks68() {
            ArrayList<PointF> points = new ArrayList<>();
            for (int i = 0; i < 68; i++) {
                double a = 2 * Math.PI * i / 68;
                points.add(at(0.5 + 0.5 * Math.cos(a), 0.5 + 0.5 * Math.sin(a)));
            }
            return points;
        }

        FaceEngine.HeadPoseDirections[] directions() {
            ArrayList<FaceEngine.HeadPoseDirections> d = new ArrayList<>();
            if (pose[0] < -15) d.add(FaceEngine.HeadPoseDirections.LOOK_LEFT);
            if (pose[0] > 15) d.add(FaceEngine.HeadPoseDirections.LOOK_RIGHT);
            if (pose[1] < -15) d.add(FaceEngine.HeadPoseDirections.LOOK_UP);
            if (pose[1] > 15) d.add(FaceEngine.HeadPoseDirections.LOOK_DOWN);
            if (pose[2] < -15) d.add(FaceEngine.HeadPoseDirections.TILT_LEFT);
            if (pose[2] > 15) d.add(FaceEngine.HeadPoseDirections.TILT_RIGHT);
            if (d.isEmpty()) d.add(FaceEngine.HeadPoseDirections.STRAIGHT);
            return d.toArray(new FaceEngine.HeadPoseDirections[0]);
        }

        /** Share of dark face pixels in a band of the face, from and to fractions of its height. */
        float darkFraction(float from, float to) {
            int dark = 0, all = 0;
            for (int y = (int) (rect.top + from * rect.height()); y < rect.top + to * rect.height(); y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int p = pixels[y * w + x];
                    if (mask[y * w + x]) {
                        all++;
                        if (Color.red(p) + Color.green(p) + Color.blue(p) < 180)
                            dark++;
                    }
                }
            }
            return all == 0 ? 0 : dark / (float) all;
        }
    }
}
