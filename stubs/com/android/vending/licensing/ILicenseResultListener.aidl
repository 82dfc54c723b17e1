// Stand-in for the Play licensing client's listener interface, which no registry serves.
package com.android.vending.licensing;

oneway interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature);
}
