// Stand-in (stubs/): the host's binding of the manifest's services, which Robolectric does not do.
package com.my.leo.bleshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Stand-in for the part of Android that binds the manifest's services: Robolectric binds none by
 * itself, so this host application hands RegService's own binder to bindService.
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		RegService service = Robolectric.setupService(RegService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, RegService.class),
				service.onBind(new Intent(this, RegService.class)));
	}
}
