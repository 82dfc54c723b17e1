// Stand-in for the Play licensing client's service interface, which no registry serves.
package com.android.vending.licensing;

import com.android.vending.licensing.ILicenseResultListener;

oneway interface ILicensingService {
    void checkLicense(long nonce, String packageName, in ILicenseResultListener listener);
}
