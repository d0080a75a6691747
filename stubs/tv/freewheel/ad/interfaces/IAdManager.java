// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

public interface IAdManager {
    void setServer(String server);

    void setNetwork(int networkId);

    IAdContext newContext();
}
