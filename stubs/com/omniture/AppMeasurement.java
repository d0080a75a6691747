// Stand-in for the analytics SDK (not the real one): see README.md, "Stand-ins".
// track() sends nothing: it logs one line under the tag "AppMeasurement".
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {
    public boolean debugTracking;
    public String trackingServer, account, currencyCode, events, pageName, channel;
    public String prop1, prop3, prop6, prop7, prop8, prop27, prop49;
    public String eVar2, eVar3, eVar5, eVar7, eVar8, eVar11, eVar18, eVar23, eVar33;

    public AppMeasurement(Application application) {
    }

    public void track() {
        Log.i("AppMeasurement", "pageName=" + pageName + " channel=" + channel + " events=" + events);
    }
}
