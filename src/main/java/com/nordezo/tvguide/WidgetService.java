package com.nordezo.tvguide;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives each home-screen widget the factory of its list rows.
 */
public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory gets the application context and the intent that asked for this widget's
        // rows.
        return new WidgetViewsFactory(getApplicationContext(), intent);
    }
}
