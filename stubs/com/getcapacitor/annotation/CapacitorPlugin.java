// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// the annotation that names a plug-in class to the bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
