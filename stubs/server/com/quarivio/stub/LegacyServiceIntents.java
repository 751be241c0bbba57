package com.quarivio.stub;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the phone's Android as the app targets it (targetSdkVersion 10): before Android 5.0
 * a service intent may be implicit, as MainActivity's stop of ShopsService by its action is, while
 * Robolectric's ContextImpl refuses implicit service intents at every target. Used through
 * {@code @Config(shadows = LegacyServiceIntents.class)}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
