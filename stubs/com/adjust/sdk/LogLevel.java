// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android): LogLevel.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, SUPPRESS
}
