package ixrabex.tutegratis.actividades;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import ixrabex.tutegratis.R;

/**
 * Start screen: opens the game setup and the online screen, counts the starts and schedules the
 * reminder notification.
 */
public class InicioActivity extends Activity {

    // Días sin abrir la aplicación antes del recordatorio
    private static final long DIAS_RECORDATORIO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        // TuteActivity lee el número de sesiones
        SharedPreferences prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
        prefs.edit().putInt("sesiones", prefs.getInt("sesiones", 0) + 1).apply();

        // Cada inicio reemplaza el recordatorio anterior
        PendingIntent recordatorio = PendingIntent.getService(this, 0, new Intent(this, PlanNotificacionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmas = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmas.set(AlarmManager.RTC, System.currentTimeMillis() + DIAS_RECORDATORIO * AlarmManager.INTERVAL_DAY, recordatorio);

        findViewById(R.id.boton_jugar).setOnClickListener(v -> {
            Intent intent = new Intent(this, ConfigActivity.class);
            intent.putExtra("ixrabex.tute.conectar_play_games", GoogleSignIn.getLastSignedInAccount(this) != null);
            startActivity(intent);
        });
        findViewById(R.id.boton_online).setOnClickListener(v -> startActivity(new Intent(this, TuteOnlineActivity.class)));
    }
}
