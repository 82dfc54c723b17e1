package com.android.vending.licensing;

import android.os.RemoteException;

/**
 * Stand-in for the Play Store's licensing service, which these machines lack: it refuses every
 * check. Tests register it in Robolectric for the licensing intent.
 */
public class RefusingLicensingService extends ILicensingService.Stub {
	/** The licensing client's response code for an app the user holds no licence for. */
	public static final int NOT_LICENSED = 0x1;

	@Override
	public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
		listener.verifyLicense(NOT_LICENSED, null, null);
	}
}
