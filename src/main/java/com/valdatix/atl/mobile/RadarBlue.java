/*
 * Supplies BasicRadar with default Settings, with only the compass turned off.
 */
package com.valdatix.atl.mobile;

public class RadarBlue extends BasicRadar {

    @Override
    public Settings init() {

        Settings sett = new Settings();
        sett.useCompass = false;
        return sett;
    }
}
