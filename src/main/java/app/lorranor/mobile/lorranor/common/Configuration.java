/*
 * Holds the app-wide hearing settings as one lazily created instance: an Information per ear, the
 * chosen ear, and player and configuration flags. The frequency, boost, ear and configuration
 * setters write through to SharedPreferences using applicationContext, so setContext must run
 * before any of them. readPreference loads the stored values back at start. copyInformation
 * mirrors one ear's settings onto the other, and calculateInformation then turns each ear's centre
 * frequency and boost into the band edges, bin ranges and gains kept in its Information.
 */
package app.lorranor.mobile.lorranor.common;

import android.content.Context;

import app.lorranor.mobile.lorranor.PlayerActivity;

import static app.lorranor.mobile.lorranor.common.Constants.CONFIGURATION;
import static app.lorranor.mobile.lorranor.common.Constants.EAR_TYPE;
import static app.lorranor.mobile.lorranor.common.Constants.GENERAL_MP3_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.LEFT_BOOST;
import static app.lorranor.mobile.lorranor.common.Constants.LEFT_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.RIGHT_BOOST;
import static app.lorranor.mobile.lorranor.common.Constants.RIGHT_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.TOTAL_BIN;

public class Configuration {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static Configuration instance = null;

    public boolean isConfiguration = false;
    public boolean isPlayerOn = false;

    public PlayerActivity.PlayerStatus playerStatus = null;

    public Information leftInfo = new Information();
    public Information rightInfo = new Information();

    public EarType earType = EarType.NONE;
    /**
     * Kept apart from earType; AudioTrackHelper.initEarVolume reads it to mute one channel when it
     * is LEFT or RIGHT, and no method in this class sets it.
     */
    public EarType currentConfigType = EarType.NONE;

    public Context applicationContext;

    public static Configuration getInstance() {
        if(instance == null) {
            instance = new Configuration();
        }

        return instance;
    }

    /**
     * Package-private, so code outside this package must go through getInstance.
     */
    Configuration() {  }

    public int getLeftLorranorFreq(){
        return leftInfo.lorranorFreq;
    }

    public void setLeftLorranorFreq(int lorranorFreq){
        leftInfo.lorranorFreq = lorranorFreq;
        SharedPreferenceManager.putSharedPreference(applicationContext,LEFT_FREQ, leftInfo.lorranorFreq);
    }

    public int getRightLorranorFreq(){
        return rightInfo.lorranorFreq;
    }

    public void setRightLorranorFreq(int lorranorFreq){
        rightInfo.lorranorFreq = lorranorFreq;
        SharedPreferenceManager.putSharedPreference(applicationContext, RIGHT_FREQ,rightInfo.lorranorFreq);
    }

    /**
     * Returns the stored float widened to double.
     */
    public double getLeftBoostValue(){
        return leftInfo.boostValue;
    }

    public void setLeftBoostValue(float boostValue){
        leftInfo.boostValue = boostValue;
        SharedPreferenceManager.putSharedPreference(applicationContext,LEFT_BOOST,leftInfo.boostValue);
    }

    public double getRightBoostValue(){
        return rightInfo.boostValue;
    }

    public void setRightBoostValue(float boostValue){
        rightInfo.boostValue = boostValue;
        SharedPreferenceManager.putSharedPreference(applicationContext, RIGHT_BOOST,rightInfo.boostValue);
    }

    public void setConfiguration(boolean conf){
        isConfiguration = conf;
        SharedPreferenceManager.putSharedPreference(applicationContext, CONFIGURATION, conf);
    }

    /**
     * Reads the stored flag, not the isConfiguration field, so the two can differ until
     * setConfiguration or readPreference runs.
     */
    public boolean getConfiguration(){
        return SharedPreferenceManager.getBooleanSharedPreference(applicationContext, CONFIGURATION);
    }

    /**
     * Copies the chosen ear's values onto the other ear. Any earType other than LEFT, including
     * BOTH and NONE, copies right to left. Only lorranorFreq and boostValue are copied, so run
     * calculateInformation afterwards to refresh the derived bins.
     */
    public void copyInformation(){
        if(earType == EarType.LEFT){
            copyInformationLeftToRight();
        }
        else{
            copyInformationRightToLeft();
        }
    }

    private void copyInformationLeftToRight(){
        rightInfo.lorranorFreq = leftInfo.lorranorFreq;
        rightInfo.boostValue = leftInfo.boostValue;
    }

    private void copyInformationRightToLeft() {
        leftInfo.lorranorFreq = rightInfo.lorranorFreq;
        leftInfo.boostValue = rightInfo.boostValue;
    }

    public void calculateInformation() {
        calculateOneSide(leftInfo);
        calculateOneSide(rightInfo);
    }

