// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

public interface IEvent {
    HashMap<String, Object> getData();
}
