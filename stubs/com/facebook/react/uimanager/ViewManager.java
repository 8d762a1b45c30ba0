// Stand-in for React Native's ViewManager (a host program): the native views a package may offer.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
