// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

import android.os.Handler;

public interface IAdManagerLoader {
    /** Answers the handler with a message whose data holds "success". */
    void loadAdManager(String url, Handler handler);

    IAdManager newAdManager();
}
