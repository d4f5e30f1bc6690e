/*
 * Settings for one ear: lorranorFreq and boostValue are user-set and saved, and
 * Configuration.calculateOneSide fills the other fields from them.
 */
package app.lorranor.mobile.lorranor.common;

import static app.lorranor.mobile.lorranor.common.Constants.BOOST_LEVEL_1;

public class Information {
    public int lorranorFreq = 3000;
    public float boostValue = BOOST_LEVEL_1;

    public int lowFreq; //-3db
    public int highFreq; //-3db
    public int lowBin;
    public int highBin;
    public int binCount;  //Filter Count
    public int leftBoostLowBin;
    public int leftBoostHighBin;
    public int rightBoostLowBin;
    public int rightBoostHighBin;

    public double leftBoostValue;
    public double rightBoostValue;

    public int deltaValue;

    /**
     * Package-private; Configuration creates one per ear.
     */
    Information() {}
}
