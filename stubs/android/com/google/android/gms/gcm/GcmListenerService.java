// Stands in for Google Play services' GCM client class com.google.android.gms.gcm.GcmListenerService (play-services-gcm), which no registry serves: a Service whose onMessageReceived(String, Bundle) the platform calls with each push message.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
