// Stand-in for an outside library that no registry serves: converts values between FREObject
// and Java.
package com.myflashlab;

import com.adobe.fre.FREObject;

public class Conversions {
    public static String AirToJava_String(FREObject value) {
        return value.getAsString();
    }

    public static Boolean AirToJava_Boolean(FREObject value) {
        return value.getAsBool();
    }

    public static Integer AirToJava_Integer(FREObject value) {
        return value.getAsInt();
    }

    public static FREObject JavaToAir_Integer(int value) {
        return FREObject.newObject(value);
    }
}
