package com.ixranex.localNotifi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/** The extension context: the AIR side sends every command through its "command" function. */
public class ExtensionContext extends FREContext {

    private final Map<String, FREFunction> _functions = new HashMap<>();

    public ExtensionContext() {
        _functions.put("command", new AirCommand());
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        return _functions;
    }

    @Override
    public void dispose() {
    }
}
