/*
 * The start: does the game's part and no more. It sets an activity as Unity's currentActivity,
 * sets WorkManager up with work run in place, then calls NBSync.NBSyncPushSave for each save file
 * in -Dsaves, as the game's Unity side would, and prints the save version stored after each.
 * Run it as the README shows; plain "mvn test" leaves it out.
 */
import android.app.Activity;
import android.content.Context;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushSaveExample {
    @Test
    public void pushSaves() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        WorkManagerTestInitHelper.initializeTestWorkManager(activity);

        String pref_name = System.getProperty("pref_name");
        for (String file : System.getProperty("saves", "").split(",")) {
            String saveData = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
            NBSync.NBSyncPushSave(System.getProperty("player_id"), System.getProperty("host"),
                System.getProperty("app_name"), pref_name, System.getProperty("meta_post"),
                System.getProperty("h"), saveData, System.getProperty("salt"));
            int version = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .getInt("NBSync_" + pref_name + "_version", 0);
            System.out.println(file + " (" + saveData.length() + " characters): NBSync_" + pref_name + "_version = " + version);
            Thread.sleep(2100); // the plug-in drops a call within 2 s of the last one
        }
    }
}
