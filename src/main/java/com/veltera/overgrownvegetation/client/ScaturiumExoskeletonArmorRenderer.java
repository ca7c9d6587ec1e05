/*
 * Draws the scaturium exoskeleton armor when it is worn, using GeckoLib's armor renderer. Each
 * renderer instance gets its own armor model.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.ScaturiumExoskeletonArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ScaturiumExoskeletonArmorRenderer
        extends GeoArmorRenderer<ScaturiumExoskeletonArmorItem> {
    public ScaturiumExoskeletonArmorRenderer() {
        super(new ScaturiumExoskeletonArmorModel());
    }
}
