/*
 * Answers four message codes on its own HandlerThread. Code 5 turns iris files into feature files
 * and 13 quality values, and 11 always answers FAIL. Code 17 enrols a subject from up to four
 * image files. Code 18 scores probe files against each enrolled subject and replies OK only if the
 * best mean reaches matchThreshold. Any other code gets no reply, and enrolled subjects are kept
 * only in memory.
 */
package com.zalrafen.algorithms;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalrafen.service.Images;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's algorithms service (package com.zalrafen.algorithms): Kind7 iris
 * templates, enrolment and matching of subjects, and the licence check, which always refuses.
 * These machines lack the device's service; this plain Service answers BiometricsManager's
 * messages on a thread of its own, from the image files it is given. Not the device's code.
 */
public class AlgorithmsService extends Service {
    public static final int OK = 1;
    public static final int FAIL = 2;
    /** Lowest mean score of the compared modalities that counts as a match. */
    public volatile float matchThreshold = 90f;
    private static final String[] MODALITIES = {"FP_FILEPATH", "IRIS_LEFT_FILEPATH",
            "IRIS_RIGHT_FILEPATH", "FACE_FILEPATH"};

    private HandlerThread thread;
    private Messenger messenger;
    private final List<Subject> subjects = new ArrayList<>();

    /** One enrolled subject: its details and the features of each file it was enrolled with. */
    private static final class Subject {
        long id;
        String name;
        String gps;
        String face;
        byte[][] features = new byte[MODALITIES.length][];
    }

