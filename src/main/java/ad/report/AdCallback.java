package ad.report;

import com.example.ad_lib.sdk.enums.AdErrorCode;

// Callback interface for ad results
public interface AdCallback {
    void onSuccess();
    void onFailure(AdErrorCode errorCode);
    void onResult(boolean finished);
}
