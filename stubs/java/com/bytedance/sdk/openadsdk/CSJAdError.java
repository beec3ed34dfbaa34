// Stand-in for the CSJ/Pangle ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the
// members the app calls; init succeeds and every ad load reports no fill.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    public CSJAdError(int code, String msg) {
    }
}
