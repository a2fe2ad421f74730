// Stand-in for the device SDK's scan-key service, which no registry serves. It holds the
// registered callbacks with their key codes; keyDown and keyUp are the hardware key itself,
// pressed and released.
package com.brivavio.scankey;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ScanKeyService {

    private static final ScanKeyService INSTANCE = new ScanKeyService();

    private final Map<IKeyEventCallback, Set<Integer>> mCallbacks = new LinkedHashMap<>();

    public static ScanKeyService getInstance() {
        return INSTANCE;
    }

    /** Registers the callback for the comma-separated key codes; registering again replaces them. */
    public synchronized void registerCallback(IKeyEventCallback callback, String codes) {
        Set<Integer> set = new HashSet<>();
        for (String code : codes.split(",")) {
            set.add(Integer.parseInt(code.trim()));
        }
        mCallbacks.put(callback, set);
    }

    public synchronized void unregisterCallback(IKeyEventCallback callback) {
        mCallbacks.remove(callback);
    }

    public void keyDown(int code) throws RemoteException {
        for (IKeyEventCallback callback : registeredFor(code)) {
            callback.onKeyDown(code);
        }
    }

    public void keyUp(int code) throws RemoteException {
        for (IKeyEventCallback callback : registeredFor(code)) {
            callback.onKeyUp(code);
        }
    }

    private synchronized ArrayList<IKeyEventCallback> registeredFor(int code) {
        ArrayList<IKeyEventCallback> callbacks = new ArrayList<>();
        for (Map.Entry<IKeyEventCallback, Set<Integer>> entry : mCallbacks.entrySet()) {
            if (entry.getValue().contains(code)) {
                callbacks.add(entry.getKey());
            }
        }
        return callbacks;
    }
}
