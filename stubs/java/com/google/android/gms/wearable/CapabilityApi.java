// Stand-in for Play services' CapabilityApi: every watch node in this process has every capability.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class CapabilityApi {
    public interface GetCapabilityResult {
        CapabilityInfo getCapability();
    }

    CapabilityApi() {
    }

    /**
     * Ignores nodeFilter; await returns at once, even on the main thread, where Play services
     * throws.
     */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        final CapabilityInfo info = new CapabilityInfo(MessageApi.nodes());
        return new PendingResult<GetCapabilityResult>() {
            @Override
            public GetCapabilityResult await() {
                return new GetCapabilityResult() {
                    @Override
                    public CapabilityInfo getCapability() {
                        return info;
                    }
                };
            }
        };
    }
}
