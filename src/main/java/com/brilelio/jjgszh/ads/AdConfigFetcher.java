package com.brilelio.jjgszh.ads;

import java.io.IOException;

/**
 * {@link AdConfigClient.Transport} that delegates to {@link AdConfigClient#fetchConfig()}.
 */
public final class AdConfigFetcher implements AdConfigClient.Transport {

    @Override
    public String fetch() throws IOException {
        // Any IOException from fetchConfig reaches the caller unchanged.
        return AdConfigClient.fetchConfig();
    }
}
