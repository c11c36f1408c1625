package com.zalbetro.jni.nativebridge;

/** Stand-in for the native engine bridge (placeholder, filled by the engine work). */
public final class DataFlowBridge {
    private DataFlowBridge() {
    }
}