    @Override
    public void onCreate() {
        thread = new HandlerThread("algorithms-service");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), msg -> {
            handle(msg.what, msg.getData(), msg.replyTo);
            return true;
        }));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
    }

    private void handle(int what, Bundle in, Messenger to) {
        switch (what) {
            case 5: convertToKind7(to, in); break;
            case 11: reply(to, what, FAIL, null); break; // No licence is held here.
            case 17: enroll(to, in); break;
            case 18: match(to, in); break;
        }
    }

    private void reply(Messenger to, int what, int result, Bundle data) {
        Message msg = Message.obtain(null, what, result, 0);
        msg.setData(data);
        try {
            to.send(msg);
        } catch (RemoteException ignored) {
            // The SDK went away; nobody is left to answer.
        }
    }

    /** Features of an image file, or null when there is no such image. */
    private static byte[] features(String path) {
        Bitmap bitmap = Images.load(path);
        return bitmap == null ? null : Images.features(Images.grey(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    private void convertToKind7(Messenger to, Bundle in) {
        Bundle out = new Bundle();
        int result = OK;
        for (String side : new String[]{"LEFT", "RIGHT"}) {
            String path = in.getString("IRIS_" + side + "_FILEPATH");
            if (path == null)
                continue;
            Bitmap iris = Images.load(path);
            if (iris == null) {
                result = FAIL;
                continue;
            }
            byte[] grey = Images.grey(iris);
            out.putString("KIND7_" + side + "_FILEPATH", Images.write(Images.withExtension(path, ".kind7"),
                    Images.features(grey, iris.getWidth(), iris.getHeight())));
            out.putIntArray("IRIS_QUALITY_" + side, irisQuality(grey, iris.getWidth(), iris.getHeight()));
        }
        reply(to, 5, result, out);
    }

    /**
     * The 13 values in IrisQuality's order, measured on the image: the pupil is what is darker
     * than 50, the iris what lies between that and 170, the sclera the rest.
     */
    static int[] irisQuality(byte[] grey, int w, int h) {
        long[] count = new long[3];
        long[] sum = new long[3];
        int minX = w, maxX = -1, minY = h, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = grey[y * w + x] & 0xff;
                int region = v < 50 ? 0 : v < 170 ? 1 : 2;
                count[region]++;
                sum[region] += v;
                if (region < 2) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        int[] mean = new int[3];
        for (int r = 0; r < 3; r++)
            mean[r] = count[r] == 0 ? 0 : (int) (sum[r] / count[r]);
        double pupilD = 2 * Math.sqrt(count[0] / Math.PI);
        double irisD = 2 * Math.sqrt((count[0] + count[1]) / Math.PI);
        int boxW = Math.max(1, maxX - minX + 1);
        int boxH = Math.max(1, maxY - minY + 1);
        int shape = (int) Math.round(100 * (count[0] + count[1]) / (Math.PI * boxW * boxH / 4));
        long gradient = 0, interlace = 0;
        for (int i = 1; i < grey.length; i++)
            gradient += Math.abs((grey[i] & 0xff) - (grey[i - 1] & 0xff));
        for (int i = w; i < grey.length; i++)
            interlace += Math.abs((grey[i] & 0xff) - (grey[i - w] & 0xff));
        int scleraContrast = mean[2] - mean[1];
        int pupilContrast = mean[1] - mean[0];
        double deviation = Images.deviation(grey);
        return new int[]{
                Math.min(100, (scleraContrast + pupilContrast) / 2),
                (int) Math.round(deviation),
                (int) Math.round(irisD),
                irisD == 0 ? 0 : (int) Math.round(100 * pupilD / irisD),
                irisD == 0 ? 0 : (int) Math.round(100 * count[1] / (Math.PI * (irisD * irisD - pupilD * pupilD) / 4)),
                scleraContrast,
                pupilContrast,
                shape,
                count[0] == 0 ? 0 : (int) Math.round(100 * count[0] / (Math.PI * pupilD * pupilD / 4)),
                Math.min(Math.min(minX, w - 1 - maxX), Math.min(minY, h - 1 - maxY)),
                (int) Math.min(100, gradient / grey.length),
                deviation == 0 ? 0 : (int) Math.round(10 * Images.mean(grey) / deviation),
                (int) (interlace / Math.max(1, grey.length - w))};
    }

    private void enroll(Messenger to, Bundle in) {
        Subject subject = new Subject();
        subject.name = in.getString("SUBJECT NAME");
        subject.gps = in.getString("GPS");
        subject.face = in.getString("FACE_FILEPATH");
        boolean any = false;
        for (int m = 0; m < MODALITIES.length; m++) {
            String path = in.getString(MODALITIES[m]);
            if (path == null)
                continue;
            subject.features[m] = features(path);
            if (subject.features[m] == null) {
                Bundle out = new Bundle();
                out.putString("STATUS STRING", "No image at " + path);
                reply(to, 17, FAIL, out);
                return;
            }
            any = true;
        }
        Bundle out = new Bundle();
        if (!any) {
            out.putString("STATUS STRING", "Nothing to enrol");
            reply(to, 17, FAIL, out);
            return;
        }
        subject.id = subjects.size() + 1;
        subjects.add(subject);
        out.putString("STATUS STRING", "Enrolled subject " + subject.id);
        reply(to, 17, OK, out);
    }

    /** Files that are not there are left out; the subject with the best mean score wins. */
    private void match(Messenger to, Bundle in) {
        byte[][] probe = new byte[MODALITIES.length][];
        for (int m = 0; m < MODALITIES.length; m++) {
            String path = in.getString(MODALITIES[m]);
            if (path != null && new File(path).isFile())
                probe[m] = features(path);
        }
        Subject best = null;
        float bestScore = -1;
        int[] bestScores = null;
        for (Subject subject : subjects) {
            int[] scores = new int[MODALITIES.length];
            float total = 0;
            int compared = 0;
            for (int m = 0; m < MODALITIES.length; m++) {
                if (probe[m] != null && subject.features[m] != null) {
                    scores[m] = Math.round(Images.similarity(probe[m], subject.features[m]));
                    total += scores[m];
                    compared++;
                }
            }
            if (compared > 0 && total / compared > bestScore) {
                best = subject;
                bestScore = total / compared;
                bestScores = scores;
            }
        }
        Bundle out = new Bundle();
        if (best == null || bestScore < matchThreshold) {
            reply(to, 18, FAIL, out);
            return;
        }
        out.putLong("SUBJECT ID", best.id);
        out.putString("SUBJECT NAME", best.name);
        out.putString("GPS", best.gps);
        out.putInt("FPMATCH", bestScores[0]);
        out.putInt("IRISMATCH", Math.max(bestScores[1], bestScores[2]));
        out.putInt("FACEMATCH", bestScores[3]);
        out.putString("FACEIMAGE", best.face);
        reply(to, 18, OK, out);
    }
}
