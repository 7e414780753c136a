/*
 * Pushes a player's save data to a sync server from an Android app driven by the Unity player.
 * NBSyncPushSave gets the current activity by reflection and drops calls that come within 2
 * seconds of the last one, using a per-package timestamp in the "NBSyncPrefs" preferences. It then
 * either enqueues a one-time SyncPush worker that carries every parameter as WorkManager Data,
 * compressing larger saves with compress, or calls SyncPushFallback synchronously when the save is
 * too large or enqueueing fails. Both push paths send the same form-encoded POST and, on a "Saved"
 * reply, store the returned id as the save version in the package's player-prefs file.
 */
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NBSync - Cloud save synchronization using WorkManager
 */
public class NBSync {
    
    /**
     * Holds no state; the constructor only writes a log line at error level.
     */
    public NBSync() {
        Log.e("NBSync", "NBSync constructor called");
    }

    /**
     * Returns a fixed string and reads or changes nothing.
     */
    public String hi() {
        return "hi";
    }

    /**
     * Push save data using WorkManager when available, with fallback to direct call
     */
    public static void NBSyncPushSave(
        String player_id, 
        String host, 
        String app_name, 
        String pref_name, 
        String meta_post, 
    String h, 
    String saveData, 
        String salt
    ) {
        // The static entry point gets no Context, so it reads the public static currentActivity
        // field of com.unity3d.player.UnityPlayer by reflection; any failure there, such as the
        // class being absent, ends the call before any sync or throttle write.
        Context context = null;

        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivityField = unityPlayerClass.getField("currentActivity");
            context = (Context) currentActivityField.get(null);
        } catch (Exception e) {
            Log.e("NBSync", "Failed to get UnityPlayer currentActivity context", e);
            return;
        }

        // Prevent multiple runs
        if(isServiceRunning(context)) {
            // isServiceRunning both checks and records: true means a call happened less than 2000
            // ms ago, so this one is dropped; false means it has already stored the current time
            // as the new claim.
            return;
        }

        // Check if we should use WorkManager
        if (!shouldUseWorkManager(saveData)) {
            // Only saves longer than 8000 characters reach this branch, as decided by
            // shouldUseWorkManager; the size estimate is computed again here only for the log
            // message.
            Log.d("NBSync", "Data too large for WorkManager (estimated: " + 
                estimateWorkManagerDataSize(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, saveData, salt) + " bytes), using fallback directly");
            try {
                // The fallback runs on the caller's thread, HTTP request included, so this call
                // blocks until the push finishes or hits its 10 s connect or 20 s read timeout.
                SyncPushFallback fallback = new SyncPushFallback(context);
                fallback.pushSaveDirectly(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, saveData, salt);
                Log.d("NBSync", "Fallback sync completed successfully");
                // Update timestamp after successful push
                String key = "NBSync_IsRunning_" + context.getPackageName();
                // Refreshing the timestamp after the push keeps calls within the next 2 seconds
                // from starting another push.
                context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(key, System.currentTimeMillis())
                    .apply();
            } catch (Exception fallbackException) {
                Log.e("NBSync", "Fallback failed", fallbackException);
                // Reset timestamp on failure to allow retry
                String fallbackKey = "NBSync_IsRunning_" + context.getPackageName();
                // Storing 0 makes now minus lastRun large, so the next call passes the throttle at
                // once. Only exceptions that escape pushSaveDirectly land here; HTTP and JSON
                // errors are logged inside it and count as success above.
                context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(fallbackKey, 0L)
                    .apply();
            }
            return;
        }

