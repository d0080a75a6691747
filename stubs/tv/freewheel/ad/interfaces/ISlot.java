// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

import android.view.View;

public interface ISlot {
    void play();

    View getBase();
}
