// Stand-in for the app framework that loads this plug-in (not served): the JavaScript callback a
// module answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
