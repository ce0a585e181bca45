// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// marks the methods that the page may call by name.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
