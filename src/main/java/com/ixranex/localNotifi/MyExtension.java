package com.ixranex.localNotifi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class that the AIR runtime loads; it keeps the one extension context in AS3_CONTEXT so the
 * alarm receiver can dispatch events to the running app.
 */
public class MyExtension implements FREExtension {

    public static final String ANE_NAME = "localNotifi";

    /** Status event code dispatched when an alarm fires while the app is active. */
    public static final String ON_INVOKE = "onInvoke";

    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String type) {
        AS3_CONTEXT = new ExtensionContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT = null;
    }
}
