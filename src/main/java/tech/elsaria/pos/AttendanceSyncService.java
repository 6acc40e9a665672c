/*
 * Runs a foreground Android service that, every 15 seconds on one background thread, reads the
 * saved attendance-clock configuration from SecureStore and verifies the clock. If verification
 * fails, it looks the clock up again by hardware id. It then reports a check, applies queued
 * person commands and reports each result, and imports clock events to the device-attendance
 * endpoint in batches of 50. onStartCommand must succeed first, because it sets deviceApi and
 * scope, which syncOnce reads on the worker thread. Progress and failures appear only as text on
 * ongoing notification 7901.
 */
package tech.elsaria.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AttendanceSyncService extends Service {
    private static final String CHANNEL = "nxo-attendance-sync";
    /**
     * A single thread means sync runs never overlap, and scheduleWithFixedDelay waits 15 seconds
     * after each run ends before starting the next.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private SecureStore vault;
    private PosApi deviceApi;
    /**
     * Set once per service lifetime, so repeated start commands reuse the existing loop instead of
     * scheduling a second one.
     */
    private volatile boolean running = false;
    /**
     * The pairing key captured at start; while it is empty, syncOnce returns without doing
     * anything.
     */
    private String scope = "";

    @Override public void onCreate() {
        super.onCreate();
        vault = new SecureStore(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "Sincronización del checador",
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            deviceApi = new PosApi(vault);
            // Stops without restart when the device is not paired or no attendance configuration
            // is stored under its key.
            if (!deviceApi.paired() || vault.get("attendance:" + deviceApi.key()).isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            scope = deviceApi.key();
            // Called on every start, even when the loop already runs, so the service stays in the
            // foreground under id 7901, the same id syncOnce updates.
            startForeground(7901, notification("Conexión automática activa"));
            if (!running) {
                running = true;
                worker.scheduleWithFixedDelay(this::syncOnce, 0, 15, TimeUnit.SECONDS);
            }
            return START_STICKY;
        } catch (Exception error) {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    private Notification notification(String status) {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.nxo_logo)
                .setContentTitle("NXO POS · Checador")
                .setContentText(status)
                .setContentIntent(pending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void syncOnce() {
        try {
            if (deviceApi == null || scope.isEmpty()) return;
            String saved = vault.get("attendance:" + scope);
            // If the configuration was removed after start, the service stops itself.
            if (saved.isEmpty()) { stopSelf(); return; }
            JSONObject config = new JSONObject(saved);
            JSONObject device = config.getJSONObject("device");
            String hardware = device.getString("hardwareId");
            try {
                device = AttendanceClock.verify(this, device, config.getString("username"), config.getString("password"));
            } catch (Exception changed) {
                device = AttendanceClock.resolve(this, hardware);
                AttendanceClock.verify(this, device, config.getString("username"), config.getString("password"));
                config.put("device", device);
                vault.put("attendance:" + scope, config.toString());
            }
            String token = config.getString("importToken");
            String endpoint = "/api/device-attendance" + deviceApi.query();
            deviceApi.raw(endpoint, new JSONObject()
                    .put("action", "check").put("importToken", token).put("hardwareId", hardware), false);
            JSONObject queue = deviceApi.raw(endpoint, new JSONObject()
                    .put("action", "commands").put("importToken", token).put("hardwareId", hardware), false);
            JSONArray commands = queue.optJSONArray("commands");
            // Each command is reported on its own. A failing syncPerson yields status failed with
            // its message, but a failing report request aborts the run and skips the remaining
            // commands.
            if (commands != null) for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                String result = "completed";
                String message = "Aplicado";
                try {
                    AttendanceClock.syncPerson(device, config.getString("username"), config.getString("password"),
                            command.getString("personId"), command.getString("name"), command.getBoolean("active"));
                } catch (Exception error) {
                    result = "failed";
                    message = error.getMessage() == null ? "No se pudo sincronizar" : error.getMessage();
                }
                deviceApi.raw(endpoint, new JSONObject()
                        .put("action", "command-result").put("importToken", token).put("hardwareId", hardware)
                        .put("commandId", command.getString("id")).put("status", result).put("message", message), false);
            }
            String cursor = vault.get("clock-cursor:" + scope);
            // With no saved cursor, the first read covers the last 86400 seconds, that is 24
            // hours.
            if (cursor.isEmpty()) cursor = Instant.now().minusSeconds(86400).toString();
            // Captured before reading, so events logged while the read runs fall inside the next
            // window.
            Instant readAt = Instant.now();
            JSONArray events = AttendanceClock.read(device, config.getString("username"),
                    config.getString("password"), cursor);
            // For example, 120 events post as batches 0–49, 50–99 and 100–119.
            for (int from = 0; from < events.length(); from += 50) {
                JSONArray batch = new JSONArray();
                for (int i = from; i < Math.min(from + 50, events.length()); i++) batch.put(events.get(i));
                deviceApi.raw(endpoint, new JSONObject()
                        .put("action", "import").put("importToken", token).put("hardwareId", hardware)
                        .put("events", batch), false);
            }
            // Saved only after every batch is posted, so any earlier failure retries the same
            // window; the next read starts 5 seconds before this read began.
            vault.put("clock-cursor:" + scope, readAt.minusSeconds(5).toString());
            getSystemService(NotificationManager.class).notify(7901,
                    notification("Sincronizado · búsqueda automática activa"));
        } catch (Exception error) {
            // Catching here keeps the fixed-delay schedule alive, since an exception escaping the
            // task would cancel later runs; the failure shows only in the notification.
            try {
                getSystemService(NotificationManager.class).notify(7901,
                        notification("Sin conexión con el checador; se reintentará automáticamente"));
            } catch (Exception ignored) { }
        }
    }

    @Override public void onDestroy() {
        running = false;
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
