package scratchjd;

import com.android.internal.telephony.ISms;
import android.telephony.SmsManager;
import android.os.ServiceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScratchJdTest {
	@Test
	public void t() throws Exception {
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createNullProxy(ISms.class));
		System.out.println("SVC " + ServiceManager.getService("isms"));
		System.out.println("TFI " + android.telephony.TelephonyFrameworkInitializer.getTelephonyServiceManager());
		System.out.println("PARTS " + SmsManager.getDefault().divideMessage("R,1,2"));
	}
}
