/*
 * Draws the scaturium exoskeleton armor as an item icon by giving a new armor model to
 * GeoArmorIconRenderer.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.ScaturiumExoskeletonArmorItem;

public class ScaturiumExoskeletonArmorItemRenderer
        extends GeoArmorIconRenderer<ScaturiumExoskeletonArmorItem> {
    public ScaturiumExoskeletonArmorItemRenderer() {
        super(new ScaturiumExoskeletonArmorModel());
    }
}
