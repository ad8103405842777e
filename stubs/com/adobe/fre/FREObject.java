// Stand-in for the Adobe AIR runtime's API (no registry serves it): a value passed between the
// AIR side and Java, holding a string, a boolean or an int.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return (String) value;
    }

    public boolean getAsBool() {
        return (Boolean) value;
    }

    public int getAsInt() {
        return (Integer) value;
    }
}
