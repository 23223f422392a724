/*
 * Context wrapper whose getResources builds a new ConfigurableResources on each call from the base
 * resources' assets, display metrics and configuration, so string lookups pass through the shared
 * string map.
 */
package me.calrolix.standard2.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class ConfigurableContextWrapper extends ContextWrapper {
    public ConfigurableContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        Resources superRes = super.getResources();
        return new ConfigurableResources(
                superRes.getAssets(),
                superRes.getDisplayMetrics(),
                superRes.getConfiguration()
        );
    }
}
