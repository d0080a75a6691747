// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public interface IAdContext {
    void setActivity(Activity activity);

    IConstants getConstants();

    void addEventListener(String eventType, IEventListener listener);

    void setProfile(String profile, String globalProfile, String siteSectionProfile, String videoAssetProfile);

    void setCapability(String capability, int status);

    void setSiteSection(String id, int random, int networkId, int idType, int fallbackId);

    void setVideoAsset(String id, double duration, String location, boolean autoPlay, int random, int networkId, int idType, int fallbackId);

    void addSiteSectionNonTemporalSlot(String customId, String adUnit, int width, int height, String slotProfile, boolean acceptCompanion, String initialAdOption, String compatibleDimensions);

    void addTemporalSlot(String customId, String adUnit, double timePosition, String slotProfile, int cuePointSequence, double maxDuration, String minDuration, String acceptContentType, double maxAds);

    void registerVideoDisplay(View view);

    void setVideoState(int state);

    void submitRequest(double timeoutSeconds);

    ArrayList<ISlot> getSlotsByTimePositionClass(int timePositionClass);
}
