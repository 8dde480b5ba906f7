/*
 * Supplies React Native with one native module built on the given application context, and with no
 * view managers.
 */
package com.galbera.app.notificacao;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class NotificacaoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a fresh module bound to the context passed in; singletonList returns an
        // immutable one-element list.
        return Collections.singletonList(new NotificacaoModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means this package adds no native UI components.
        return Collections.emptyList();
    }
}
