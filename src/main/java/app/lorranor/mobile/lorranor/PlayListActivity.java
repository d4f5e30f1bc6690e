/*
 * Lists the device's MP3 files, lets the user toggle them, and hands the picks back to
 * PlayerActivity. setupListView fills arrayList through getMediaList, which uses the
 * permission-checked MIME query on API 23 and up and the older query of all audio below that. When
 * nothing is found, the screen closes as cancelled. Item taps flip FileItem.isSelected and repaint
 * through FileListAdapter. OK puts the selected items in the static selectedFileList and returns
 * RESULT_OK, or returns RESULT_CANCELED when none are selected, so the caller reads the static
 * field because the result Intent carries no data.
 */
package app.lorranor.mobile.lorranor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import static app.lorranor.mobile.lorranor.common.Constants.GENERAL_MP3_FREQ;

public class PlayListActivity extends Activity {
    private static final String TAG = PlayListActivity.class.getSimpleName();

    /**
     * Backing list shared with fileListAdapter; selection state lives on its FileItem objects.
     */
    ArrayList<FileItem> arrayList;
    ListView lvPlaylist;
    ImageButton btnOk;
    ImageButton btnCancel;

    FileListAdapter fileListAdapter;

    public static String callbackMessage = "";
    /**
     * Assigned only by OK with at least one item selected; otherwise it keeps its previous value.
     */
    public static List<FileItem> selectedFileList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        btnOk = findViewById(R.id.btn_playlist_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects checked items in list order; an empty result sets RESULT_CANCELED and
                // leaves selectedFileList unchanged.
                List<FileItem> list = new ArrayList<>();

                for (int i = 0; i < arrayList.size(); i++) {
                    FileItem fileItem = arrayList.get(i);
                    if (fileItem.isSelected) {
                        list.add(fileItem);
                    }
                }

                Intent intent = new Intent(PlayListActivity.this, PlayerActivity.class);
                if (list.size() != 0) {
                    selectedFileList = list;
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED, intent);
                }
                finish();
            }
        });

        btnCancel = findViewById(R.id.btn_playlist_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent(PlayListActivity.this, PlayerActivity.class);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }

        });

        // Called after btnCancel is assigned, because setupListView may call
        // btnCancel.performClick.
        setupListView();

    }

    private void setupListView() {
        // Initialize arrayList for ListView
        arrayList = new ArrayList<FileItem>();
        // When no file is found, or on API 23 and up when permission is not yet granted,
        // getMediaList returns false and the screen closes through the cancel handler.
        if (!getMediaList(arrayList)) {
            btnCancel.performClick();
            return;
        }

        if (arrayList.size() == 0) {
            Intent intent = new Intent(PlayListActivity.this, PlayerActivity.class);
            setResult(2, intent);
            finish();
            return;
        }

        lvPlaylist = findViewById(R.id.listview_playlist);
        // The adapter wraps arrayList itself, so toggling isSelected on its items and calling
        // notifyDataSetChanged is enough to repaint.
        fileListAdapter = new FileListAdapter(this, R.layout.listitem, arrayList);
        lvPlaylist.setAdapter(fileListAdapter);

        lvPlaylist.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Returns true only when the loader for this SDK level added at least one item.
     */
    private boolean getMediaList(ArrayList<FileItem> list) {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (fetchFile(list) == 0)
                ret = false;
        } else {
            if (getLocalMp3File(list) == 0) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Queries every audio entry and keeps names ending in ".mp3" (case-sensitive, so "song.MP3" is
     * skipped). Of those, it keeps only files whose first frame reports GENERAL_MP3_FREQ, and it
     * opens each candidate file to read that header. It returns the count added, or 0 when the
     * query gives no cursor.
     */
    private int getLocalMp3File(ArrayList<FileItem> list) {

        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA};

        Cursor mp3Cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, null);

        int nItem = 0;
        if (mp3Cursor == null) {
            return 0;
        }

        while (mp3Cursor.moveToNext()) {
            // Column indexes are looked up on every row, although they are the same for every row
            // of this cursor.
            int nameColumn    = mp3Cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int pathColumn = mp3Cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            String filename = mp3Cursor.getString(nameColumn);
            String pathname = mp3Cursor.getString(pathColumn);
            if (filename.endsWith(".mp3")) {
                int freq = getFrequencyOfAudioFile(pathname);
                if (isValidFrequency(freq)) {
                    list.add(new FileItem(filename, pathname));
                    nItem++;
                }

            }
        }
        mp3Cursor.close();
        return nItem;
    }

    //실행 권한 체크 결과
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in getAllMp3Path. A grant does not reload the list,
        // because the screen has already closed as cancelled.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                }
                return;

        }
    }


    /**
     * Returns null both when permission is missing, after requesting it with code 1, and when no
     * row has the MP3 MIME type, so callers cannot tell the two cases apart.
     */
    private String[] getAllMp3Path()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            //권한이 없을 경우 권한 요청
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }
        else
        {
            // The "mp3" extension is mapped to its MIME type, which must then match each row's
            // MIME_TYPE exactly.
            String mimeType = "mp3";
            //MIME 타입을 확장자로부터 얻어냄
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);

            String selection = MediaStore.Audio.Media.MIME_TYPE + "=?";
            String[] selectionArgs = new String[]{mimeType};

            String[] projection = new String[]{MediaStore.Audio.Media.DATA};

            String[] pathName = null;
            Cursor musicCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

            if (musicCursor.getCount() == 0)
            {
                musicCursor.close();
                return null;
            }
            else
            {
                // The array is sized to the row count and filled by cursor position, so entry i
                // holds the DATA path of row i.
                pathName = new String[musicCursor.getCount()];
                while (musicCursor.moveToNext()) {
                    pathName[musicCursor.getPosition()] = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                }
            }
            musicCursor.close();
            return pathName;
        }
        return null;
    }

    // Load content of SD card for Android 23 up
    private int fetchFile(ArrayList<FileItem> list) {

        // Unlike getLocalMp3File, this path does no frame-frequency check, so every returned path
        // is listed.
        int nItem = 0;

        String[] mp3Path = getAllMp3Path();

        if (mp3Path == null) {
            return 0;
        }

        for (int i = 0; i < mp3Path.length; i++) {
            // The display name is the text after the last '/': "/sdcard/Music/a.mp3" gives
            // "a.mp3", and a path with no '/' has lastIndexOf -1 and keeps the whole path.
            int exIndex = mp3Path[i].lastIndexOf('/');
            String name = mp3Path[i].substring(exIndex+1);
            list.add(new FileItem(name, mp3Path[i]));
            nItem++;
        }

        return nItem;
    }

    public class FileListAdapter extends ArrayAdapter<FileItem> {

        private LayoutInflater inflater;

        public FileListAdapter(Context context, int layout, List<FileItem> objects) {
            super(context, layout, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row view when one is given and inflates listitem only for new
            // rows.
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.listitem, null);
            }

            FileItem fileItem = getItem(position);

            if (fileItem != null) {
                TextView fileNameTextView = v.findViewById(R.id.listView_checkBox);
                // Selected rows get a translucent grey background (alpha 100); unselected rows get
                // the same grey at alpha 0, which also clears recycled views.
                if (fileItem.isSelected) {
                    fileNameTextView.setBackgroundColor(Color.argb(100,200,200,200));
                } else {
                    fileNameTextView.setBackgroundColor(Color.argb(0,200,200,200));
                }
                fileNameTextView.setText(fileItem.fileName);
            }
            return v;
        }
    }

    /**
     * Non-static inner class, so items are created only through an activity instance; isSelected
     * always starts false.
     */
    public class FileItem {
        String fileName;
        String filePath;
        boolean isSelected;

        FileItem(String name, String path) {
            fileName = name;
            filePath = path;
            isSelected = false;
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Toggles the tapped item and repaints the list so its background matches the new
            // state.
            FileItem item = (FileItem) parent.getAdapter().getItem(position);

            if (item.isSelected) {
                item.isSelected = false;
            } else {
                item.isSelected = true;
            }

            fileListAdapter.notifyDataSetChanged();

            // Gathers the path, album, artist, duration and first-frame sample rate into strInfo;
            // failures here are printed and do not undo the toggle above.
            StringBuilder strInfo = new StringBuilder();
            MediaMetadataRetriever mFile = new MediaMetadataRetriever();

            try (FileInputStream in = new FileInputStream(new File(item.filePath))) {
                mFile.setDataSource(item.filePath);
                strInfo.append(item.filePath + " / ");
                strInfo.append(mFile.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) + " / ");
                strInfo.append(mFile.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " / ");
                strInfo.append(mFile.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " / ");

                // Starts at GENERAL_MP3_FREQ, so a header whose frequency() throws still leaves a
                // value to append.
                int frequency = GENERAL_MP3_FREQ;
                Bitstream bitstream = new Bitstream(new BufferedInputStream(in));
                Header header = bitstream.readFrame();
                try {
                    frequency = header.frequency();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                strInfo.append(frequency + " / ");
                bitstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The retriever is released on every path, including when opening the file or
                // reading the header fails.
                try { mFile.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
    };

    /**
     * Reads only the first MP3 frame header through the JLayer Bitstream and returns its sample
     * rate.
     */
    private int getFrequencyOfAudioFile(String filePath) {
        int frequency;

        try	(FileInputStream in = new FileInputStream(new File(filePath))) {
            Bitstream bitstream = new Bitstream(new BufferedInputStream(in));
            Header header = bitstream.readFrame();
            frequency = header.frequency();
            bitstream.close();
        } catch (Exception e) {
            // -1 stands for any failure, such as a missing file or an unreadable frame, and is
            // then passed to isValidFrequency like any other rate.
            frequency = -1;		//invalid Frequency
            e.printStackTrace();
        }

        return frequency;
    }

    // Check if frequency is 44100(Hz)
    private boolean isValidFrequency(int frequency) {
        // Exact match only, so a file at any other rate is left out of the list.
        if (frequency == GENERAL_MP3_FREQ) {
            return true;
        } else {
            return false;
        }
    }
}
