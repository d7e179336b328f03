/*
 * Accepts a provider id only when some IProvider.Provider constant returns that value from
 * getValue.
 */
package com.dralatec.query;

import com.dralatec.profile.domain.IProvider;

public class ProviderValidator {
    public boolean isValidProvider(int providerId) {
        IProvider.Provider[] values = IProvider.Provider.values();
        for (IProvider.Provider v : values) {
            if (v.getValue() == providerId)
                return true;
        }

        return false;
    }
}
