/*
 * Keeps a daily listening history in the SQLite table HISTORY, keyed by a date string, with each
 * ear's frequency and volume plus the play time. updatePlayTime is the main entry: it reads the
 * day's rows through selectHistory, parses the play time back out of that text, and either inserts
 * a new row or rewrites the rows for that date with the summed time. selectHistory and
 * extractHistory return rows as text lines of six comma-separated fields. Each write opens its own
 * database handle and closes it when done.
 */
package app.lorranor.mobile.lorranor.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.LinkedList;

import static app.lorranor.mobile.lorranor.common.Constants.DB_EMPTY;

public class DBHelper extends SQLiteOpenHelper{

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        createHistoryDB(d);
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {

    }

    private void createHistoryDB(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, " +
                "left_frequency INTEGER, left_volume INTEGER, right_frequency INTEGER, " +
                "right_volume INTEGER, play_time TEXT);");
    }

    /**
     * Example: a stored line ending in " , 120" with playTime 30 writes 150. The frequency and
     * volume arguments replace the stored values rather than being added.
     */
    public void updatePlayTime(String date, int playTime, int frequencyLeft, int volumeLeft, int frequencyRight, int volumeRight) {
        String historyString = selectHistory(date);
        if (historyString.equals(DB_EMPTY)) {
            insertHistory(date, frequencyLeft, volumeLeft, frequencyRight, volumeRight, String.valueOf(playTime));
        }
        else {
            // Only the first line is used; field 5 of its comma split is play_time, matching the
            // order selectHistory writes the fields in.
            LinkedList<String> historyLines = new LinkedList<>(Arrays.asList(historyString.split("\\n")));//이전 기록 1줄 기준 재생시간 출력
            int preTime = Integer.valueOf(Arrays.asList(historyLines.get(0).trim().split(",")).get(5).trim());
            int newTime = playTime + preTime;
            updateHistory(date, frequencyLeft, volumeLeft, frequencyRight, volumeRight, String.valueOf(newTime));
        }
    }

    public void insertHistory(String date, int frequencyLeft, int volumeLeft, int frequencyRight, int volumeRight, String playTime) {
        SQLiteDatabase d = getWritableDatabase();
        // Null for _id lets AUTOINCREMENT assign it; the six values must follow the column order.
        d.execSQL("INSERT INTO HISTORY VALUES(null, ?, ?, ?, ?, ?, ?);",
                new Object[]{date, frequencyLeft, volumeLeft, frequencyRight, volumeRight, playTime});
        d.close();
    }

    public void updateHistory(String date, int frequencyLeft, int volumeLeft, int frequencyRight, int volumeRight, String playTime){
        SQLiteDatabase d = getWritableDatabase();
        // Matches by date alone, so every row sharing that date is overwritten.
        d.execSQL("UPDATE HISTORY SET left_frequency=?,left_volume=?," +
                "right_frequency=?,right_volume=?," +
                "play_time=? WHERE date=?;",
                new Object[]{frequencyLeft, volumeLeft, frequencyRight, volumeRight, playTime, date});
        d.close();
    }

    public void deleteHistory(String date){
        SQLiteDatabase d = getWritableDatabase();
        d.execSQL("DELETE FROM HISTORY WHERE date=?;", new Object[]{date});
        d.close();
    }

    /**
     * Each matching row becomes one line "date , left_frequency , left_volume , right_frequency ,
     * right_volume , play_time"; with no match nothing is appended to result.
     */
    public String selectHistory(String date) {
        String result = "";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM HISTORY where date=? ORDER BY date DESC", new String[]{date});
        while (cursor.moveToNext()) {
            result += cursor.getString(1) + " , "
                    + cursor.getInt(2) + " , "
                    + cursor.getInt(3) + " , "
                    + cursor.getInt(4) + " , "
                    + cursor.getInt(5) + " , "
                    + cursor.getString(6) + "\n";
        }
        cursor.close();

        return result;
    }

    /**
     * Same line format as selectHistory over the whole table, newest first by string order, which
     * is also date order for yyyy-MM-dd strings such as SupportUtils.getTodayString returns.
     */
    public String extractHistory(){
        String result = "";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM HISTORY ORDER BY date DESC", null);
        while(cursor.moveToNext()) {
            result += cursor.getString(1)
                    +" , "+ cursor.getInt(2)
                    +" , "+ cursor.getInt(3)
                    +" , "+ cursor.getInt(4)
                    +" , "+ cursor.getInt(5)
                    +" , "+ cursor.getString(6)
                    +"\n";
        }
        cursor.close();

        return result;
    }
}
