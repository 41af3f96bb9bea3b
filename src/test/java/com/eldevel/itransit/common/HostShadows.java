package com.eldevel.itransit.common;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for the tabs: empty shadows in place of Robolectric's own, so the framework's
 * TabHost and TabActivity run and start their child activities as a device does.
 */
public class HostShadows {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
	public static class SandboxFlags {
		@Implementation
		protected static boolean sandboxActivitySdkBasedContext() {
			return false;
		}
	}
}
