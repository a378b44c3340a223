/* Stand-in for the Google Play in-app billing AIDL interface (not served by any registry): the one
 * call the project makes, and Stub.asInterface for the binder its service connection receives. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
	Bundle getPurchases(int aApiVersion, String aPackageName, String aType, String aContinuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		/** The service behind the binder, or null when the binder is not one. */
		public static IInAppBillingService asInterface(IBinder aBinder) {
			// Non-service binders give null here; generated AIDL wraps them in a proxy.
			return aBinder instanceof IInAppBillingService ? (IInAppBillingService) aBinder : null;
		}
	}
}
