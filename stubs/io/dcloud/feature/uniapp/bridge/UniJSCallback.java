package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app runtime: the callback under its uni-app name, so one callback serves
 * methods that take either type.
 */
public interface UniJSCallback extends JSCallback {
}
