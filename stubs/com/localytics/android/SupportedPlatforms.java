// Stand-in for the Luna analytics SDK's platform list: no registry serves that SDK.
package com.localytics.android;

public enum SupportedPlatforms {
    GOOGLE, HUAWEI
}
