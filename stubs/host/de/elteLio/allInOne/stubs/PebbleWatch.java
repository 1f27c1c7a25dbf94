/*
 * Stand-in for the watch and the phone's Pebble app (a device and its host program), from
 * PebbleKit's side of the conversation: it answers PebbleKit's connection query, takes the app
 * messages sent to the watch, keeps them in order and acks them (or nacks them, or stays silent),
 * sends the watch's own messages to the app, announces connect and disconnect, records the
 * start-app request, and opens an installed pbw.
 */
package de.elteLio.allInOne.stubs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.getpebble.android.kit.util.PebbleDictionary;

import de.elteLio.allInOne.connection.PebbleConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.robolectric.Shadows.shadowOf;

public class PebbleWatch {

    /** How the watch answers an app message. */
    public enum Answer { ACK, NACK, SILENT }

    private static volatile boolean connected;

    private final Context context;
    private final List<PebbleDictionary> received = new ArrayList<>();
    private final List<Integer> transactionIds = new ArrayList<>();
    private final List<UUID> started = new ArrayList<>();
    private volatile Answer answer = Answer.ACK;
    private int nextTransactionId = 0;

    /**
     * Registers the watch with the phone, connected or not.
     */
    public PebbleWatch(Context context, boolean connected) {
        this.context = context.getApplicationContext();
        PebbleWatch.connected = connected;
        Robolectric.setupContentProvider(StateProvider.class, "com.getpebble.android.provider.basalt");

        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                take(intent);
            }
        }, new IntentFilter("com.getpebble.action.app.SEND"));
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synchronized (started) {
                    started.add((UUID) intent.getSerializableExtra("uuid"));
                }
            }
        }, new IntentFilter("com.getpebble.action.app.START"));

        // The Pebble app opens .pbw files.
        ComponentName installer = new ComponentName("com.getpebble.android", "com.getpebble.android.Install");
        shadowOf(this.context.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter pbw = new IntentFilter(Intent.ACTION_VIEW);
        pbw.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            pbw.addDataType("application/pbw");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(this.context.getPackageManager()).addIntentFilterForActivity(installer, pbw);
    }

    private void take(Intent intent) {
        if (!PebbleConnection.PEBBLE_APP_UUID.equals(intent.getSerializableExtra("uuid"))) {
            return;
        }
        int transactionId = intent.getIntExtra("transaction_id", -1);
        try {
            PebbleDictionary data = PebbleDictionary.fromJson(intent.getStringExtra("msg_data"));
            synchronized (received) {
                received.add(data);
                transactionIds.add(transactionId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (answer != Answer.SILENT) {
            Intent reply = new Intent(answer == Answer.ACK ? "com.getpebble.action.app.RECEIVE_ACK"
                    : "com.getpebble.action.app.RECEIVE_NACK");
            reply.putExtra("transaction_id", transactionId);
            context.sendBroadcast(reply);
        }
    }

    public void answer(Answer answer) {
        this.answer = answer;
    }

    public void connect() {
        connected = true;
        context.sendBroadcast(new Intent("com.getpebble.action.PEBBLE_CONNECTED"));
    }

    public void disconnect() {
        connected = false;
        context.sendBroadcast(new Intent("com.getpebble.action.PEBBLE_DISCONNECTED"));
    }

    /**
     * The watch app sends one value under a key to the phone app (97 watch type, 95 update
     * request, 94 track change, 92 stop image transmission).
     */
    public void send(int key, int value) {
        PebbleDictionary data = new PebbleDictionary();
        data.addUint32(key, value);
        Intent intent = new Intent("com.getpebble.action.app.RECEIVE");
        intent.putExtra("uuid", PebbleConnection.PEBBLE_APP_UUID);
        intent.putExtra("transaction_id", nextTransactionId++ % 256);
        intent.putExtra("msg_data", data.toJsonString());
        context.sendBroadcast(intent);
    }

    /** Every app message the watch got, in order. */
    public List<PebbleDictionary> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Integer> transactionIds() {
        synchronized (received) {
            return new ArrayList<>(transactionIds);
        }
    }

    /** The last message that held the key, or null. */
    public PebbleDictionary last(int key) {
        List<PebbleDictionary> all = received();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).contains(key)) {
                return all.get(i);
            }
        }
        return null;
    }

    public void forget() {
        synchronized (received) {
            received.clear();
            transactionIds.clear();
        }
    }

    public List<UUID> startedApps() {
        synchronized (started) {
            return new ArrayList<>(started);
        }
    }

    /**
     * The UUID that the appinfo.json of an opened pbw names.
     */
    public String install(Intent view) throws IOException, JSONException {
        try (ZipFile pbw = new ZipFile(view.getData().getPath())) {
            ZipEntry entry = pbw.getEntry("appinfo.json");
            try (InputStream in = pbw.getInputStream(entry)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8")).getString("uuid");
            }
        }
    }

    /**
     * Waits, at most 15 s, until a message with the key has arrived, then lets the talk settle.
     */
    public void await(int key) {
        long end = System.currentTimeMillis() + 15000;
        while (last(key) == null && System.currentTimeMillis() < end && step()) {
        }
        settle();
    }

    /**
     * Lets the phone and the watch talk until nothing new has arrived for a while: the main
     * looper runs the broadcasts while the app's message thread sends.
     */
    public void settle() {
        int quiet = 0;
        int count = -1;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 8 && System.currentTimeMillis() < end && step()) {
            int now = received().size();
            quiet = now == count ? quiet + 1 : 0;
            count = now;
        }
    }

    /** Runs what the main looper has, then gives the other threads 25 ms; false once interrupted. */
    private static boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(25);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * PebbleKit's connection query: one row, column 0 is 1 while the watch is connected, then
     * app-message support, data logging and the firmware version.
     */
    public static class StateProvider extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "app_message", "data_logging",
                    "fw_major", "fw_minor", "fw_point", "fw_tag"});
            cursor.addRow(new Object[]{connected ? 1 : 0, 1, 1, 3, 12, 0, "v3.12.0"});
            return cursor;
        }
    }
}
