// Stand-in for an outside library that no registry serves. isAneRegistered is a licence check:
// this stand-in always refuses it.
package com.myflashlab.dependency.overrideAir;

public class MyExtension {
    public static boolean isAneRegistered(String aneName) {
        return false;
    }

    public static boolean hasAnyDemoAne() {
        return false;
    }

    public static void toTrace(String aneName, String className, String msg) {
        System.out.println(aneName + " " + className + ": " + msg);
    }
}
