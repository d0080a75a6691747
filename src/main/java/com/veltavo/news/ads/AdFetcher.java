/*
 * Loads one shared ad manager and uses it to build, configure and submit an ad request for an
 * IAdHolder, whose callbacks report each stage. loadAd starts the manager download through a
 * static loader. When the download arrives, the handler creates the static manager and calls
 * onAdManagerLoaded, which makes a new context, configures it and submits the request. Every
 * AdFetcher shares the loader and manager, so later fetchers skip the download. dispose sets a
 * flag that the asynchronous callbacks check before they reach the holder.
 */
package com.veltavo.news.ads;

import android.os.Handler;
import android.os.Message;

import tv.freewheel.ad.factories.AdManagerLoaderFactory;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IAdManagerLoader;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.loader.utils.Logger;

public class AdFetcher
{

    public static final String ADMANAGER_URL = "https://adm.fwmrm.net/p/android_tutorial/AdManager.fpk";
    /**
     * Shared by all instances. Non-null means a load has started. It is reset to null when the
     * load fails or finishes after dispose, so the next loadAd retries.
     */
    private static IAdManagerLoader adManagerLoader = null;
    protected static IAdManager adManager = null;

    private static final String FW_AD_SERVER_RELEASE = "http://165a7.v.fwmrm.net";
    private static final String FW_AD_SERVER_DEBUG = "http://g1.v.fwmrm.net";

    private static final int NETWORK_ID_RELEASE = 91559;
    private static final int NETWORK_ID_DEBUG = 91556;

    private static final int FALLBACK_ID_RELEASE = 207777;
    private static final int FALLBACK_ID_DEBUG = 207618;

    private static final String PROFILE_NAME_RELEASE = "discovery_android_live";
    private static final String PROFILE_NAME_DEBUG = "discovery_android_test";

    private IAdHolder adHolder;
    private IAdContext adContext;
    private IConstants adConstants;


    private Logger logger = Logger.getLogger(this);
    private boolean disposed = false;

    private String sectionPrefix = "dnewsaphoneapp";

    private String section = sectionPrefix;

    /**
     * Ad server settings read when the manager and context are set up; they start at the release
     * values.
     */
    int networkId = NETWORK_ID_RELEASE;
    int fallbackId = FALLBACK_ID_RELEASE;
    String profileName = PROFILE_NAME_RELEASE;
    String fwAdServer = FW_AD_SERVER_RELEASE;

    public AdFetcher(IAdHolder adHolder)
    {
        Logger.setLogLevel(6);
        this.adHolder = adHolder;
    }


    public AdFetcher(IAdHolder adHolder, String sectionName)
    {
        this(adHolder);

        setSection(sectionName);
    }

    public boolean loadAd()
    {
        logger.debug("loadAd");


        // With no loader, the download starts and the call returns true, with the holder called
        // later. With a ready manager, the manager is used at once. Otherwise a load is still
        // pending or produced no manager, so the call returns false and this fetcher gets no
        // callback.
        if (adManagerLoader == null)
        {
           adManagerLoader = AdManagerLoaderFactory.getInstance(adHolder.getActivity().getApplicationContext());
           adManagerLoader.loadAdManager(AdFetcher.ADMANAGER_URL, new Handler()
           {
               public void handleMessage(Message message)
               {
                   logger.debug("onAdManagerLoadedHandler");
                   boolean success = message.getData().getBoolean("success");
                   if (success)
                   {
                       if (AdFetcher.this.disposed)
                       {
                           logger.warn("adFetcher has been disposed, do nothing in onAdManagerLoaded()");
                           // no manager was made: the next fetcher loads it again
                           AdFetcher.adManagerLoader = null;
                       }
                       else
                       {
                           // Stored statically so that later fetchers take the ready-manager
                           // branch instead of downloading again.
                           AdFetcher.adManager = AdFetcher.adManagerLoader.newAdManager();
                           if (AdFetcher.adManager == null)
                           {
                               adHolder.onAdManagerLoadFailed();
                               return;
                           }
                           AdFetcher.adManager.setServer(AdFetcher.this.fwAdServer);
                           AdFetcher.adManager.setNetwork(AdFetcher.this.networkId);
                           AdFetcher.this.onAdManagerLoaded();
                       }
                   }
                   else
                   {
                       AdFetcher.adManagerLoader = null; // the next fetcher tries again
                       AdFetcher.this.adHolder.onAdManagerLoadFailed();
                   }
               }
           });

           return true; // notify the holder after the admanager loaded
        }
        else if (adManager != null)
        {
            onAdManagerLoaded();
            return true;
        }
        return false;
    }


    /**
     * Registered for request-complete in onAdManagerLoaded; after dispose the event is only logged
     * and the holder is not told.
     */
    IEventListener requestCompleteListener = new IEventListener()
    {
        public void run(IEvent event)
        {
            if (disposed)
            {
                logger.warn("adFetcher has been disposed, do nothing in requestCompleteListener");
            }
            else
            {
                adHolder.onRequestComplete(event, adContext);
            }

        }
    };

    /**
     * The holder sees the new context before listeners and settings are added, and
     * beforeSubmitRequest is its last chance to change the context before submitRequest. The
     * profile string is the network id, a colon, then the profile name. Each call replaces the
     * context that getAdContext returns.
     */
    private void onAdManagerLoaded()
    {

        // Create a new ad context
        adContext = adManager.newContext();

        // Attach the activity to the ad context
        adContext.setActivity(adHolder.getActivity());

        adHolder.onAdContextCreated(adContext);

        // Set ad constants object
        adConstants = adContext.getConstants();

        // Register events
        adContext.addEventListener(adConstants.EVENT_REQUEST_COMPLETE(), requestCompleteListener);

        // Set ad profile
        adContext.setProfile(networkId + ":" + profileName, null, null, null);

        // Turn off companion and targeting checks, then set the site section
        adContext.setCapability(adConstants.CAPABILITY_CHECK_COMPANION(), adConstants.CAPABILITY_STATUS_OFF());
        adContext.setCapability(adConstants.CAPABILITY_CHECK_TARGETING(), adConstants.CAPABILITY_STATUS_OFF());

        // Uses the section string built by setSection, with fallbackId as the last argument.
        adContext.setSiteSection(section, 0, 0, adConstants.ID_TYPE_CUSTOM(), fallbackId);

        // Let the holder adjust the context before the request is sent
        adHolder.beforeSubmitRequest(adContext, section);

        // Submit request to the ad server
        adContext.submitRequest(10.0D);
    }

    public void setSection(String sectionName)
    {
        // A non-empty name is joined to the prefix with a bar, so "video" gives
        // "dnewsaphoneapp|video"; an empty name leaves just the prefix.
        section = sectionPrefix + (!"".equals(sectionName) ? "|" + sectionName : "");
    }


    /**
     * Only sets the flag; the load handler and the request-complete listener check it and then
     * skip the holder.
     */
    public void dispose()
    {
        this.disposed = true;

    }


    /**
     * Null until onAdManagerLoaded has run for this fetcher.
     */
    public IAdContext getAdContext()
    {
        return this.adContext;
    }



}
