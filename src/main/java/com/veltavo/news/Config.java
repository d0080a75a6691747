/*
 * Sends page and event tracking to an analytics service and builds thumbnail resizer URLs from
 * screen density, all through static state. setApplication must run before logEvent, because
 * logEvent builds its analytics object from the stored Application on its first call.
 * setApplication converts the thumbnail size from dp to pixels and rewrites the URL prefix.
 * logEvent sets up one shared AppMeasurement once, then fills the per-call fields and sends a
 * track call.
 */
package com.veltavo.news;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

import com.omniture.AppMeasurement;

public class Config {
    public static final int THUMB_WIDTH_DP = 300;
    public static final int THUMB_HEIGHT_DP = 250;
    /**
     * Holds the raw dp sizes until setApplication replaces it with pixel sizes.
     */
    public static String thumbUrlPrefix = "http://mws.example/resizer/?size=300x250&image=";

    private static Application application;
    private static AppMeasurement analytics = null;

    public static void setApplication(Application application){
        Config.application = application;

        Resources resources = application.getResources();
        // The cast truncates. At density 2.0, 300dp becomes 600 and 250dp becomes 500, so the
        // prefix carries size=600x500.
        int thumbWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_WIDTH_DP, resources.getDisplayMetrics());
        int thumbHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_HEIGHT_DP, resources.getDisplayMetrics());
        thumbUrlPrefix = "http://mws.example/resizer/?size=" + thumbWidth + "x" + thumbHeight + "&image=";
    }

    public static void logEvent(Events events[], String pageName, String channel, String section, String context, String subContext, String articleTitle) {
        // Only the first call sets these fields, and they carry over to every later track call.
        if(analytics == null) {
            analytics = new AppMeasurement(application);
            analytics.debugTracking = false;
            analytics.trackingServer = "metrics.example";
            analytics.account = "YOUR_ACCOUNT_ID";
            analytics.currencyCode = "USD";
            analytics.prop7 = analytics.eVar7 = Build.VERSION.SDK;
            try {
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                analytics.eVar8 = analytics.prop8 = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}
            analytics.eVar2 = "News Android App";
            analytics.prop49 = "News Android App";
        }
        final StringBuilder sbEvents = new StringBuilder();
        // SCREEN_VIEW and ARTICLE_VIEW give "event4, event32". An empty array sends an empty
        // string.
        for(Events event : events) {
            if(sbEvents.length() > 0)
                sbEvents.append(", ");
            sbEvents.append(event.toString());
        }
        analytics.events = sbEvents.toString();
        analytics.pageName = analytics.eVar33 = pageName;
        analytics.channel = analytics.eVar11 = "newsandroidapp/" + channel;
        analytics.prop1 = analytics.eVar3 = section;
        analytics.prop3 = analytics.eVar5 = context;
        analytics.prop6 = analytics.eVar18 = subContext;
        analytics.prop27 = analytics.eVar23 = articleTitle;
        analytics.track();
    }

    public enum Events {
        SCREEN_VIEW("event4"), APP_START("event5"), SYNC_ARTICLE("event7"), FAVORITE("event8"), SEARCHES("event10"),
        VIDEO_AD_START("event22"), VIDEO_AD_COMPLETE("event23"), VIDEO_START("event24"), VIDEO_COMPLETE("event25"),
        ARTICLE_VIEW("event32"), SHARE_INTENT("event48");

        private final String event;

        Events(String event) {
            this.event = event;
        }

        /**
         * logEvent builds its events list from this code.
         */
        public String toString() {
            return event;
        }
    }
}
