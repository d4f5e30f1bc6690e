/*
 * Shows the stored listening history as one block per record, rebuilt in a linear layout on each
 * resume, and removes records older than one month from both the list and the database. Records
 * come from DBHelper.extractHistory as comma-separated lines. Their six fields are shown as date,
 * left frequency and boost, right frequency and boost, and play time in minutes. When
 * configuration is already done, pressing the frequency-selection menu button asks for
 * confirmation instead of navigating.
 */
package app.lorranor.mobile.lorranor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DBHelper;
import app.lorranor.mobile.lorranor.common.DialogHelper;

import static app.lorranor.mobile.lorranor.common.Constants.DB_EMPTY;
import static app.lorranor.mobile.lorranor.common.Constants.DB_HISTORY;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class HistoryActivity extends BottomMenuListenerActivity {

    private static final String TAG = HistoryActivity.class.getSimpleName();
    TextView tvHistorySet;
    TextView tvEmpty;
    DBHelper dbHelper;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        tvHistorySet = findViewById(R.id.tv_history_set);

        // One helper serves this screen's whole life; onResume reads through it and clearHistory
        // deletes through it.
        dbHelper = new DBHelper(getApplicationContext(), DB_HISTORY, null, 1);

        tvEmpty = findViewById(R.id.tv_history_empty);
    }

    @Override
    protected void onResume() {
        currentMenu = R.id.btn_menu4;
        super.onResume();

        String history = dbHelper.extractHistory();
        // extractHistory yields one record per line. An empty string means there are no records,
        // so only the empty-state label is shown; it also shows when every record was too old.
        if (history.equals(DB_EMPTY)) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            historyViewing(history);
        }

    }

    /**
     * Removes in place every record whose leading date is before the same moment one month ago,
     * and also deletes it from the database by passing that date string. The index grows only when
     * a record is kept, because removing at i shifts the next record into i. A record dated
     * exactly one month ago parses to midnight, which is before the cutoff's time of day, so it is
     * removed too; a date that fails to parse is logged and the record is kept.
     */
    private void clearHistory(List<String> history) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // 1개월 이전 날짜로 변환 - 시간 비교할 기준 설정
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        Date clearDate = calendar.getTime();

        for (int i = 0; i < history.size(); ) {
            List<String> historyElement = Arrays.asList(history.get(i).trim().split(","));
            try {
                Date elementDate = dateFormat.parse(historyElement.get(0));

                if (clearDate.compareTo(elementDate) > 0) {
                    dbHelper.deleteHistory(historyElement.get(0).trim());
                    history.remove(i);
                    continue;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            i++;
        }
    }

    private void historyViewing(String history) {
        linearLayout = findViewById(R.id.ll_history_content);
        // Each resume lists the records anew.
        linearLayout.removeAllViews();

        // 1. History 가져오기
        List<String> historyElements = new LinkedList<String>(Arrays.asList(history.split("\\n")));

        // 2. 오늘로부터 1개월 이전 데이터 삭제
        clearHistory(historyElements);
        if (historyElements.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
        }

        // 3. 항목별 화면 표시
        for (int i = 0; i < historyElements.size(); i++) {
            TextView textView = new TextView(this);
            // Each line must carry at least six comma-separated fields, since indexes 0 to 5 are
            // read without a check; the line is trimmed before splitting.
            List<String> historyElement = Arrays.asList(historyElements.get(i).trim().split(","));
            String historyData = "\t" + historyElement.get(0) + "\n" +
                    "\t\t\t" + "(좌) 주파수: " + historyElement.get(1) + "Hz" + ", 증폭: " + historyElement.get(2) + "\n" +
                    "\t\t\t" + "(우) 주파수: " + historyElement.get(3) + "Hz" + ", 증폭: " + historyElement.get(4) + "\n" +
                    "\t\t\t" + "재생시간: " + historyElement.get(5) + "분";
            textView.setText(historyData);
            textView.setTextColor(Color.parseColor("#543200"));
            linearLayout.addView(textView);

            View lineView = new View(this);
            lineView.setBackgroundColor(Color.GRAY);
            // A full-width separator one pixel high, with 5-pixel margins, follows each record.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(5, 5, 5, 5);
            linearLayout.addView(lineView, layoutParams);
        }

    }

    /**
     * Asks whether to redo frequency selection. On yes, initializePlayer is called on
     * Configuration's playerStatus and this screen finishes. If that call throws,
     * goPerformPlayerInit runs on a new PlayerActivity object instead and ear selection is started
     * before finishing. On no, the dialog is only cancelled.
     */
    private void measureRetryDialog() {

        DialogHelper.showDialog(HistoryActivity.this,
                "주파수선택을 다시 하시겠습니까?",
                null,
                "예",
                "아니오",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Configuration.getInstance().playerStatus.initializePlayer();
                        } catch (Exception e) {
                            new PlayerActivity().goPerformPlayerInit();

                            startActivity(new Intent(HistoryActivity.this, EarSelectionActivity.class));
                        }

                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

    }

    /**
     * The dialog branch skips the base handler, so no navigation happens and currentMenu keeps
     * this screen's value while the dialog is open.
     */
    @Override
    public void menuOnClick(View v) {
        // 이미 설정이 끝난 상태에서 주파수선택 메뉴를 누르면 다시 할지 확인
        if ((v.getId() == R.id.btn_menu2) && (Configuration.getInstance().isConfiguration)) {
            measureRetryDialog();
        } else {
            super.menuOnClick(v);
        }
    }

}
