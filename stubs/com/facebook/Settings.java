// Stand-in for the Facebook Android SDK's Settings (not served here): install tracking for ads,
// which this build does not report anywhere, so the call does nothing.
package com.facebook;

import android.content.Context;

public final class Settings {

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
