/*
 * Supplies BasicRadar with unchanged default Settings, including the default compass setting.
 */
package com.valdatix.atl.mobile;

public class RadarBlueCompass extends BasicRadar {

    @Override
    public Settings init() {

        Settings sett = new Settings();
        return sett;
    }
}
