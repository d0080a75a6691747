package tv.freewheel.ad.interfaces;

/**
 * Holds the ad interface version string as one public constant.
 */
public class InterfaceVersion
{
    public static final String FW_ANDROID_INTERFACE_VERSION = "5.1.0-r9125-1210230716";
}
