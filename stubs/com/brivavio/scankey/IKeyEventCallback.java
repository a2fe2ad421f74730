// Stand-in for the device SDK's scan-key callback, which no registry serves: the interface
// and its abstract Stub, in the form that AIDL makes.
package com.brivavio.scankey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKeyEventCallback extends IInterface {

    void onKeyDown(int code) throws RemoteException;

    void onKeyUp(int code) throws RemoteException;

    abstract class Stub extends Binder implements IKeyEventCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
