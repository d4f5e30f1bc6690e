/*
 * Shared constants: volume levels and sample rates, the measuring range, the bin count, preference
 * keys, database names and boost gains.
 */
package app.lorranor.mobile.lorranor.common;

public class Constants {
    public final static float VOL_FULL = 1.0f;
    public final static float VOL_MUTE = 0.0f;
    public final static int PLAYER_DECODING_FINISH = -1;
    public final static int PLAYER_FILEOPEN_SUCCEED = 1;
    public final static int PLAYER_SAMPLE_RATE = 44100;

    public final static int MEASURE_MIN_FREQ = 250;
    public final static int MEASURE_MAX_FREQ = 14000;
    public final static int MEASURE_DURATION = 10;
    /**
     * Largest value of a signed 16-bit sample.
     */
    public final static int MEASURE_16BIT_SAMPLE = 32767;
    public final static int MEASURE_SAMPLE_RATE = 44100;
    public final static int MEASURE_SEEKBAR_STEP = 100;

    /**
     * With TOTAL_BIN this sets the bin width Configuration uses, 44100/1024, about 43.07 Hz.
     */
    public final static int GENERAL_MP3_FREQ = 44100;
    public static final int TOTAL_BIN = 1024;
    public static final double OCTAVE_ONE = 2f;

    public static final String NAME = "Lorranor";
    public static final String DB_HISTORY = "history.db";
    public static final String DB_EMPTY = "";
    public static final String LEFT_FREQ = "LeftLorranorFreq";
    public static final String RIGHT_FREQ = "RightLorranorFreq";
    public static final String LEFT_BOOST = "LeftBoostValue";
    public static final String RIGHT_BOOST = "RightBoostValue";
    public static final String EAR_TYPE = "EarType";
    public static final String CONFIGURATION = "FrequencyConfig";

    public static final int PLAYER_REQUEST_CODE = 1;

    /**
     * Boost levels are linear amplitude factors, 10^(dB/20): 1 dB gives 1.122, 3 dB gives 1.4125
     * and 9 dB gives 2.8183.
     */
    public static final float BOOST_LEVEL_1 = 1.122f;  //1db
    public static final float BOOST_LEVEL_2 = 1.4125f; //3db
    public static final float BOOST_LEVEL_3 = 2.8183f; //9db
}