        try {
            String packageName = context.getPackageName();
            
            // Estimate WorkManager data size
            int estimatedSize = estimateWorkManagerDataSize(player_id, host, app_name, pref_name, packageName, meta_post, h, saveData, salt);
            Log.d("NBSync", "Initial data size estimate: " + estimatedSize + " bytes (saveData: " + (saveData != null ? saveData.length() : 0) + " bytes)");
            
            // Try to compress saveData first if it's large enough to benefit from compression
            String finalSaveData = saveData;
            boolean isCompressed = false;
            
            // Compression is tried only above 5000 characters: a 6000-character save is deflated,
            // while a 4000-character one is sent as is. Saves above 8000 never get here because of
            // the early return above.
            if (saveData != null && saveData.length() > 5000) {
                try {
                    // compress returns Base64 text, which is about 4/3 the length of the deflated
                    // bytes, so deflation must shrink the data by more than a quarter to pass the
                    // length check below.
                    String compressedData = NBSync.compress(saveData);
                    // Only use compression if it actually reduces size
                    if (compressedData.length() < saveData.length()) {
                        finalSaveData = compressedData;
                        isCompressed = true;
                        Log.d("NBSync", "Save data compressed from " + saveData.length() + " to " + compressedData.length() + " bytes (compression effective)");
                        
                        // Check size again after compression
                        if (compressedData.length() > 8000) {
                            Log.w("NBSync", "Compressed data still too large, falling back to direct call");
                            // This exception is caught by the catch just below, which throws a new
                            // generic one; either way the outer catch runs the fallback with the
                            // original uncompressed saveData.
                            throw new Exception("Compressed data still exceeds WorkManager limit");
                        }
                        
                        // Check total size after compression
                        int finalEstimatedSize = estimateWorkManagerDataSize(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, finalSaveData, salt);
                        Log.d("NBSync", "Final data size estimate after compression: " + finalEstimatedSize + " bytes");
                    } else {
                        Log.d("NBSync", "Compression not effective (original: " + saveData.length() + " bytes, compressed: " + compressedData.length() + " bytes), using original data");
                        
                        // If original data is too large, fall back
                        if (saveData.length() > 8000) {
                            Log.w("NBSync", "Original data too large even without compression, falling back to direct call");
                            throw new Exception("Data too large for WorkManager, using fallback");
                        }
                    }
                } catch (Exception e) {
                    // Every exception in the block, including the deliberate throws above and an
                    // IOException from compress, becomes one exception that skips WorkManager and
                    // leads to the direct fallback.
                    Log.w("NBSync", "Failed to compress save data, using fallback", e);
                    // If compression fails and data is large, use fallback
                    throw new Exception("Data too large for WorkManager, using fallback");
                }
            }
            
            // These keys must match the ones SyncPush.pushSave reads through getInputData.
            // isCompressed is the only signal that the worker must decompress saveData.
            // Data.Builder.build throws IllegalStateException when the serialized content is
            // larger than Data.MAX_DATA_BYTES, and the outer catch then runs the fallback.
            Data myInputData = new Data.Builder()
                .putString("player_id", player_id)
                .putString("host", host)
                .putString("app_name", app_name)
                .putString("pref_name", pref_name)
                .putString("pack_name", context.getPackageName())
                .putString("meta_post", meta_post)
                .putString("h", h)
                .putString("saveData", finalSaveData)
                .putString("salt", salt)
                .putBoolean("isCompressed", isCompressed)
                .build();

            // No constraints or backoff are set, so WorkManager may run the worker as soon as it
            // schedules it. The worker returns failure rather than retry when an exception
            // escapes.
            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(SyncPush.class)
                .setInputData(myInputData)
                .build();
            // enqueue is asynchronous: success here means the job is queued, not that the push has
            // happened.
            WorkManager.getInstance(context).enqueue(myWorkRequest);
            Log.d("NBSync", "WorkManager job enqueued successfully");

            // Mark as running only after successful enqueue
            String key = "NBSync_IsRunning_" + context.getPackageName();
            // The timestamp is written on enqueue, so it reflects when the job was queued and not
            // when the worker finishes.
            context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong(key, System.currentTimeMillis())
                .apply();

        } catch (Exception e) {
            // Reached on enqueue or Data build errors and on the size and compression throws
            // above. The fallback gets the original saveData because SyncPushFallback has no
            // decompression step.
            Log.e("NBSync", "Error enqueueing WorkManager job, trying fallback", e);
            
            // Fallback: try to push save data directly
            try {
                Log.d("NBSync", "Attempting fallback sync...");
                SyncPushFallback fallback = new SyncPushFallback(context);
                fallback.pushSaveDirectly(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, saveData, salt);
                Log.d("NBSync", "Fallback sync completed successfully");
                
                // Update timestamp after successful push
                String fallbackKey = "NBSync_IsRunning_" + context.getPackageName();
                context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(fallbackKey, System.currentTimeMillis())
                    .apply();
                
            } catch (Exception fallbackException) {
                Log.e("NBSync", "Fallback also failed", fallbackException);
                // Reset timestamp on failure to allow retry
                String failKey = "NBSync_IsRunning_" + context.getPackageName();
                // As in the first branch, a 0 timestamp lets the very next call through the
                // throttle.
                context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(failKey, 0L)
                    .apply();
            }
        }
    }

    /**
     * Reads the last-run time for this package, defaulting to 0. Example: stored 10000 and now
     * 11500 gives 1500, under 2000, so it returns true and writes nothing. Now 12500 gives 2500,
     * so it stores 12500 and returns false. A stored 0 always passes. If the clock moves backwards
     * the difference is negative, which also counts as too recent.
     */
    private static boolean isServiceRunning(Context context) {
        String key = "NBSync_IsRunning_" + context.getPackageName();
        SharedPreferences sharedPrefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
        long lastRun = sharedPrefs.getLong(key, 0L);
        long now = System.currentTimeMillis();

        boolean tooRecent = (now - lastRun) < 2000; // 2 second
        if (tooRecent) {
            return true; // too recent, skip
        }
        // apply persists asynchronously, but SharedPreferences updates its in-memory copy at once,
        // so a second call in the same process sees the new claim straight away.
        sharedPrefs.edit().putLong(key, now).apply();
        return false;
    }

    /**
     * Determines if we should use WorkManager based on data size
     */
    private static boolean shouldUseWorkManager(String saveData) {
        // Three bands by character count: null or up to 5000 use WorkManager as is; 5001 to 8000
        // use WorkManager after compression is tried; above 8000 go straight to the fallback.
        // Example: 7999 gives true, 8001 gives false.
        if (saveData == null) {
            return true; // No data to overflow
        }
        
        // If data is under 5KB, definitely use WorkManager
        if (saveData.length() <= 5000) {
            return true;
        }
        
        // If data is over 8KB, don't use WorkManager (too risky)
        if (saveData.length() > 8000) {
            Log.d("NBSync", "Data too large for WorkManager even with compression: " + saveData.length() + " bytes");
            return false;
        }
        
        // Data is in the 5KB-8KB range - we'll try compression
        Log.d("NBSync", "Data size in compression range: " + saveData.length() + " bytes, will attempt compression");
        return true;
    }

    /**
     * Estimates the total size of data that will be passed to WorkManager
     */
    private static int estimateWorkManagerDataSize(String player_id, String host, String app_name, 
                                                   String pref_name, String pack_name, String meta_post, 
                                                  String h, String saveData, String salt) {
        // Adds String.length() values, which count UTF-16 characters rather than encoded bytes,
        // plus a flat 200. Example: eight fields of 10 characters and a 6000-character save give
        // 80 + 6000 + 200 = 6280. Null fields add nothing.
        int totalSize = 0;
        
        // Add size of all string parameters
        if (player_id != null) totalSize += player_id.length();
        if (host != null) totalSize += host.length();
        if (app_name != null) totalSize += app_name.length();
        if (pref_name != null) totalSize += pref_name.length();
        if (pack_name != null) totalSize += pack_name.length();
        if (meta_post != null) totalSize += meta_post.length();
        if (h != null) totalSize += h.length();
        if (saveData != null) totalSize += saveData.length();
        if (salt != null) totalSize += salt.length();
        
        // Add some overhead for WorkManager serialization
        totalSize += 200; // Estimated overhead for Data object serialization
        
        return totalSize;
    }

            /**
             * Deflates the UTF-8 bytes with a default Deflater, which writes zlib format. It
             * drains output 1024 bytes at a time into a stream presized to the input length, then
             * Base64-encodes with NO_WRAP so the result is one line that fits in a Data string. A
             * null str throws NullPointerException.
             */
            public static String compress(String str) throws IOException {
        byte[] input = str.getBytes(StandardCharsets.UTF_8);
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        // finish must come before the loop; otherwise finished() never turns true and deflate
        // keeps returning 0, so the loop would never end.
        compresser.finish();
        byte[] buffer = new byte[1024];
        while (!compresser.finished()) {
            int bytes = compresser.deflate(buffer);
            outputStream.write(buffer, 0, bytes);
        }

        outputStream.close();
        byte[] output = outputStream.toByteArray();
        // end releases the native zlib memory that Deflater holds outside the Java heap.
        compresser.end();
        // The sizes are logged in whole kilobytes by integer division, so a 900-byte output logs
        // as 0.
        Log.d("NBSync", "Original: " + input.length / 1024 + " Kb");
        Log.d("NBSync", "Compressed: " + output.length / 1024 + " Kb");
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }


    /**
     * Reverses compress: Base64 NO_WRAP decoding, zlib inflation in 1024-byte steps, then UTF-8
     * decoding. Base64.decode throws IllegalArgumentException on bad input, which is not caught
     * here and so reaches the caller.
     */
    public static String decompress(String input) {
        byte [] output = Base64.decode(input, Base64.NO_WRAP);

        try {
            Inflater decompresser = new Inflater();
            decompresser.setInput(output);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(output.length);
            byte[] buffer = new byte[1024];
            while(!decompresser.finished())
            {
                int count = decompresser.inflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            outputStream.close();
            byte[] decompressed = outputStream.toByteArray();
            decompresser.end();

            Log.d("NBSync", "Original: " + output.length);
            Log.d("NBSync", "Uncompressed: " + decompressed.length);

            return new String(decompressed, 0, decompressed.length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }

        // Returned only after a caught IOException or DataFormatException has been printed, so an
        // empty result marks a failed inflation rather than an empty save.
        return "";

    }

    /**
     * A Worker whose doWork runs on WorkManager's background executor. When WorkManager creates
     * it, the fields stay null and pushSave reads everything from the input Data; pushSaveDirectly
     * is the only way the fields get set.
     */
    public static class SyncPush extends Worker {
        private String player_id;
        private String host;
        private String app_name;
        private String pref_name;
        private String pack_name;
        private String meta_post;
        private String h;
        private String saveData;
        private String salt;
        
        public SyncPush(
            Context context,
            WorkerParameters params
        ) {
            super(context, params);
        }

        /**
         * pushSave catches its own network and JSON errors, so failure is returned only for
         * exceptions that escape it; pushes whose errors are only logged still report success.
         */
        public ListenableWorker.Result doWork() {
            try {
                Log.d("NBSync", "SyncPush work started");
                pushSave();
                Log.d("NBSync", "SyncPush work completed successfully");
                return ListenableWorker.Result.success();
            } catch (Exception e) {
                Log.e("NBSync", "SyncPush work failed", e);
                return ListenableWorker.Result.failure();
            }
        }

        /**
         * Direct push method that doesn't rely on WorkManager
         */
        public void pushSaveDirectly(String player_id, String host, String app_name, 
                                    String pref_name, String pack_name, String meta_post, 
                                   String h, String saveData, String salt) {
            // All nine values, salt included, must be non-null; the stored fields then take
            // precedence over the input Data in pushSave.
            Log.d("NBSync", "pushSaveDirectly called with data size: " + (saveData != null ? saveData.length() : 0) + " bytes");
            
            // Validate all parameters
            if (player_id == null || host == null || app_name == null || pref_name == null || 
                pack_name == null || meta_post == null || h == null || saveData == null || salt == null) {
                Log.e("NBSync", "pushSaveDirectly: One or more required parameters are null");
                return;
            }
            
            // Store parameters
            this.player_id = player_id;
            this.host = host;
            this.app_name = app_name;
            this.pref_name = pref_name;
            this.pack_name = pack_name;
            this.meta_post = meta_post;
            this.h = h;
            this.saveData = saveData;
            this.salt = salt;
            
            // Call pushSave method
            pushSave();
        }

        /**
         * Resolves its parameters, decompresses if flagged, reads the stored save version and
         * POSTs it to host/sync/push/app_name/player_id/salt/h. It then parses the first response
         * line as JSON and stores the new version on success. Every failure is logged and returns
         * without an exception.
         */
        private void pushSave()
        {
            Log.d("NBSync", "Pushing");
            
            // Use instance variables, filling missing ones from the input data
            String player_id = this.player_id;
            String host = this.host;
            String app_name = this.app_name;
            String pref_name = this.pref_name;
            String pack_name = this.pack_name;
            String meta_post = this.meta_post;
            String h = this.h;
            String saveData = this.saveData;
            String salt = this.salt;
            
            try {
                // Fields win and input Data only fills values that are still null, so a mix of
                // direct and queued values is possible.
                if (getInputData() != null) {
                    if (player_id == null) player_id = getInputData().getString("player_id");
                    if (host == null) host = getInputData().getString("host");
                    if (app_name == null) app_name = getInputData().getString("app_name");
                    if (pref_name == null) pref_name = getInputData().getString("pref_name");
                    if (pack_name == null) pack_name = getInputData().getString("pack_name");
                    if (meta_post == null) meta_post = getInputData().getString("meta_post");
                    if (h == null) h = getInputData().getString("h");
                    if (saveData == null) saveData = getInputData().getString("saveData");
                    if (salt == null) salt = getInputData().getString("salt");
                }
            } catch (Exception e) {
                Log.w("NBSync", "Could not get input data, using instance variables", e);
            }
            
            boolean isCompressed = false;

            try {
                if (getInputData() != null) {
                    // The compression flag comes only from input Data, so values passed through
                    // pushSaveDirectly are never decompressed.
                    isCompressed = getInputData().getBoolean("isCompressed", false);
                }
            } catch (Exception e) {
                // Ignore compression flag errors
            }
            
            if (isCompressed && null != saveData) {
                try {
                    String originalSize = String.valueOf(saveData.length());
                    // On an inflation error decompress returns an empty string rather than
                    // throwing, so this catch mostly sees Base64 decoding errors.
                    saveData = NBSync.decompress(saveData);
                    Log.d("NBSync", "Save data decompressed successfully from " + originalSize + " to " + saveData.length() + " bytes");
                } catch (Exception e) {
                    Log.e("NBSync", "Failed to decompress save data", e);
                    return;
                }
            }

            if (player_id == null || host == null || h == null || app_name == null || 
                pref_name == null || pack_name == null || meta_post == null || saveData == null) {
                Log.e("NBSync", "Missing required parameters");
                return;
            }

            // Reads the version from the file named pack_name plus ".v2.playerprefs" under the key
            // "NBSync_" + pref_name + "_version". For pref_name "main" that key is
            // "NBSync_main_version", and it defaults to 0 before any successful push.
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(
                pack_name + ".v2.playerprefs", 
                Context.MODE_PRIVATE
            );

            Integer save_version = sharedPrefs.getInt("NBSync_" + pref_name + "_version", 0);

            URL url = null;
            HttpURLConnection conn = null;
            String answer = "";
            try {
                // The path segments are joined as given with no URL encoding, so their values must
                // already be valid in a URL path.
                url = new URL(
                    host + "/sync/push/" + app_name + "/" + player_id + "/" + salt + "/" + h
                );

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("saveData", saveData);
                postDataParams.put("saveVersion", save_version.toString());
                
                // meta_post is read as "&"-separated key=value pairs, and a pair is kept only if
                // splitting on "=" gives exactly two parts. Example: "lvl=3&x&y=1=2" adds only
                // lvl=3. A key such as saveData or saveVersion would overwrite the values put
                // above.
                String[] params = meta_post.split("&");
                for (String param : params) {
                    if (!param.isEmpty()) {
                        String[] keyValue = param.split("=");
                        if (keyValue.length == 2) {
                            postDataParams.put(keyValue[0], keyValue[1]);
                        }
                    }
                }

                conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("X-NB-Client", "TinyTrains-Android");
                // The client tag is also added to the body after the meta_post pairs, so it
                // overrides any client key that meta_post carried.
                postDataParams.put("client", "TinyTrains-Android");

                // Writing the body sends the POST; try-with-resources closes the writer first and
                // then the stream.
                try (OutputStream os = conn.getOutputStream()) {
                    try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8)
                    )) {
                        writer.write(getPostDataString(postDataParams));
                        writer.flush();
                    }
                }

                // getResponseCode waits for the reply. Any status other than 200 leaves answer
                // empty, and the JSON parse below then fails and returns.
                int responseCode = conn.getResponseCode();
                Log.d("NBSync", "SyncPushFallback.pushSave - Response code: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    );
                    try {
                        // Only the first line of the response is read
                        StringBuffer response = new StringBuffer("");
                        // Only the first line is kept, so a JSON reply spread over several lines
                        // would fail to parse.
                        if ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        answer = response.toString();
                    } finally {
                        br.close();
                    }
                } else {
                    Log.e("NBSync", "NBSync Push Error");
                }

            } catch (Exception e) {
                Log.e("NBSync", "NBSync Push Error", e);
            } finally {
                // Releases the socket, and with it an unread error body, whatever the status.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            JSONObject json;
            try {
                // An empty answer, left by a network error or a non-200 status, throws
                // JSONException here and ends the push with no prefs change.
                json = new JSONObject(answer);
            } catch (JSONException e) {
                Log.e("NBSync", "Error parsing data " + e.toString());
                return;
            }

            try {
                // success must equal "Saved" exactly. The id is parsed as an int and becomes the
                // saveVersion sent on the next push; a reply of {"success":"Saved","id":"42"}
                // stores 42.
                if (json.has("success") && json.getString("success").equals("Saved")) {
                    String id = json.getString("id");
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    prefsEditor.putInt("NBSync_" + pref_name + "_version", Integer.parseInt(id));
                    // The long division gives whole seconds before the value is widened to float.
                    prefsEditor.putFloat("NBSyncLastPush", System.currentTimeMillis() / 1000);
                    prefsEditor.apply();
                    Log.d("NBSync", "Sync push success version: " + id);
                } else if (json.has("error")) {
                    Log.e("NBSync", "Sync push error: " + json.getString("error"));
                }
            } catch (JSONException e) {
                Log.e("NBSync", "NBSync Push Error", e);
            }
        }

        /**
         * Returns the MD5 digest as 32 lowercase hex characters. 0xff & turns each signed byte
         * into 0 to 255, and the padding loop turns a byte such as 0x0a from "a" into "0a".
         */
        public String computeMD5Hash(String str) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xff & digest[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        }

        /**
         * Builds an application/x-www-form-urlencoded body in the key order that JSONObject
         * yields, with "&" only between pairs. The single-argument URLEncoder.encode uses the
         * platform default charset, which is UTF-8 on Android, and turns spaces into "+", so
         * {"a":"x y"} becomes "a=x+y".
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(key));
                result.append("=");
                result.append(URLEncoder.encode(value.toString()));
            }
            return result.toString();
        }
    }

    /**
     * Fallback sync push mechanism that works independently of WorkManager
     * This is used when data is too large for WorkManager or enqueueing fails
     */
    public static class SyncPushFallback {
        /**
         * Supplied by the caller and used to open the player-prefs file, since this class is not a
         * Worker and has no application context of its own.
         */
        private Context context;
        private String player_id;
        private String host;
        private String app_name;
        private String pref_name;
        private String pack_name;
        private String meta_post;
        private String h;
        private String saveData;
        private String salt;
        
        public SyncPushFallback(Context context) {
            this.context = context;
        }
        
        /**
         * Same checks as SyncPush.pushSaveDirectly: a null parameter, salt included, only logs and
         * returns, so NBSyncPushSave still treats the call as a success.
         */
        public void pushSaveDirectly(String player_id, String host, String app_name, 
                                    String pref_name, String pack_name, String meta_post, 
                                   String h, String saveData, String salt) {
            Log.d("NBSync", "SyncPushFallback.pushSaveDirectly called with data size: " + (saveData != null ? saveData.length() : 0) + " bytes");
            
            // Validate all parameters
            if (player_id == null || host == null || app_name == null || pref_name == null || 
                pack_name == null || meta_post == null || h == null || saveData == null || salt == null) {
                Log.e("NBSync", "SyncPushFallback.pushSaveDirectly: One or more required parameters are null");
                return;
            }
            
            // Store parameters
            this.player_id = player_id;
            this.host = host;
            this.app_name = app_name;
            this.pref_name = pref_name;
            this.pack_name = pack_name;
            this.meta_post = meta_post;
            this.h = h;
            this.saveData = saveData;
            this.salt = salt;
            
            // Call pushSave method
            pushSave();
        }
        
        /**
         * Follows the same protocol as SyncPush.pushSave but reads only the fields and never
         * decompresses, so saveData must arrive as plain, uncompressed text.
         */
        private void pushSave()
        {
            Log.d("NBSync", "SyncPushFallback.pushSave called");
            
            if (player_id == null || host == null || h == null || app_name == null || 
                pref_name == null || pack_name == null || meta_post == null || saveData == null) {
                Log.e("NBSync", "Missing required parameters");
                return;
            }
            Log.d("NBSync", "SyncPushFallback.pushSave - Parameters validated, proceeding with sync");

            SharedPreferences sharedPrefs = context.getSharedPreferences(
                pack_name + ".v2.playerprefs", 
                Context.MODE_PRIVATE
            );

            // Uses the same file and key as the worker, so both paths share one save version per
            // pref_name.
            Integer save_version = sharedPrefs.getInt("NBSync_" + pref_name + "_version", 0);

            URL url = null;
            HttpURLConnection conn = null;
            String answer = "";
            try {
                url = new URL(
                    host + "/sync/push/" + app_name + "/" + player_id + "/" + salt + "/" + h
                );

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("saveData", saveData);
                postDataParams.put("saveVersion", save_version.toString());
                
                // Same meta_post parsing as the worker: only pairs that split into exactly two
                // parts are added, and they may overwrite saveData or saveVersion.
                String[] params = meta_post.split("&");
                for (String param : params) {
                    if (!param.isEmpty()) {
                        String[] keyValue = param.split("=");
                        if (keyValue.length == 2) {
                            postDataParams.put(keyValue[0], keyValue[1]);
                        }
                    }
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("X-NB-Client", "TinyTrains-Android");
                postDataParams.put("client", "TinyTrains-Android");

                try (OutputStream os = conn.getOutputStream()) {
                    try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8)
                    )) {
                        writer.write(getPostDataString(postDataParams));
                        writer.flush();
                    }
                }

                // Unlike the worker this path does not log the status code; a non-200 status still
                // leaves answer empty.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    );
                    try {
                        // Only the first line of the response is read
                        StringBuffer response = new StringBuffer("");
                        if ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        answer = response.toString();
                    } finally {
                        br.close();
                    }
                } else {
                    Log.e("NBSync", "NBSync Push Error");
                }

            } catch (Exception e) {
                Log.e("NBSync", "NBSync Push Error", e);
            } finally {
                // Releases the socket, and with it an unread error body, whatever the status.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            JSONObject json;
            try {
                // An empty or non-JSON answer ends the push here, so a failed request never
                // changes the stored version.
                json = new JSONObject(answer);
            } catch (JSONException e) {
                Log.e("NBSync", "Error parsing data " + e.toString());
                return;
            }

            try {
                // A "Saved" reply advances the shared version and NBSyncLastPush; an "error" reply
                // is only logged, and any other reply does nothing.
                if (json.has("success") && json.getString("success").equals("Saved")) {
                    String id = json.getString("id");
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    prefsEditor.putInt("NBSync_" + pref_name + "_version", Integer.parseInt(id));
                    prefsEditor.putFloat("NBSyncLastPush", System.currentTimeMillis() / 1000);
                    prefsEditor.apply();
                    Log.d("NBSync", "Sync push success version: " + id);
                } else if (json.has("error")) {
                    Log.e("NBSync", "Sync push error: " + json.getString("error"));
                }
            } catch (JSONException e) {
                Log.e("NBSync", "NBSync Push Error", e);
            }
        }

        /**
         * Same hex-encoded MD5 as in SyncPush, with each byte padded to two characters.
         */
        public String computeMD5Hash(String str) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xff & digest[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        }

        /**
         * Same form encoding as in SyncPush: key order follows the JSONObject's iterator, and each
         * key and value is URL-encoded with "+" for spaces.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(key));
                result.append("=");
                result.append(URLEncoder.encode(value.toString()));
            }
            return result.toString();
        }
    }
}
