// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.ad.interfaces;

public interface IConstants {
    String EVENT_REQUEST_COMPLETE();

    String EVENT_SLOT_ENDED();

    String EVENT_REQUEST_CONTENT_VIDEO_PAUSE();

    String EVENT_REQUEST_CONTENT_VIDEO_RESUME();

    String INFO_KEY_MESSAGE();

    String CAPABILITY_CHECK_COMPANION();

    String CAPABILITY_CHECK_TARGETING();

    int CAPABILITY_STATUS_OFF();

    int ID_TYPE_CUSTOM();

    String ADUNIT_PREROLL();

    int TIME_POSITION_CLASS_PREROLL();

    int TIME_POSITION_CLASS_DISPLAY();

    int VIDEO_STATE_PLAYING();

    int VIDEO_STATE_COMPLETED();
}
