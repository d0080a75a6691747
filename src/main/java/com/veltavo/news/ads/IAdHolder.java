/*
 * Callbacks through which AdFetcher gets the activity and reports each stage: context created,
 * just before the request is sent, request complete, or manager load failure.
 */
package com.veltavo.news.ads;

import android.app.Activity;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IEvent;

public abstract interface IAdHolder
{
    public abstract Activity getActivity();

    public abstract String getVideoTitle();

    public abstract void onAdContextCreated(IAdContext context);

    public abstract void beforeSubmitRequest(IAdContext context, String section);

    public abstract void onRequestComplete(IEvent event, IAdContext context);

    public abstract void onAdManagerLoadFailed();
}
