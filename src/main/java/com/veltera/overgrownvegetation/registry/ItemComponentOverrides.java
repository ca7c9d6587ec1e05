/*
 * Has no members; the private constructor prevents instances.
 */
package com.veltera.overgrownvegetation.registry;

public final class ItemComponentOverrides {

    private ItemComponentOverrides() {}
}
