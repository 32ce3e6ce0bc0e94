/*
 * Launches the app as the launcher would. The package's MAIN/LAUNCHER activity is resolved, built
 * under Robolectric and expected to be an InicioActivity. One test draws the window into
 * target/start-screen.png, taps the play and online buttons, checks the intents they start, and
 * checks the "sesiones" counter after a second launch. The other checks that starting leaves a
 * single reminder alarm, whose service posts a notification that opens the start screen again.
 * Both launch more than once in one test and depend on what the first launch stored.
 */
package ixrabex.tutegratis.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;

import ixrabex.tutegratis.R;

/** Starts the app from its launcher entry as Android does; writes target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private InicioActivity launch() throws Exception {
        // Restricting the query to this package makes the package manager resolve the app's own
        // launcher entry from its manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends android.app.Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);
        // The cast fails if the launcher entry is any activity other than InicioActivity.
        return (InicioActivity) Robolectric.buildActivity(cls, main).setup().get();
    }

    @Test
    public void startScreenOpensSetupAndOnlineAndCountsStarts() throws Exception {
        // The application object Robolectric creates is the class the manifest declares.
        assertTrue(app instanceof TuteApp);
        InicioActivity inicio = launch();

        View root = inicio.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view. Native graphics mode makes draw produce
        // real pixels rather than an empty image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is created first, because FileOutputStream fails if it is missing.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A silent sign-in is requested before tapping play; the intent the button starts is then
        // expected to carry the Play Games extra as true.
        GoogleSignIn.getClient(inicio, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn();
        inicio.findViewById(R.id.boton_jugar).performClick();
        Intent config = shadowOf(inicio).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        assertTrue(config.getBooleanExtra("ixrabex.tute.conectar_play_games", false));

        inicio.findViewById(R.id.boton_online).performClick();
        assertEquals(TuteOnlineActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());

        // A second launch in the same test must raise the stored session count from 1 to 2.
        launch();
        assertEquals(2, app.getSharedPreferences("init", Context.MODE_PRIVATE).getInt("sesiones", 0));
    }

    @Test
    public void reminderScheduledOnStartPostsNotificationThatOpensStartScreen() throws Exception {
        launch();
        launch();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // each start replaces the earlier reminder
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The reminder must fire later than one full day from now.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        Intent delivered = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PlanNotificacionService.class.getName(), delivered.getComponent().getClassName());

        // onHandleIntent is called directly with the delivered intent, as the fired alarm would
        // deliver it, so the notification is posted synchronously.
        PlanNotificacionService service = Robolectric.buildIntentService(PlanNotificacionService.class, delivered).create().get();
        service.onHandleIntent(delivered);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Te echamos de menos, ¿una partida?", shadowOf(notification).getContentText().toString());
        // Sending the content intent records the started activity on the application's shadow, not
        // the activity's.
        notification.contentIntent.send();
        assertEquals(InicioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
