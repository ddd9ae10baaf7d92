// Stand-in for Google Play's in-app billing service interface (the AIDL IInAppBillingService of
// billing API v3, which apps copy from Google and Play Store implements). Play Store is not here:
// InAppBillingService.java answers in its place.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * The binder's own interface when it is one; for any other binder (also null, which is
         * what an unresolved bind hands over on this host) the stand-in billing service answers.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService)
                return (IInAppBillingService) obj;
            return new InAppBillingService.BillingBinder();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
