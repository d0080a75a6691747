// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
// It serves every request at once, with the slots that were asked for: a display slot is a
// plain view reading "Ad"; a preroll slot ends as soon as it plays.
package tv.freewheel.ad.factories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IAdManagerLoader;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

public class AdManagerLoaderFactory {
    public static IAdManagerLoader getInstance(Context context) {
        return new AdManagerLoader();
    }
}

class AdManagerLoader implements IAdManagerLoader {
    /**
     * The url is ignored and success is sent at once, whereas the real loader first fetches the ad
     * manager from that address.
     */
    public void loadAdManager(String url, Handler handler) {
        Message message = handler.obtainMessage();
        message.getData().putBoolean("success", true);
        handler.sendMessage(message);
    }

    public IAdManager newAdManager() {
        return new AdManager();
    }
}

class AdManager implements IAdManager {
    String server;
    int networkId;

    public void setServer(String server) {
        this.server = server;
    }

    public void setNetwork(int networkId) {
        this.networkId = networkId;
    }

    public IAdContext newContext() {
        return new AdContext();
    }
}

/** A context is also its own constants. */
class AdContext implements IAdContext, IConstants {
    Activity activity;
    final HashMap<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
    final ArrayList<ISlot> slots = new ArrayList<ISlot>();
    final HashMap<String, Integer> capabilities = new HashMap<String, Integer>();
    String profile, siteSection, videoAsset;
    double videoDuration;
    View videoDisplay;
    int videoState;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public IConstants getConstants() {
        return this;
    }

    public void addEventListener(String eventType, IEventListener listener) {
        if (!listeners.containsKey(eventType))
            listeners.put(eventType, new ArrayList<IEventListener>());
        listeners.get(eventType).add(listener);
    }

    public void setProfile(String profile, String globalProfile, String siteSectionProfile, String videoAssetProfile) {
        this.profile = profile;
    }

    public void setCapability(String capability, int status) {
        capabilities.put(capability, status);
    }

    public void setSiteSection(String id, int random, int networkId, int idType, int fallbackId) {
        siteSection = id;
    }

    public void setVideoAsset(String id, double duration, String location, boolean autoPlay, int random, int networkId, int idType, int fallbackId) {
        videoAsset = id;
        videoDuration = duration;
    }

    public void addSiteSectionNonTemporalSlot(String customId, String adUnit, int width, int height, String slotProfile, boolean acceptCompanion, String initialAdOption, String compatibleDimensions) {
        slots.add(new Slot(this, TIME_POSITION_CLASS_DISPLAY(), width, height));
    }

    /**
     * Only a preroll unit gets a slot here, and any other temporal unit is dropped silently,
     * unlike the real SDK.
     */
    public void addTemporalSlot(String customId, String adUnit, double timePosition, String slotProfile, int cuePointSequence, double maxDuration, String minDuration, String acceptContentType, double maxAds) {
        if (ADUNIT_PREROLL().equals(adUnit))
            slots.add(new Slot(this, TIME_POSITION_CLASS_PREROLL(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void registerVideoDisplay(View view) {
        videoDisplay = view;
    }

    public void setVideoState(int state) {
        videoState = state;
    }

    /**
     * The timeout is ignored and no ad server is asked: request complete is posted at once with
     * the slots added so far.
     */
    public void submitRequest(double timeoutSeconds) {
        post(EVENT_REQUEST_COMPLETE(), "request complete: " + slots.size() + " slot(s) for " + siteSection);
    }

    public ArrayList<ISlot> getSlotsByTimePositionClass(int timePositionClass) {
        ArrayList<ISlot> found = new ArrayList<ISlot>();
        for (ISlot slot : slots)
            if (((Slot) slot).timePositionClass == timePositionClass)
                found.add(slot);
        return found;
    }

    /** Runs the listeners of eventType on the main looper. */
    void post(final String eventType, String message) {
        final IEvent event = new Event();
        event.getData().put(INFO_KEY_MESSAGE(), message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listeners.containsKey(eventType))
                    for (IEventListener listener : new ArrayList<IEventListener>(listeners.get(eventType)))
                        listener.run(event);
            }
        });
    }

    public String EVENT_REQUEST_COMPLETE() { return "requestComplete"; }
    public String EVENT_SLOT_ENDED() { return "slotEnded"; }
    public String EVENT_REQUEST_CONTENT_VIDEO_PAUSE() { return "requestContentVideoPause"; }
    public String EVENT_REQUEST_CONTENT_VIDEO_RESUME() { return "requestContentVideoResume"; }
    public String INFO_KEY_MESSAGE() { return "message"; }
    public String CAPABILITY_CHECK_COMPANION() { return "checkCompanion"; }
    public String CAPABILITY_CHECK_TARGETING() { return "checkTargeting"; }
    public int CAPABILITY_STATUS_OFF() { return 0; }
    public int ID_TYPE_CUSTOM() { return 1; }
    public String ADUNIT_PREROLL() { return "preroll"; }
    public int TIME_POSITION_CLASS_PREROLL() { return 1; }
    public int TIME_POSITION_CLASS_DISPLAY() { return 5; }
    public int VIDEO_STATE_PLAYING() { return 1; }
    public int VIDEO_STATE_COMPLETED() { return 4; }
}

class Slot implements ISlot {
    final AdContext context;
    final int timePositionClass, width, height;
    TextView base;

    Slot(AdContext context, int timePositionClass, int width, int height) {
        this.context = context;
        this.timePositionClass = timePositionClass;
        this.width = width;
        this.height = height;
    }

    /** A preroll ends at once; a display slot shows its base. */
    public void play() {
        // A preroll ends at once without showing anything, and a display slot's play does nothing,
        // whereas the real SDK renders ads.
        if (timePositionClass == context.TIME_POSITION_CLASS_PREROLL())
            context.post(context.EVENT_SLOT_ENDED(), "slot ended");
    }

    public View getBase() {
        // The base is a gray text view reading "Ad", built on first use, instead of the ad view
        // the real SDK supplies.
        if (base == null) {
            base = new TextView(context.activity);
            base.setText("Ad");
            base.setGravity(Gravity.CENTER);
            base.setTextColor(Color.WHITE);
            base.setBackgroundColor(Color.DKGRAY);
            base.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
        return base;
    }

    public String toString() {
        return "Slot(" + timePositionClass + ", " + width + "x" + height + ")";
    }
}

class Event implements IEvent {
    final HashMap<String, Object> data = new HashMap<String, Object>();

    public HashMap<String, Object> getData() {
        return data;
    }
}
