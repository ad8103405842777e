// Stand-in for the Adobe AIR runtime's API (no registry serves it): a function that the AIR side
// calls through a context.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
