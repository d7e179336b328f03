package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

/**
 * Added only when the store module is present. The store module is not part of this program, so
 * the component keeps the neutral defaults.
 */
public class StoreComponent extends HighwayComponent {
}
