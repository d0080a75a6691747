package com.veltavo.news.ads;

import tv.freewheel.ad.interfaces.IEvent;

/**
 * Extends the holder with callbacks for content video pause and resume requests and slot end, each
 * given the triggering event.
 */
public abstract interface ITemporalAdHolder extends IAdHolder
{
    public abstract void onRequestContentVideoResume(IEvent event);

    public abstract void onRequestContentVideoPause(IEvent event);

    public abstract void onSlotEnded(IEvent event);
}
