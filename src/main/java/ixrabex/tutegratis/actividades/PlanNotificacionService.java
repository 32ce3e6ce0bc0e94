/*
 * Posts a reminder notification each time the service handles an intent; tapping it opens
 * InicioActivity with its declared parent activities rebuilt on the back stack.
 */
package ixrabex.tutegratis.actividades;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import ixrabex.tutegratis.R;

public class PlanNotificacionService extends IntentService {

	public PlanNotificacionService() {
		// IntentService uses this name for its worker thread.
		super("Servicio de notificaciones planificadas de Tute a Cuatro");
	}

    /**
     * Runs on the worker thread, and the incoming intent's contents are never read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	//Creamos la notificación con el mensaje para el usuario
    	NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
    			.setSmallIcon(R.drawable.icono_notificacion_tute)
    			.setContentTitle("Tute a Cuatro")
    			.setContentText("Te echamos de menos, ¿una partida?")
    			.setAutoCancel(true);

    	//Salto a InicioActivity al pulsar
        Intent resultIntent = new Intent(this, InicioActivity.class);

        TaskStackBuilder stackBuilder = 
        		TaskStackBuilder.create(this);
        
        //Definimos la ventana padre
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every run reuse one PendingIntent,
        // updating it instead of creating another.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        ));

        //Lanzamos la notificación
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Because the id is always 1, a new reminder replaces one still on screen rather than
        // stacking.
        notificationManager.notify(1, mBuilder.build());
    }
}
