// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

public interface IEventListener {
    void run(IEvent event);
}