    /**
     * Works in bins of width GENERAL_MP3_FREQ/TOTAL_BIN, about 43.07 Hz, adding 1 to each rounded
     * index. For 3000 Hz, lowFreq 2121 and highFreq 4243 give lowBin 50 and highBin 100, so
     * binCount is 51.
     */
    private void calculateOneSide(Information information){
        // 0.70711 is about 1/sqrt(2), so the edges sit half an octave either side of lorranorFreq.
        information.lowFreq = (int)Math.round(information.lorranorFreq * 0.70711);    //-3 db
        information.highFreq = (int)Math.round(information.lorranorFreq / 0.70711);   //-3db

        information.lowBin = Math.round(information.lowFreq / ((float)GENERAL_MP3_FREQ/TOTAL_BIN)) + 1;
        information.highBin = Math.round(information.highFreq / ((float)GENERAL_MP3_FREQ/TOTAL_BIN)) + 1;
        information.binCount = information.highBin - information.lowBin + 1;  //Filter Count
        // lowFreq*2 - lorranorFreq mirrors the gap below lowFreq. For 3000 Hz this is 1242 Hz,
        // which gives bin 30.
        information.leftBoostLowBin = Math.round(((information.lowFreq * 2) - information.lorranorFreq) / ((float)GENERAL_MP3_FREQ/TOTAL_BIN)) + 1; //left Boost Low Bin
        // The left boost band ends just below lowBin and the right one starts just above highBin,
        // so neither overlaps the filter band; for 3000 Hz they are bins 30 to 49 and 101 to 128.
        information.leftBoostHighBin = information.lowBin - 1;
        information.rightBoostLowBin = information.highBin + 1;
        // Mirrors the gap above highFreq: for 3000 Hz, 4243*2-3000 is 5486 Hz, which rounds to bin
        // 127, plus 1 gives 128.
        information.rightBoostHighBin = Math.round(((information.highFreq * 2) - information.lorranorFreq) / ((float)GENERAL_MP3_FREQ/TOTAL_BIN)) + 1; //right Boost High Bin

        // Both boost bands get the same gain, taken from this ear's boostValue.
        information.leftBoostValue = information.boostValue;
        information.rightBoostValue = information.boostValue;
    }

    public void setContext(Context context){
        applicationContext = context;
    }

    public void setEarType(EarType type){
        earType = type;
        // Stores the display name, which readPreference later compares against EarType names.
        SharedPreferenceManager.putSharedPreference(applicationContext,EAR_TYPE,type.getName());
    }

    public EarType getEarType(){
        return earType;
    }

    /**
     * A stored zero for a frequency or boost counts as unset, so the Information defaults of 3000
     * Hz and BOOST_LEVEL_1 stay in place.
     */
    public void readPreference(){
        if(SharedPreferenceManager.getIntSharedPreference(applicationContext,LEFT_FREQ) != 0){
            leftInfo.lorranorFreq = SharedPreferenceManager.getIntSharedPreference(applicationContext,LEFT_FREQ);
        }
        if(SharedPreferenceManager.getIntSharedPreference(applicationContext,RIGHT_FREQ) != 0){
            rightInfo.lorranorFreq = SharedPreferenceManager.getIntSharedPreference(applicationContext, RIGHT_FREQ);
        }
        if(SharedPreferenceManager.getFloatSharedPreference(applicationContext,LEFT_BOOST) != 0){
            leftInfo.boostValue = SharedPreferenceManager.getFloatSharedPreference(applicationContext,LEFT_BOOST);
        }
        if(SharedPreferenceManager.getFloatSharedPreference(applicationContext,RIGHT_BOOST) != 0){
            rightInfo.boostValue = SharedPreferenceManager.getFloatSharedPreference(applicationContext,RIGHT_BOOST);
        }
        // A missing ear name gives NONE; any stored name other than Both or Left gives RIGHT.
        if(SharedPreferenceManager.getSharedPreference(applicationContext,EAR_TYPE) != null){
            if(SharedPreferenceManager.getSharedPreference(applicationContext,EAR_TYPE).equals(EarType.BOTH.getName())){
                earType = EarType.BOTH;
            }
            else if(SharedPreferenceManager.getSharedPreference(applicationContext,EAR_TYPE).equals(EarType.LEFT.getName())){
                earType = EarType.LEFT;
            }else{
                earType = EarType.RIGHT;
            }
        }else{
            earType = EarType.NONE;
        }
        // Can only raise isConfiguration; a false stored flag leaves the field as it was.
        if(SharedPreferenceManager.getBooleanSharedPreference(applicationContext,CONFIGURATION)){
            isConfiguration = true;
        }
    }
}
