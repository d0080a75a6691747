/*
 * Robolectric tests of Config. One checks that logEvent writes the page name, the channel and the
 * event codes to the AppMeasurement log. The other checks that setApplication picks the thumbnail
 * resizer prefix by screen density.
 */
package com.veltavo.news;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void logEventReachesAnalyticsWithItsFields() {
		com.veltavo.news.Config.setApplication(RuntimeEnvironment.getApplication());
		ShadowLog.clear();
		com.veltavo.news.Config.logEvent(new com.veltavo.news.Config.Events[] { com.veltavo.news.Config.Events.SHARE_INTENT, com.veltavo.news.Config.Events.FAVORITE },
				"news.example/story/1", "top", "article", "1", null, null);
		// The channel gains the newsandroidapp/ prefix, and the events come out in the order
		// given: SHARE_INTENT as event48, then FAVORITE as event8.
		assertEquals("pageName=news.example/story/1 channel=newsandroidapp/top events=event48, event8",
				ShadowLog.getLogsForTag("AppMeasurement").get(0).msg);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void thumbnailSizeFollowsScreenDensity() {
		// Under the xhdpi qualifier, the prefix asks for 600x500 images.
		com.veltavo.news.Config.setApplication(RuntimeEnvironment.getApplication());
		assertEquals("http://mws.example/resizer/?size=600x500&image=", com.veltavo.news.Config.thumbUrlPrefix);
	}
}
