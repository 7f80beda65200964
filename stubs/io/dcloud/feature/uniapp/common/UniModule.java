package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the host sets the page instance, which
 * modules read under both of its names.
 */
public abstract class UniModule {

    protected UniSDKInstance mUniSDKInstance;
    protected UniSDKInstance mWXSDKInstance;

    public void setSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }
}
