package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrafen.service.BiometricsService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Binds a BiometricsManager, created from an Activity as an app does, to the stand-ins for the
 * device's services, and records the calls that reach listeners.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInBase {
    protected BiometricsService device;
    protected BiometricsManager manager;
    /** The initialized listener's call. */
    protected Call initialized;

    @Before
    public void connect() {
        // Installed first, since initializeBiometrics below binds to the device's services.
        device = BiometricsService.install(RuntimeEnvironment.getApplication());
        manager = newManager();
        Calls calls = new Calls();
        // Every test starts from an initialized manager; connect fails here unless initialize
        // reports OK.
        manager.initializeBiometrics(calls.as(Biometrics.OnInitializedListener.class));
        initialized = calls.next();
        assertEquals(Biometrics.ResultCode.OK, initialized.arg(0));
    }

    protected static BiometricsManager newManager() {
        // The manager gets a real Activity that has been set up, as an app would pass.
        return new BiometricsManager(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The image in a file. */
    protected static Bitmap decode(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // BitmapFactory gives null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** One call of a listener's method. */
    public static final class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            // Proxy passes null args for a method without parameters; an empty array keeps args
            // non-null.
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        public <T> T arg(int i) {
            return (T) args[i];
        }
    }

    /** Listener of any interface that records its calls; replies arrive on the main looper. */
    public static final class Calls {
        /**
         * A concurrent queue, so a call recorded off the main thread is still seen by next().
         */
        private final ConcurrentLinkedQueue<Call> calls = new ConcurrentLinkedQueue<>();

        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> {
                        // Object's methods are answered from the proxy itself and not recorded, so
                        // the SDK can store and compare listeners.
                        if (method.getDeclaringClass() == Object.class)
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
                        calls.add(new Call(method.getName(), args));
                        // Always returns null, so only void listener methods can be recorded; a
                        // primitive return would throw.
                        return null;
                    }));
        }

        /** The next call, running the main looper until it comes. */
        public Call next() {
            // Waits for at most 2000 rounds of about 3 ms each, roughly 6 s, before failing.
            for (int i = 0; i < 2000 && calls.isEmpty(); i++)
                idle(1);
            Call call = calls.poll();
            assertNotNull("no call reached the listener", call);
            return call;
        }

        /** The next call, which must be of this method. */
        public Call next(String method) {
            Call call = next();
            assertEquals(method, call.method);
            return call;
        }

        /** Asserts that no further call comes. */
        public void none() {
            // For 50 rounds, about 150 ms, any stray call gets a chance to arrive.
            idle(50);
            assertTrue("unexpected call " + (calls.isEmpty() ? "" : calls.peek().method), calls.isEmpty());
        }
    }

    /** Runs the main looper for some rounds, letting the stand-ins' threads answer between them. */
    protected static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
