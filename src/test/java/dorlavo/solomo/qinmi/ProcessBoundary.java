package dorlavo.solomo.qinmi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Binder;
import android.os.IInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The app's bridge between its screens and its services crosses processes on a phone (the manifest
 * runs the services in ":location"), so neither side gets the other's binder as a local object:
 * each call goes through parcels and each side keeps its own copies of what it passes. A test
 * takes it with @Config(shadows = ProcessBoundary.class, instrumentedPackages = SANDBOX).
 */
@Implements(Binder.class)
public class ProcessBoundary extends ShadowBinder {
	/**
	 * A package of no classes: naming it gives the test a sandbox of its own, so no binder made
	 * there under the plain shadows (the system services') meets this one.
	 */
	public static final String SANDBOX = "dorlavo.solomo.qinmi.boundary";
	@RealObject
	private Binder binder;

	@Implementation
	protected IInterface queryLocalInterface(String descriptor) {
		return descriptor.startsWith("dorlavo.solomo.qinmi.service.IBridge") ? null
				: reflector(BinderReflector.class, binder).queryLocalInterface(descriptor);
	}

	@ForType(Binder.class)
	interface BinderReflector {
		@Direct
		IInterface queryLocalInterface(String descriptor);
	}
}
