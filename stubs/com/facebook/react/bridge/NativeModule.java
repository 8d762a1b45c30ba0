// Stand-in for React Native's NativeModule (a host program): what a ReactPackage hands to the host.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
