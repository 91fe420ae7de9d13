package phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cloud.brirenex.HOME_CARE.BluetoothLeService;
import cloud.brirenex.HOME_CARE.PairingActivity;
import cloud.brirenex.HOME_CARE.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the phone that hosts the app, in Robolectric, and no more. BLE is present and
 * on, the stand-in watch is in range, the stand-in cloud's certificate is provisioned, and with an
 * address the app's preferences hold an earlier pairing. It starts the launcher activity, runs the
 * main looper, starts what the app starts and prints what each screen shows.
 * mvn -q test-compile exec:exec@start [-Daddress=C4:7C:8D:6A:52:10]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class Phone {
    public static final String WATCH_ADDRESS = "C4:7C:8D:6A:52:10";
    public static final String WATCH_NAME = "BB-Watch 4660";
    public static final int WATCH_SERIAL = 4660;
    // rr 15, spo2 98, hr 72, bp 120/80, hrv 50, sv 70, co 5.2, ci 3.0, svr 1200, temp 36.5, sweat 10
    public static final byte[] FRAME = {0, 1, 44, 0, 100, 15, 98, 72, 120, 80, 50, 70, 52, 30, 4, (byte) 176, (byte) 165, 10};

    public static void main(String[] args) {
        System.setProperty("phone.address", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String address = System.getProperty("phone.address", "");
        Application app = RuntimeEnvironment.getApplication();
        switch_on();
        Watch watch = new Watch(address.isEmpty() ? WATCH_ADDRESS : address, WATCH_NAME, WATCH_SERIAL).in_range();
        if (!address.isEmpty())
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("address", address).putString("watch_name", WATCH_NAME).apply();
        Activity screen = show(Robolectric.buildActivity(PairingActivity.class).setup().get());
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            screen = show(Robolectric.buildActivity(activity_class(next), next).setup().get());
        BluetoothLeService service = start_service();
        if (service != null) {
            await(() -> watch.notifying(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC), Duration.ofSeconds(20));
            watch.send(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC, FRAME);
            show(screen);
            service.onDestroy();
        }
    }

    private static Activity show(Activity activity) {
        idle(Duration.ofMillis(500));
        if (!activity.isFinishing())
            System.out.print(screen(activity));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity_class(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** BLE present and on, the permissions granted, the cloud's certificate provisioned. */
    public static void switch_on() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String dir = System.getProperty("cloud.dir");
        if (dir == null)
            return;
        try {
            AWSIotKeystoreHelper.saveCertificateAndPrivateKey(app.getString(R.string.aws_iot_certificate_id),
                    new String(Files.readAllBytes(Paths.get(dir, "client.crt")), StandardCharsets.US_ASCII),
                    new String(Files.readAllBytes(Paths.get(dir, "client.key")), StandardCharsets.US_ASCII),
                    app.getFilesDir().getPath(), app.getString(R.string.aws_iot_keystore_name),
                    app.getString(R.string.aws_iot_keystore_password));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the service that the app started, as the system would. */
    public static BluetoothLeService start_service() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null)
            return null;
        return Robolectric.buildService(BluetoothLeService.class, intent).create().startCommand(0, 1).get();
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper, with what other threads post to it, until the condition holds. */
    public static void await(BooleanSupplier condition, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the visible views, one line each; a list row on one line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        texts(activity.getWindow().getDecorView(), out, "\n");
        return out.toString();
    }

    private static void texts(View view, StringBuilder out, String end) {
        if (!view.isShown())
            return;
        if (view.getParent() instanceof RecyclerView && end.equals("\n")) {
            out.append("  ");
            texts(view, out, " ");
            out.append("\n");
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(end);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out, end);
    }
}
