package ad.core;

import com.example.ad_lib.sdk.enums.SdkInitState;

// Switch table for SdkInitState
public abstract class InitStateMapping4 {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[SdkInitState.values().length];
        try {
            mapping[SdkInitState.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            mapping[SdkInitState.FAIL.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            mapping[SdkInitState.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
        $EnumSwitchMapping$0 = mapping;
    }
}
