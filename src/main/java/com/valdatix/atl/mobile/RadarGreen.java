/*
 * Supplies BasicRadar with Settings that turn the compass off and recolour six fields in two
 * shades: a bright green for inner lines and outer circle, a near-black for the rest.
 */
package com.valdatix.atl.mobile;

import android.graphics.Color;

public class RadarGreen extends BasicRadar {

    @Override
    public Settings init() {

        Settings sett = new Settings();

        sett.useCompass = false;
        sett.C_INNER_LINES = Color.parseColor("#00ED00");
        sett.C_INNER_CIRCLE = Color.parseColor("#000E00");
        sett.C_OUTER_CIRCLE = Color.parseColor("#00ED00");
        sett.C_OUTER_LINES = Color.parseColor("#000E00");
        sett.C_OUTER_SEC = Color.parseColor("#000E00");
        sett.C_TEXT = Color.parseColor("#000E00");

        return sett;
    }
}
