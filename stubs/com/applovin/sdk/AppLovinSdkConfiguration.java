// Stand-in for AppLovin MAX (not served here): the configuration handed to the start's listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    private final AppLovinSdkInitializationConfiguration initializationConfiguration;

    AppLovinSdkConfiguration(AppLovinSdkInitializationConfiguration initializationConfiguration) {
        this.initializationConfiguration = initializationConfiguration;
    }

    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return initializationConfiguration;
    }
}
