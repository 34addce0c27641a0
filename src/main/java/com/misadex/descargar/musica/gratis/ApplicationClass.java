/*
 * Configures notifications once per process start, selecting the Notification channel and enabling
 * it before any activity is created.
 */
package com.misadex.descargar.musica.gratis;

import android.app.Application;

import unnamed.NotificationConfigurator;

public class ApplicationClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationConfigurator.configure(this)
                .setChannel(NotificationConfigurator.Channel.Notification)
                .setEnabled(true)
                .apply();

    }
}
