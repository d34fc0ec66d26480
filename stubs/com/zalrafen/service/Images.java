package com.zalrafen.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in code, not the device's: the image work that the stand-ins for the device's biometrics
 * and algorithms services share. Templates are grey values sampled on a grid, WSQ is this
 * stand-in's own reversible encoding (a header and deflated grey bytes), and the synthetic
 * fingerprints and irises take the place of the sensors.
 */
public final class Images {
    /** Side of the grid of samples that makes a template. */
    static final int GRID = 16;
    private static final int WSQ_MAGIC = 0x5a575351;

    private Images() {
    }

    /** Luminance of each pixel, row by row. */
    public static byte[] grey(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        return grey;
    }

    public static Bitmap fromGrey(byte[] grey, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int v = grey[i] & 0xff;
            pixels[i] = Color.rgb(v, v, v);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The grey value at the centre of each cell of a GRID x GRID grid over the image. */
    public static byte[] features(byte[] grey, int w, int h) {
        byte[] f = new byte[GRID * GRID];
        for (int gy = 0; gy < GRID; gy++)
            for (int gx = 0; gx < GRID; gx++)
                f[gy * GRID + gx] = grey[((2 * gy + 1) * h / (2 * GRID)) * w + (2 * gx + 1) * w / (2 * GRID)];
        return f;
    }

    /** 100 for equal feature sets, falling with their mean difference; 0 when sizes differ. */
    public static float similarity(byte[] a, byte[] b) {
        if (a.length != b.length || a.length == 0)
            return 0f;
        long diff = 0;
        for (int i = 0; i < a.length; i++)
            diff += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        return 100f * (1f - diff / (255f * a.length));
    }

    public static double mean(byte[] grey) {
        long sum = 0;
        for (byte g : grey)
            sum += g & 0xff;
        return grey.length == 0 ? 0 : (double) sum / grey.length;
    }

    public static double deviation(byte[] grey) {
        double mean = mean(grey);
        double sum = 0;
        for (byte g : grey)
            sum += ((g & 0xff) - mean) * ((g & 0xff) - mean);
        return grey.length == 0 ? 0 : Math.sqrt(sum / grey.length);
    }

    /** NFIQ-like score from 1 (best) to 5 (worst): flat, low contrast images score worse. */
    public static int nfiq(byte[] grey) {
        // Unlike NFIQ, which rates features of the ridge pattern, this score rests on the spread
        // of grey values alone. Any image with a deviation of about 53 or more scores 1.
        return (int) Math.max(1, Math.min(5, 5 - Math.round(deviation(grey) / 15)));
    }

    /** Synthetic fingerprint: ridges around a core whose place and spacing follow the seed. */
    public static Bitmap fingerprint(int w, int h, long seed) {
        double cx = w * (0.4 + (seed % 5) * 0.05);
        double cy = h * (0.45 + (seed % 3) * 0.05);
        double period = 5 + seed % 4;
        byte[] grey = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = Math.hypot((x - cx) * 1.2, y - cy);
                double a = Math.atan2(y - cy, x - cx);
                grey[y * w + x] = (byte) (128 + 110 * Math.sin(2 * Math.PI * r / period + seed * a / 7));
            }
        }
        return fromGrey(grey, w, h);
    }

    /** Synthetic eye: a dark pupil inside a textured iris, sized by the seed. */
    public static Bitmap iris(int size, long seed) {
        double c = size / 2.0;
        double irisR = size * (0.3 + (seed % 4) * 0.02);
        double pupilR = irisR * (0.35 + (seed % 3) * 0.05);
        byte[] grey = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double r = Math.hypot(x - c, y - c);
                double a = Math.atan2(y - c, x - c);
                int v = r < pupilR ? 20 : r < irisR ? (int) (95 + 40 * Math.sin(a * (9 + seed % 7) + r / 3)) : 210;
                grey[y * size + x] = (byte) v;
            }
        }
        return fromGrey(grey, size, size);
    }

    /** This stand-in's WSQ: magic, width, height, then the grey bytes deflated at the bitrate's level. */
    public static byte[] wsqEncode(byte[] grey, int w, int h, float bitrate) {
        // The bitrate only picks a deflate level here, and nothing is lost. Real WSQ is lossy
        // wavelet coding whose bitrate sets the compressed size, so standard WSQ readers cannot
        // open these bytes.
        Deflater deflater = new Deflater(Math.round(bitrate * 9));
        deflater.setInput(grey);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(12).putInt(WSQ_MAGIC).putInt(w).putInt(h).array(), 0, 12);
        byte[] buffer = new byte[8192];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    /** Width and height of a WSQ, or null when the bytes are not one. */
    public static int[] wsqSize(byte[] wsq) {
        if (wsq == null || wsq.length < 12)
            return null;
        ByteBuffer header = ByteBuffer.wrap(wsq, 0, 12);
        return header.getInt() == WSQ_MAGIC ? new int[]{header.getInt(), header.getInt()} : null;
    }

    /** The grey bytes of a WSQ, or null when the bytes are not one. */
    public static byte[] wsqDecode(byte[] wsq) {
        int[] size = wsqSize(wsq);
        if (size == null)
            return null;
        Inflater inflater = new Inflater();
        inflater.setInput(wsq, 12, wsq.length - 12);
        byte[] grey = new byte[size[0] * size[1]];
        try {
            int n = inflater.inflate(grey);
            return n == grey.length ? grey : null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /** Decoded image of a file, or null when there is none. */
    public static Bitmap load(String path) {
        byte[] bytes = read(path);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] read(String path) {
        try {
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static String write(File file, byte[] data) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    public static String save(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return write(file, out.toByteArray());
    }

    /** Path name with its extension replaced. */
    public static File withExtension(String path, String extension) {
        int dot = path.lastIndexOf('.');
        return new File((dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + extension);
    }
}
