// Stand-in for the app framework that loads this plug-in (not served): the module base class,
// with only the members the module calls.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
