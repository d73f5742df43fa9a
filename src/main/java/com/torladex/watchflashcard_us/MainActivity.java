/*
 * Runs a spaced-repetition flashcard screen on the phone and syncs the deck with a paired watch
 * over the Wearable data layer. A deck is read from a tab-separated file into two static maps
 * keyed by card front: one holds the back text, the other the next review time. getCheckList
 * builds a queue of due cards, getWord and getNextWord walk it with a static index, and display
 * shows the current card. Review buttons push a card's time into the future, and save writes both
 * maps back to the same file. Sync sends that file as an Asset plus a short message, and receives
 * decks from the watch on a worker thread before reloading them on the UI thread.
 */
package com.torladex.watchflashcard_us;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * Listens for data-layer changes only while resumed: registered in onResume, removed in onPause.
 * Most deck state is static, so it is shared by every instance and survives activity recreation
 * within the process.
 */
public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener {

    /**
     * Review queue of card fronts built by getCheckList. Its size can differ from num_checklist,
     * because when nothing is due it holds the whole deck while num_checklist stays 0.
     */
    private static List<String> checklist;
    /**
     * index is the queue position read by getWord. num_words is the deck size shown as the
     * counter's denominator. num_checklist is the due count shown as the numerator, lowered once
     * per scheduled card. num_custom_datasets counts the file rows listed ahead of the sample rows
     * in the chooser dialogs, so a clicked row can be mapped back to a file.
     */
    private static int index, num_words, num_checklist, num_custom_datasets;
    /**
     * Card front to back text. Each key must also be a key of data_showtime, because save formats
     * data_showtime.get(key) for every key of this map. LinkedHashMap keeps insertion order, so a
     * save writes cards back in the order they were read or added.
     */
    private static Map<String, String> data_meaning = new LinkedHashMap<>();
    /**
     * Card front to next review time; a card is due once the current time is after its value. Both
     * maps are replaced as a pair by each loader and edited together by modify, finish_edit and
     * the scheduling methods.
     */
    private static Map<String, LocalDateTime> data_showtime = new LinkedHashMap<>();
    /**
     * Counter appended as the last line of each saved file and sent in the sync message. It is
     * reset to zero in onCreate and wrapped once it passes 100000.
     */
    private int sync_dummy;
    private TextView mWordView;
    private TextView mShowMeaningPanel;
    private TextView mMeaningView;
    private TextView mNumbersView;
    private TextView mInfoEdit;
    private EditText mWordEdit, mMeaningEdit;
    private Button mButtonNext;
    private Button mButton1H, mButton1D;
    private Button mButton1W, mButton1M, mButton1Y;
    private ImageButton mButtonSetting;
    private ImageButton mButtonFinishEdit, mButtonAdd, mButtonEdit;
    private ImageButton mButtonSend;
    private ImageButton mButtonUndo;
    private ImageButton mButtonHelp;
    private Button mButtonRemove;
    /**
     * Two-tap state of the remove button: the first tap arms it and the second removes the current
     * card. resetButtonRemove disarms it.
     */
    private boolean isRemoveConfirm = false;
    private ImageView mImageHelp1, mImageHelp2, mImageHelp3, mImageHelp4, mImageHelp5;
    /**
     * dataset_filename is relative to the app's external "datasets" directory and starts with "/",
     * e.g. "/Capital Cities Flashcards.txt". dataset_path is that directory with the filename
     * appended, and it is the file save writes to.
     */
    private static String dataset_filename, dataset_path;
    /**
     * A raw-resource stream. loadData(InputStream) reads and closes it, so it is reopened before
     * each use.
     */
    private static InputStream initial_dataset_stream;

    /**
     * The card on screen. getWord sets it, modify clears it to "", and a message from the watch
     * overwrites it. set_showtime and the remove button key their map updates on it.
     */
    public static String current_word; //현재 단어를 멤버 변수로 생성!
    public static String current_meaning;

    /**
     * Read from preferences only in onCreate. set_purchased and off_purchased change the stored
     * flag but not this field, so a change takes effect only after the activity is created again.
     */
    public boolean isPremium;
    public Billing billing;
    /**
     * Cleared when the file picker returns any result for REQ_CODE.
     */
    public boolean isWaitingTXT = false;
    /**
     * Request code that getTXT passes to startActivityForResult and that onActivityResult matches.
     */
    private static final int REQ_CODE = 123;

    private Animation shakeAnim;

    public static WeakReference<MainActivity> weakActivity; //다른 액티비티에서 이 액티비티를 참조하기 위한 레퍼런스
    /**
     * Returns null once the referenced activity has been collected; before the first onCreate,
     * weakActivity itself is still null.
     */
    public static MainActivity getmInstanceActivity(){
        return weakActivity.get();
    }

    //워치와 데이터를 주고받기 위한 경로
    String datapath = "/data_path";
    /**
     * sendMessage and sendByteArray create data items under these paths, and onDataChanged tells
     * them apart by path. /data_path carries the text message, while each byte-array path carries
     * a whole deck file in one direction.
     */
    String datapath_watch2phone_byteArray = "/data_watch2phone_byteArray";
    String datapath_phone2watch_byteArray = "/data_phone2watch_byteArray";


    //저장되는 시간 형식은 년월일시분초 14자리 예) 20220806132500 -> 2022.08.06 13:25:00

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order: read the premium flag and restore the purchase if needed, bind views,
        // take the deck file name from settings, then load it. If that fails, the bundled
        // capital-cities resource is loaded instead. Next it builds the queue, shows the first
        // card, wires the buttons and shows the help chain on first launch.
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // 구매여부 불러오기
        isPremium = sharedPref.getBoolean("premium", false);

        Log.d("Premium", String.valueOf(isPremium));

        // Restoration is asynchronous, and if it finds the purchase it only writes the preference,
        // so isPremium stays false until the next onCreate.
        if(isPremium == false) {
            // 구매복구 시도
            purchaseRestore();
        }
        billing = new Billing(this);

        setContentView(R.layout.activity_main_noads);

        // Published so other screens can reach this activity through getmInstanceActivity.
        weakActivity = new WeakReference<>(this);
        sync_dummy = 0;

        mWordView = findViewById(R.id.wordView);
        mMeaningView = findViewById(R.id.meaningView);
        mShowMeaningPanel = findViewById(R.id.showMeaningPanel);
        mWordEdit = findViewById(R.id.word_Edit);
        mMeaningEdit = findViewById(R.id.meaningEdit);
        mNumbersView = findViewById(R.id.numberView);
        mInfoEdit = findViewById(R.id.info_Edit);

        mButton1H = findViewById(R.id.button1h);
        mButton1D = findViewById(R.id.button1d);
        mButton1W = findViewById(R.id.button1w);
        mButton1M = findViewById(R.id.button1m);
        mButton1Y = findViewById(R.id.button1y);
        mButtonRemove = findViewById(R.id.buttomRemove);
        mButtonSend = findViewById(R.id.buttonSend);
        mButtonNext= findViewById(R.id.button_Next);
        mButtonAdd= findViewById(R.id.buttonAdd);
        mButtonEdit= findViewById(R.id.buttonEdit);
        mButtonFinishEdit= findViewById(R.id.buttonFinishEdit);
        mButtonSetting= findViewById(R.id.buttonSetting);
        mButtonUndo= findViewById(R.id.buttonUndo);
        mButtonHelp= findViewById(R.id.buttonHelp);

        mImageHelp1 = findViewById(R.id.imageView_help1_phone);
        mImageHelp2 = findViewById(R.id.imageView_help2_phone);
        mImageHelp3 = findViewById(R.id.imageView_help3_phone);
        mImageHelp4 = findViewById(R.id.imageView_help4_phone);
        mImageHelp5 = findViewById(R.id.imageView_help5_phone);

        Log.d("MyApp", "onCreate");

        // A RuntimeException while reading preferences selects the default sample file name and
        // opens the deck chooser. Loading below goes on with the default path while that dialog is
        // open.
        try {
            loadSetting();
        } catch (RuntimeException e) {
            print( "No_Settings" );
            dataset_filename = "/Capital Cities Flashcards.txt";
            dataset_path = getExternalFilesDir("datasets") + dataset_filename;
            selectData(this);

        }

        try{

            // Throws RuntimeException when the file cannot be opened, for example before any save
            // has created it; the catch then loads the bundled resource.
            loadData(dataset_path, "\t");
        } catch (RuntimeException e) {
            // The bundled cards are shown, but dataset_path still names the chosen file, so the
            // next save writes the bundled deck to that file.
            initial_dataset_stream = getResources().openRawResource(R.raw.capital_cities);
            loadData(initial_dataset_stream, "\t");
            print( "Use Default Dataset" );
        }


        // Starts in view mode: edit fields hidden, card views shown.
        mButtonFinishEdit.setVisibility(View.INVISIBLE);
        mMeaningEdit.setVisibility(View.INVISIBLE);
        mWordEdit.setVisibility(View.INVISIBLE);
        mInfoEdit.setVisibility(View.INVISIBLE);

        mWordView.setVisibility(View.VISIBLE);
        mMeaningView.setVisibility(View.VISIBLE);

        shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);

        // The queue must exist before getWord, which reads checklist at the current index.
        getCheckList();
        String[] curr = getWord();
        display(curr);

        // Tapping the word, the meaning, the panel or Next all go through onClickWord: the first
        // tap reveals, the next one advances.
        mWordView.setOnClickListener(v -> onClickWord());
        mMeaningView.setOnClickListener(v -> onClickWord());
        mShowMeaningPanel.setOnClickListener(v -> onClickWord());
        mButtonNext.setOnClickListener(v -> onClickWord());

        // Each button schedules the current card that many hours ahead: 1, 24, 168 (a week), 720
        // (30 days) and 8760 (365 days).
        mButton1H.setOnClickListener(v -> {
            onClickTimeButton(1);
        });
        mButton1D.setOnClickListener(v -> {
            onClickTimeButton(24);
        });

        mButton1W.setOnClickListener(v -> {
            onClickTimeButton(24 * 7);
        });
        mButton1M.setOnClickListener(v -> {
            onClickTimeButton(24 * 30);
        });
        mButton1Y.setOnClickListener(v -> {
            onClickTimeButton(24 * 365);
        });

        mButtonRemove.setOnClickListener(v -> {
            onClickRemove();
        });

        mButtonAdd.setOnClickListener(v -> {
            add();
        });
        mButtonEdit.setOnClickListener(v -> {
            modify();
        });
        mButtonFinishEdit.setOnClickListener(v -> {
            finish_edit();
        });

        mButtonSend.setOnClickListener(v -> {
            onClickSend();
        });

        mButtonUndo.setOnClickListener(v -> {
            getPreviousWord();
        });
        // Disarms a pending remove confirmation before opening settings.
        mButtonSetting.setOnClickListener(v -> {
            resetButtonRemove();
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        });
        mButtonHelp.setOnClickListener(v -> {
            resetButtonRemove();
            mImageHelp1.setVisibility(View.VISIBLE);
        });
        // The help images form a chain: each tap hides one image and shows the next, and the fifth
        // only hides itself.
        mImageHelp1.setOnClickListener(v->{
            mImageHelp1.setVisibility(View.INVISIBLE);
            mImageHelp2.setVisibility(View.VISIBLE);
        });
        mImageHelp2.setOnClickListener(v->{
            mImageHelp2.setVisibility(View.INVISIBLE);
            mImageHelp3.setVisibility(View.VISIBLE);
        });
        mImageHelp3.setOnClickListener(v->{
            mImageHelp3.setVisibility(View.INVISIBLE);
            mImageHelp4.setVisibility(View.VISIBLE);
        });
        mImageHelp4.setOnClickListener(v->{
            mImageHelp4.setVisibility(View.INVISIBLE);
            mImageHelp5.setVisibility(View.VISIBLE);
        });
        mImageHelp5.setOnClickListener(v->{
            mImageHelp5.setVisibility(View.INVISIBLE);
        });

        // The "First" flag defaults to true, so the help chain opens once on a fresh install and
        // the flag is then stored as false.
        boolean isFirstLaunch = sharedPref.getBoolean("First", true);
        if(isFirstLaunch){
            mImageHelp1.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("First", false);
            editor.apply();
        }

    }

    private static void print( String output ) {
        System.out.println( output);
        System.out.flush();
    }

    /**
     * Resolves filename against the datasets directory and compares canonical paths, so ".."
     * segments and links are resolved before the check. "/deck.txt" gives base/deck.txt and
     * returns true; "/../deck.txt" resolves to the parent directory and returns false. The
     * directory itself also returns false, because the trailing separator is required. An
     * IOException during resolution returns false.
     */
    private boolean isInDatasetsDir(String filename) {
        try {
            File base = new File( String.valueOf(getExternalFilesDir("datasets") ) ).getCanonicalFile();
            File target = new File( getExternalFilesDir("datasets") + filename ).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Defaults to the capital-cities sample name when no deck has been stored. The directory File
     * is concatenated as a string, so its path comes first and the "/"-prefixed name follows.
     */
    private void loadSetting() {
        SharedPreferences sharedPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        dataset_filename = sharedPref.getString("current_flashcard", "/Capital Cities Flashcards.txt");
        dataset_path = getExternalFilesDir("datasets") + dataset_filename;
    }

    /**
     * Parses one card per line as front, back and an optional yyyyMMddHHmmss review time. Cards go
     * into new maps that replace the static ones only after the whole file has been read. An open
     * or read failure therefore throws RuntimeException and leaves the current deck in place.
     */
    private void loadData( String filepath, String separator ) {
        Log.d( "function_start", "loadData()" );
        Log.d( "dataset_path", filepath );
        Log.d( "Path type", "String" );

        Map<String, String> data_meaning_temp = new LinkedHashMap<>();
        Map<String, LocalDateTime> data_showtime_temp = new LinkedHashMap<>();

        try ( BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "UTF-8")) ) {

            String read_line = br.readLine();

            while ( read_line != null) {
                try {
                    // trim strips surrounding whitespace, including trailing tabs, so
                    // "France\tParis\t" yields two fields. A line with fewer than two fields, such
                    // as an empty line or the counter line save appends, throws
                    // ArrayIndexOutOfBoundsException at temp[1] and is skipped by the outer catch.
                    String[] temp = read_line.trim().split(separator);
                    // A repeated front overwrites the earlier back text and time, but
                    // LinkedHashMap keeps the key at its first position.
                    data_meaning_temp.put(temp[0], temp[1]);
                    try {
                        // A missing third field (index out of range) or an unparsable one falls
                        // back to a fixed past time, so that card counts as due at once.
                        data_showtime_temp.put(temp[0], LocalDateTime.parse(temp[2], DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }catch (DateTimeParseException e){
                        Log.d("date_error_word", temp[0]);
                        data_showtime_temp.put(temp[0], LocalDateTime.parse("20050601000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }catch (RuntimeException e){
                        Log.d("date_error_word", temp[0]);
                        data_showtime_temp.put(temp[0], LocalDateTime.parse("20050601000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }
                } catch (RuntimeException e){
                    Log.d("data_error", "entry_error");
                }

                read_line = br.readLine();
            }

            num_words = data_meaning_temp.size(); //전체 단어 count

        } catch (IOException e) {
            Log.d("file_error", "file_open_error");
            throw new RuntimeException(e);
        }

        // Clearing first also empties the old map objects for anything still holding them; the
        // static fields then point at the new maps.
        data_meaning.clear();
        data_showtime.clear();
        data_meaning = data_meaning_temp;
        data_showtime = data_showtime_temp;

    }

    /**
     * Same parsing, fallback times and all-or-nothing replacement as the path version; a failed
     * read throws RuntimeException with the old deck kept.
     */
    private void loadData(InputStream file, String separator) {
        Log.d( "Path type", "InputStream" );

        Map<String, String> data_meaning_temp = new LinkedHashMap<>();
        Map<String, LocalDateTime> data_showtime_temp = new LinkedHashMap<>();

        try
                ( BufferedReader br = new BufferedReader(new InputStreamReader(file, "UTF-8")) ) {

            String read_line = br.readLine();

            while ( read_line != null) {
                try {
                    String[] temp = read_line.trim().split(separator);
                    data_meaning_temp.put(temp[0], temp[1]);
                    try {
                        data_showtime_temp.put(temp[0], LocalDateTime.parse(temp[2], DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }catch (DateTimeParseException e){
                        Log.d("date_error_word", temp[0]);
                        data_showtime_temp.put(temp[0], LocalDateTime.parse("20050601000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }catch (RuntimeException e){
                        Log.d("date_error_word", temp[0]);
                        data_showtime_temp.put(temp[0], LocalDateTime.parse("20050601000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }
                } catch (RuntimeException e) {
                    Log.d("Read Error", "여기 처리해줘~");
                }

                read_line = br.readLine();
            }

            num_words = data_meaning_temp.size(); //전체 단어 count

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        data_meaning.clear();
        data_showtime.clear();
        data_meaning = data_meaning_temp;
        data_showtime = data_showtime_temp;

    }

    /**
     * The first tap relabels the button, shakes it and arms the confirmation. The second tap sets
     * the current card's review time far in the future and moves on. The card is not deleted: it
     * stays in both maps and in the saved file. When nothing is due it shows up at the end of the
     * all-cards queue, since that queue is sorted by time ascending.
     */
    private void onClickRemove() {
        if ( !isRemoveConfirm ) {
            mButtonRemove.setText("Sure?");
            mButtonRemove.startAnimation(shakeAnim);
            isRemoveConfirm = true;

        } else {
            resetButtonRemove();

            // Keeps the on-screen due count in step without rebuilding the queue. It is clamped at
            // zero because the count is already zero when the queue holds all cards.
            num_checklist--; //다음 getCheckList 불러오지 않아도 되게 할려면 이렇게 해야함.
            if ( num_checklist < 0 ) {
                num_checklist = 0;
            } //예외처리
            // 현재 워드를 제거! (다시 나오지 않도록 먼 미래로 설정)
            data_showtime.replace(current_word, LocalDateTime.parse("99991231235959", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            String[] curr = getNextWord();
            display(curr);

        }
    }

    /**
     * Called at the start of most other actions, so an armed "Sure?" expires as soon as the user
     * does anything else. The animation is cleared only while it is running.
     */
    private void resetButtonRemove() {
        mButtonRemove.setText("Got it!");

        if ( shakeAnim != null && shakeAnim.hasStarted() && !shakeAnim.hasEnded() ) {
            mButtonRemove.clearAnimation();
        }
        isRemoveConfirm = false;
    }

    /**
     * Rebuilds the queue against the current time; cards whose time has passed are due. With 3 of
     * 50 due, num_checklist becomes 3 and the queue holds those 3. With none due, num_checklist
     * stays 0, a toast says so, and the queue holds all 50. Each call restarts at index 0 and
     * refreshes num_words.
     */
    private void getCheckList() {
        checklist = data_showtime.entrySet().stream().filter(it -> LocalDateTime.now().isAfter(it.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
        num_checklist = checklist.size();
        num_words = data_meaning.size(); //전체 단어 count

        if (num_checklist == 0) {
            Toast.makeText(getApplicationContext(),
                    "지금 복습할 단어가 없습니다.\n가장 복습이 필요한 단어부터 순서대로 나타냅니다.",
                    Toast.LENGTH_SHORT).show();
            // A new ArrayList, so shuffle and sort reorder a copy rather than the map's key set
            // view.
            checklist = new ArrayList<>(data_showtime.keySet());
        }
        Collections.shuffle(checklist);

        if ( num_checklist != 0 ) {
            // Sorted descending by showtime, so the card that became due most recently comes
            // first. Collections.sort is stable, so cards with equal times keep their shuffled
            // order. With nothing due, the full list is sorted ascending, soonest review first.
            Collections.sort(checklist, (a,b)->data_showtime.get(b).compareTo(data_showtime.get(a)));
        } else {
            Collections.sort(checklist, (a,b)->data_showtime.get(a).compareTo(data_showtime.get(b)));
        }
        index = 0;

    }

    //array list get을 이용함 즉, 큐의 operation을 따른다
    private String[] getWord() {
        // Pairs the card at index with its back text. An index past the end throws
        // IndexOutOfBoundsException, and the catch rebuilds the queue and reads index 0. This is
        // how an all-cards queue wraps, because getNextWord's rebuild check compares against
        // num_checklist, which is 0 then.
        try{
            current_word = checklist.get(index);
        }catch(RuntimeException e){
            getCheckList();
            // An empty deck, such as after deleting its last card, leaves nothing to show.
            current_word = checklist.isEmpty() ? "" : checklist.get(index);
        }

        // For a front that is not a key, such as "" on an empty deck, the back text is null.
        current_meaning = data_meaning.get(current_word);
        String[] word = {current_word, current_meaning};

        return word;
    }

    /**
     * Advances without changing any review time. The queue is rebuilt when index reaches
     * num_checklist: with 3 due and Next pressed three times, index goes 1, 2, 3 and the third
     * press rebuilds. Time buttons lower num_checklist while index rises, so the two can pass each
     * other. The end of the queue is then reached through getWord's catch instead.
     */
    private String[] getNextWord() {
        //다음 단어를 보거나 not now를 눌렀을 때 실행됨.
        mButtonNext.setText("REVEAL");

        resetButtonRemove();

        index += 1;
        if ( index == num_checklist ) {
            getCheckList();
        } //리스트 초과되면 default semi full 리스트를 보여줌
        return getWord();
    }

    /**
     * Steps back one card, doing nothing at index 0, and makes that card due now. If the card had
     * been scheduled for later, the due count rises by one again: with 5 of 10 due, 1D shows 4/10
     * and Undo returns to 5/10. An already-due card only has its time reset to now.
     */
    private void getPreviousWord() {
        if ( index > 0) {
            mButtonNext.setText("REVEAL");

            resetButtonRemove();

            index -= 1;

            String[] curr = getWord();
            if (!LocalDateTime.now().isAfter(data_showtime.get(curr[0]))) { //리스트가 중간에 꼬일 수 있으니 주의
                data_showtime.replace(curr[0], LocalDateTime.now());
                num_checklist += 1;
            }else{ //이미 학습되었던 애면 줄어들 필요 없음
                data_showtime.replace(curr[0], LocalDateTime.now());
            }
            display(curr);
        }
    }

    /**
     * Expects {front, back}. Hides the back and refreshes the counter, so 3 due of 50 shows " 3/50
     * ". The leading space added to the word is trimmed off again by modify before editing.
     */
    private void display(String[] word) {
        String word_display = " " + word[0]; //양옆에 좀 padding을 주자
        mWordView.setText(word_display);
        mMeaningView.setText(word[1]);
        mMeaningView.setVisibility(View.INVISIBLE); //뜻이 가려지도록 하자

        String numbers = String.format(" %d/%d ", num_checklist, num_words);
        mNumbersView.setText(numbers);
    }

    /**
     * Relabels Next to "NOT NOW", because the following tap skips the card without scheduling it.
     */
    private void show_meaning() {
        mButtonNext.setText("NOT NOW");

        mMeaningView.setVisibility(View.VISIBLE); //뜻이 가려진 상태에서 가려진 버튼을 눌러야지만 해석됨
    }

    /**
     * Schedules the card on screen relative to now: 24 hours from 10:00 gives 10:00 the next day.
     * Map.replace does nothing when current_word is not a key, such as "" after modify.
     */
    private static void set_showtime( int hours ) {
        //얘가 실행된다는건 getWord()에 의해서 바로 전 워드가 return 되었다는 이야기
        //즉, 지금 나줘야할 단어는 바로 이 "이전" 단어임!

        data_showtime.replace(current_word, LocalDateTime.now().plusHours(hours));
    }

    /**
     * Same as set_showtime, but the delay is in seconds.
     */
    private static void set_showtime_test( int seconds ) {
        //얘가 실행된다는건 getWord()에 의해서 바로 전 워드가 return 되었다는 이야기
        //즉, 지금 나줘야할 단어는 바로 이 "이전" 단어임!
        data_showtime.replace(current_word, LocalDateTime.now().plusSeconds(seconds));
    }

    /**
     * Saves the deck on screen before the chooser can replace it, so its progress is kept.
     */
    public void onClickSelect(Activity activity){
        save();
        selectData(activity);
    }

    /**
     * Lists each regular file in the datasets directory without its ".txt" suffix and deletes the
     * chosen one. The deck in use is refused with an error dialog; the check rebuilds "/" + name +
     * ".txt" and compares it with dataset_filename. No sample rows are added here, so every row is
     * a file.
     */
    public void deleteData(Activity deleteActivity){
        Log.d("func","deleteData()");

        File DIR = new File( String.valueOf(getExternalFilesDir("datasets") ) );

        if(!DIR.exists()) { //datasets 폴더가 없다면 만들어준다.
            DIR.mkdir();
        }

        List<String> files = new ArrayList<>();

        num_custom_datasets = 0;
        // File.listFiles defines no order, so row order can vary between calls. The click handler
        // maps a row back through the same listItems array that was shown.
        for(File file : DIR.listFiles()) {

            if(file.isFile()) {
                files.add(file.getName().replaceAll("\\.txt$", ""));
                num_custom_datasets++;
                print( "File " + file.getName() );
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(deleteActivity);
        builder.setTitle("Select to remove");

        String[] listItems = files.toArray(new String[0]);

        builder.setItems(listItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int index) {
                if(index < num_custom_datasets) {
                    Log.d( "delete", listItems[index] + " 선택!");

                    String filePath_forDelete = "/" + listItems[index] + ".txt";
                    if(filePath_forDelete.equals( dataset_filename )){
                        AlertDialog.Builder builder = new AlertDialog.Builder(deleteActivity);
                        builder.setTitle("Error")
                               .setMessage("The flashcards are currently in use.\n");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();
                    } else {
                        String full_filePath_forDelete = getExternalFilesDir("datasets") + filePath_forDelete;
                        File file_for_delete = new File(full_filePath_forDelete);
                        // The exists check turns a row whose rebuilt ".txt" path has no file into
                        // a no-op; a failed delete is only logged.
                        if (file_for_delete.exists()) {
                            if (file_for_delete.delete()) {
                                Log.d("delete", "file Deleted :" + filePath_forDelete);
                            } else {
                                Log.d("delete", "file not Deleted :" + filePath_forDelete);
                            }
                        }
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shows the files of the datasets directory followed by the two bundled samples. A file row
     * loads that file with its saved review times. A sample row asks for confirmation, because it
     * reloads the bundled resource and sets dataset_path to the sample's file name, so the next
     * save overwrites that file's progress.
     */
    private void selectData(Activity selectActivity){

        Log.d("ddd","selectData()");

        File DIR = new File( String.valueOf(getExternalFilesDir("datasets") ) );

        if(!DIR.exists()) { //datasets 폴더가 없다면 만들어준다.
            DIR.mkdir();
        }

        List<String> files = new ArrayList<>();

        num_custom_datasets = 0;
        for(File file : DIR.listFiles()) {

            if(file.isFile()) {
                files.add(file.getName().replaceAll("\\.txt$", ""));
                num_custom_datasets++;
                print( "File " + file.getName() );
            }
        }

        // Samples follow the file rows, so with 3 files rows 3 and 4 become sample 0 and 1 once
        // num_custom_datasets is subtracted.
        files.add("[sample] Capital Cities Flashcards");
        files.add("[sample] GRE Voca Flashcards");

        AlertDialog.Builder builder = new AlertDialog.Builder(selectActivity);
        builder.setTitle("Select Flashcards");

        String[] listItems = files.toArray(new String[0]);

        builder.setItems(listItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int index) {
                if(index < num_custom_datasets) {
                    print(listItems[index] + " 선택!");

                    dataset_filename = "/" + listItems[index] + ".txt";
                    dataset_path = getExternalFilesDir("datasets") + dataset_filename;
                    loadData(dataset_path, "\t");
                    getCheckList();
                    String[] curr = getWord();
                    display(curr);
                } else{
                    index = index - num_custom_datasets;

                    switch (index) {
                        case 0:
                            AlertDialog.Builder builder = new AlertDialog.Builder(selectActivity);
                            builder.setTitle("Flashcards Reset")
                                    .setMessage("Studying progress will be removed when you select the corresponding sample flashcard.\nAre you sure to reset it to the initial state?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            print( "첫 번째 기본 데이터 선택!" );

                                            initial_dataset_stream = getResources().openRawResource(R.raw.capital_cities);
                                            dataset_filename = "/Capital Cities Flashcards.txt";
                                            dataset_path = getExternalFilesDir("datasets") + dataset_filename;
                                            loadData(initial_dataset_stream, "\t");
                                            getCheckList();
                                            String[] curr = getWord();
                                            display(curr);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                            break;
                        case 1:
                            builder = new AlertDialog.Builder(selectActivity);
                            builder.setTitle("Flashcards Reset")
                                    .setMessage("Studying progress will be removed when you select the corresponding sample flashcard.\nAre you sure to reset it to the initial state?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            print( "두 번째 기본 데이터 선택!" );

                                            initial_dataset_stream = getResources().openRawResource(R.raw.gre_voca);
                                            dataset_filename = "/GRE Voca Flashcards.txt";
                                            dataset_path = getExternalFilesDir("datasets") + dataset_filename;
                                            loadData(initial_dataset_stream, "\t");
                                            getCheckList();
                                            String[] curr = getWord();
                                            display(curr);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                            break;
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Opens the editor with placeholder text. finish_edit treats a front still equal to "FRONT" as
     * a cancel, so saving unchanged adds nothing.
     */
    private void add () {
        //단어를 추가
        show_meaning();

        mInfoEdit.setText("Add a new flashcard and click the save icon.\nSave as is to cancel.");

        mWordEdit.setText("FRONT");
        mMeaningEdit.setText("BACK");

        start_edit();
    }

    /**
     * Takes the current card out of both maps before editing, so finish_edit re-adds it under
     * whatever front is saved, and saving an empty front leaves it deleted. current_word is
     * cleared because the old front is no longer a key.
     */
    private void modify () {
        //현재 단어를 편집 상태로 꺼내고 목록에서는 지움

        show_meaning();

        mInfoEdit.setText("Delete and save to remove this flashcard.");
        // The displayed word carries display's leading space, so it is trimmed before editing.
        mWordEdit.setText(mWordView.getText().toString().trim() );
        mMeaningEdit.setText(mMeaningView.getText());

        start_edit();

        print( "before " + data_meaning.size() );
        data_meaning.remove(current_word);
        data_showtime.remove(current_word);
        print( "after " + data_meaning.size() );

        current_word = "";

    }

    /**
     * There are three outcomes, chosen by the saved front. An empty front or "FRONT" adds nothing
     * and shows a card from a rebuilt queue. A front equal to current_word leaves the maps alone.
     * Any other front is stored as a card due one minute ago and shown at once. Each path then
     * restores view mode and saves the file.
     */
    private void finish_edit() {
        //수정 완료 버튼을 누르면 실행되는 함수

        String word = mWordEdit.getText().toString();
        String meaning = mMeaningEdit.getText().toString();

        // After modify the card is already gone from the maps, so this branch is also how an
        // edited card ends up deleted.
        if ( word.equals("") || word.equals("FRONT")){
            getCheckList();
            mButtonNext.setText("REVEAL");
            String[] curr = getWord();
            display(curr);
        } else if ( word.equals(current_word) ){
        }
        else{
            //관건은 리턴할 때 current_word, current_meaning 업데이트도 포함해서 해야한다는 점!
            data_meaning.put(word,meaning);
            // One minute in the past makes isAfter true in the rebuild, so a new card counts as
            // due immediately; 12 due becomes 13.
            data_showtime.put(word, LocalDateTime.now().minusMinutes(1) );
            // The rebuilt queue restarts at index 0 in shuffled order, while the screen keeps
            // showing the saved card until the next advance.
            getCheckList();

            String numbers = String.format(" %d/%d ", num_checklist, num_words);
            mNumbersView.setText(numbers);

            // Set by hand because getWord is not called on this path.
            current_word = word;
            current_meaning = meaning;

            mWordView.setText(word);
            mMeaningView.setText(meaning);
        }

        mButtonFinishEdit.setVisibility(View.INVISIBLE);
        mMeaningEdit.setVisibility(View.INVISIBLE);
        mWordEdit.setVisibility(View.INVISIBLE);
        mInfoEdit.setVisibility(View.INVISIBLE);

        mWordView.setVisibility(View.VISIBLE);
        mMeaningView.setVisibility(View.VISIBLE);

        mButtonNext.setVisibility(View.VISIBLE);
        mButton1H.setVisibility(View.VISIBLE);
        mButton1D.setVisibility(View.VISIBLE);
        mButton1W.setVisibility(View.VISIBLE);
        mButton1M.setVisibility(View.VISIBLE);
        mButton1Y.setVisibility(View.VISIBLE);
        mButtonRemove.setVisibility(View.VISIBLE);
        mButtonAdd.setVisibility(View.VISIBLE);
        mButtonEdit.setVisibility(View.VISIBLE);
        mButtonSend.setVisibility(View.VISIBLE);
        mButtonSetting.setVisibility(View.VISIBLE);
        mButtonHelp.setVisibility(View.VISIBLE);
        mNumbersView.setVisibility(View.VISIBLE);

        save();
    }

    /**
     * Hides the Next, time, remove, add, edit, send, settings and help buttons and the counter,
     * and swaps the card views for the edit fields. finish_edit reverses each of these.
     */
    private void start_edit() {
        //수정 시작 버튼을 누르면 실행되는 함수

        resetButtonRemove();

        mButtonFinishEdit.setVisibility(View.VISIBLE);
        mMeaningEdit.setVisibility(View.VISIBLE);
        mWordEdit.setVisibility(View.VISIBLE);

        mWordView.setVisibility(View.INVISIBLE);
        mMeaningView.setVisibility(View.INVISIBLE);
        mInfoEdit.setVisibility(View.VISIBLE);

        mButtonNext.setVisibility(View.INVISIBLE);
        mButton1H.setVisibility(View.INVISIBLE);
        mButton1D.setVisibility(View.INVISIBLE);
        mButton1W.setVisibility(View.INVISIBLE);
        mButton1M.setVisibility(View.INVISIBLE);
        mButton1Y.setVisibility(View.INVISIBLE);
        mButtonRemove.setVisibility(View.INVISIBLE);
        mButtonAdd.setVisibility(View.INVISIBLE);
        mButtonEdit.setVisibility(View.INVISIBLE);
        mButtonSend.setVisibility(View.INVISIBLE);
        mButtonSetting.setVisibility(View.INVISIBLE);
        mButtonHelp.setVisibility(View.INVISIBLE);
        mNumbersView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onDataChanged receives data-layer events only between this registration and the removal
        // in onPause.
        Wearable.getDataClient(this).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the deck to its file as the activity pauses, then rebuilds the queue from the
        // clock at that moment, resetting index to 0.
        save();
        getCheckList();

        Wearable.getDataClient(this).removeListener(this);

    }

    /**
     * Writes each card as front, back and review time separated by tabs, then one line holding
     * sync_dummy, and stores dataset_filename as the current deck. The file is overwritten as a
     * whole. The counter line has one field, so each loader here skips it when reading. An
     * IOException is rethrown unchecked.
     */
    private void save() {

        File DIR = new File( String.valueOf(getExternalFilesDir("datasets") ) );

        if(!DIR.exists()) { //datasets 폴더가 없다면 만들어준다.
            DIR.mkdir();
        }

        try (FileWriter myWriter = new FileWriter(dataset_path))
        {
            for (String key: data_meaning.keySet())
            {
                // Needs a time for each front in data_meaning, and uses the same pattern the
                // loaders parse.
                String date = data_showtime.get(key).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                String value = data_meaning.get(key);
                myWriter.write(key + "\t" + value + "\t" + date + System.lineSeparator() );
            }
            // The post-increment writes the old value: with sync_dummy at 5 the file ends in "5"
            // and the field becomes 6. This changing last line makes two saves of an unchanged
            // deck differ in bytes.
            myWriter.write(String.valueOf( sync_dummy++ ) + "\n");
            myWriter.flush();

            if(sync_dummy > 100000){
                sync_dummy = 0;
            }

            print( "Data Saved!" );

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("current_flashcard",dataset_filename);
        editor.apply();
    }

    /**
     * The meaning view's visibility is the reveal state. Hidden means reveal; shown means skip to
     * the next card with no rescheduling, so the skipped card stays due and num_checklist is
     * unchanged.
     */
    private void onClickWord(){
        if ( mMeaningView.getVisibility() == View.INVISIBLE ) {
            show_meaning();
        }
        else {
            String[] curr = getNextWord();
            display(curr);
        }
    }

    /**
     * Lowers the due count for display, schedules the current card hours ahead and advances. The
     * card stays in the queue list and leaves the due set only when getCheckList next runs.
     */
    private void onClickTimeButton(int hours){
        num_checklist--; //다음 getCheckList 불러오지 않아도 되게 할려면 이렇게 해야함.
        if ( num_checklist < 0 ) {
            num_checklist = 0;
        } //예외처리
        set_showtime(hours);
        String[] curr = getNextWord();
        display(curr);
    }

    /**
     * Seconds-based counterpart of onClickTimeButton, with the same counting.
     */
    private void onClickTimeButtonTest(int seconds){
        num_checklist--; //다음 getCheckList 불러오지 않아도 되게 할려면 이렇게 해야함.
        if ( num_checklist < 0 ) {
            num_checklist = 0;
        } //예외처리
        set_showtime_test(seconds);
        String[] curr = getNextWord();
        display(curr);
    }

    //여기서부터 폰-워치 데이터 전송

    private void onClickSend() {
        // Saves first, so the bytes read from disk match the in-memory deck. It then sends the
        // whole file as an Asset and a tab-separated message of front, back, filename and counter;
        // non-premium users only get a toast. Because save increments the counter after writing
        // it, the message carries one more than the file's last line (file "5", message "6"),
        // except right after the wrap.
        resetButtonRemove();
        save();
        if(isPremium) {

            byte[] fileContent;
            try {
                fileContent = Files.readAllBytes(Paths.get(dataset_path));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            sendByteArray(fileContent);
            String message =  current_word + "\t" + current_meaning + "\t" + dataset_filename + "\t" + sync_dummy;

            sendMessage(message);
        }else{
            Toast.makeText(getApplicationContext(), "Sync is a premium feature.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

        // Handles data-layer changes only when premium. A /data_path message replaces the shown
        // front and back, and the deck file name too if that name resolves inside the datasets
        // directory; the maps are not touched. An asset on the watch-to-phone path is read on a
        // new thread.
        if(isPremium) {
            print("onDataChanged: " + dataEventBuffer);
            for (DataEvent event : dataEventBuffer) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    String path = event.getDataItem().getUri().getPath();
                    if (datapath.equals(path)) {
                        // Get the data out of the event
                        final String message = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("message");

                        print("Wear activity received message: " + message);
                        // Display message in UI
                        current_word = message.split("\t")[0];
                        current_meaning = message.split("\t")[1];
                        String received_filename = message.split("\t")[2];
                        // Only a name that resolves inside the datasets directory is adopted.
                        // Otherwise the deck file stays as it was, while the shown card still
                        // changes.
                        if (isInDatasetsDir(received_filename)) {
                            dataset_filename = received_filename;
                            dataset_path = getExternalFilesDir("datasets") + dataset_filename;
                        } else {
                            print("Invalid dataset filename: " + received_filename);
                        }
                        // Matches display's leading-space padding. The meaning view's visibility
                        // is left as it was.
                        String word_display = " " + current_word;

                        mWordView.setText(word_display);
                        mMeaningView.setText(current_meaning);
                    } else if (datapath_watch2phone_byteArray.equals(path)) {
                        final Asset datasetAsset = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getAsset("dataset");

                        print("Wear activity received datasetAsset.");
                        Toast.makeText(getApplicationContext(), "Receiving data from your watch", Toast.LENGTH_SHORT).show();

                        // Read_datasetAsset blocks in Tasks.await, which may not be called on the
                        // main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Read_datasetAsset(datasetAsset);
                            }
                        }).start();


                    } else {
                        print("Unrecognized path: " + path);
                    }

                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    print("Data deleted : " + event.getDataItem().toString());
                } else {
                    print("Unknown data event Type = " + event.getType());
                }
            }
        } else{
            Toast.makeText(getApplicationContext(), "Sync is a premium feature.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread; replacing the deck, the toast, the save and the queue rebuild are
     * posted to the UI thread.
     */
    private void Read_datasetAsset(Asset dataset) {
        // Reads the whole asset into memory and decodes it as UTF-8. A failure while fetching or
        // reading is logged and ends the sync without touching the deck.
        byte[] datasetBytes;
        try {
            if (dataset == null) {
                throw new IllegalArgumentException("Asset must be non-null");
            }
            // Tasks.await waits for the file-descriptor task and rethrows its failure as
            // ExecutionException.
            DataClient.GetFdForAssetResponse result =
                    Tasks.await(Wearable.getDataClient(this).getFdForAsset(dataset));
            try (InputStream assetInputStream = result.getInputStream()) {
                datasetBytes = IOUtils.toByteArray(assetInputStream);
            }

        } catch (ExecutionException | InterruptedException | IOException e) {
            print( "Reading the asset failed: " + e );
            return;
        }

        print( "Asset was transformed to byteArray." );

        String datasetText = new String(datasetBytes, StandardCharsets.UTF_8);
        print( "Transformed into String: " + datasetText.split("\n")[0] );

        runOnUiThread(new Runnable() {
            public void run() {
                // The received text replaces the deck, and save then writes it to dataset_path,
                // which a preceding /data_path message may have changed. The watch's cards and
                // progress thus overwrite that local file.
                loadData_from_String(datasetText); //read from String btw

                Toast.makeText(getApplicationContext(), "Data Sync Success", Toast.LENGTH_SHORT).show();

                save();
                // The rebuild restarts the queue at index 0, but the screen keeps its current card
                // until the next advance.
                getCheckList();
            }
        });
    }

    /**
     * Parses text received from the watch with the same line rules and all-or-nothing replacement
     * as loadData, with the separator fixed to a tab. Scanner ends lines at \n or \r\n, and trim
     * removes any stray \r.
     */
    private void loadData_from_String(String datasetText) {
        Scanner sc = new Scanner(datasetText);

        Map<String, String> data_meaning_temp = new LinkedHashMap<>();
        Map<String, LocalDateTime> data_showtime_temp = new LinkedHashMap<>();

        try {
            // read all lines
            while (sc.hasNextLine()){
                String read_line = sc.nextLine();
                try {
                    // Lines with fewer than two tab-separated fields, such as the counter line,
                    // are skipped. A missing or malformed time gets loadData's fallback time.
                    String[] temp = read_line.trim().split("\t");
                    data_meaning_temp.put(temp[0], temp[1]);
                    try {
                        data_showtime_temp.put(temp[0], LocalDateTime.parse(temp[2], DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    } catch (RuntimeException e) {
                        data_showtime_temp.put(temp[0], LocalDateTime.parse("20050601000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    }
                } catch (RuntimeException e){
                }
            }

            num_words = data_meaning_temp.size(); //전체 단어 count
            sc.close();
        } catch( RuntimeException e ) {
            throw new RuntimeException(e);
        }

        data_meaning.clear();
        data_showtime.clear();
        data_meaning = data_meaning_temp;
        data_showtime = data_showtime_temp;

    }

    private void sendMessage(String message) {
        // Puts the text under /data_path. setUrgent asks the data layer to deliver it without the
        // usual batching delay. Success means the item was stored in the local data layer, not
        // that the watch received it.
        PutDataMapRequest dataMap = PutDataMapRequest.create(datapath);
        dataMap.getDataMap().putString("message", message);
        PutDataRequest request = dataMap.asPutDataRequest();
        request.setUrgent();
        com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> dataItemTask =
                Wearable.getDataClient(this).putDataItem(request);
        dataItemTask.addOnSuccessListener(
                new OnSuccessListener<com.google.android.gms.wearable.DataItem>() {
                    @Override
                    public void onSuccess(com.google.android.gms.wearable.DataItem dataItem) {
                        System.out.println("Sending message was successful: " + dataItem);
                        Toast.makeText(getApplicationContext(), "The watch app must be active for syncing.\nPlease check your watch.", Toast.LENGTH_SHORT).show();

                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                System.out.println("Sending message failed: " + e);
                            }
                        });
    }

    private void sendByteArray(byte[] dataset) {
        // Wraps the file bytes in an Asset under the key "dataset"; onDataChanged reads the same
        // key on the reverse path.
        PutDataMapRequest dataMap = PutDataMapRequest.create(datapath_phone2watch_byteArray);

        Asset dataAsset = Asset.createFromBytes(dataset);
        dataMap.getDataMap().putAsset("dataset", dataAsset);

        PutDataRequest request = dataMap.asPutDataRequest();
        request.setUrgent();
        com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> dataItemTask =
                Wearable.getDataClient(this).putDataItem(request);

        dataItemTask.addOnSuccessListener(
                new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        print("Sending dataset was successful: " + dataItem);
                        Toast.makeText(getApplicationContext(), "Sent data to the watch.\nThe watch app must be active for syncing.", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                print("Sending dataset failed: " + e);
                            }
                        });

    }


    // 인앱결제 부분 --------------------------------------

    //인앱결제 성공시 실행하는 함수
    public void set_purchased() {
        // Called by purchaseRestore when a premium purchase is found. Only the stored flag
        // changes, so isPremium follows on the next onCreate.
        SharedPreferences sharedPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("premium", true);
        editor.apply();
        Toast.makeText(getApplicationContext(), "Restart app to apply premium", Toast.LENGTH_SHORT).show();
    }

    public void off_purchased() {
        // Clears the stored premium flag; isPremium keeps its value until the next onCreate.
        SharedPreferences sharedPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("premium", false);
        editor.apply();
        Toast.makeText(getApplicationContext(), "Restart app to apply", Toast.LENGTH_SHORT).show();
    }

    // 인앱결제 구매상태 확인
    public void purchaseRestore() {
        // Connects a BillingClient and queries owned in-app purchases. Only the first returned
        // purchase and its first product id are checked: if that id is "premium" and the state is
        // PURCHASED, the flag is stored. An empty list, another product, a pending state or a
        // failed connection leaves the stored flag unchanged. The update listener here has an
        // empty body.
        Log.d("복구", "구매여부 확인");
        // 구매에 따른 동작 설정
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

            }
        };

        // 빌링클라이언트 생성
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // 빌링클라이언트 연결
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d("PlayStore", "Connection Success");

                    // 구매항목이 성공적으로 불리워졌을 때 동작 설정
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                            // 구매 기록이 없으면
                            if(purchases.isEmpty()){
                                Log.d("billing", "purchase empty");

                                // 구매 기록이 있으면
                            }else{
                                Purchase purchase = purchases.get(0);
                                Log.d("billing", purchase.getSkus().get(0));
                                Log.d("billing_state", String.valueOf(purchase.getPurchaseState()));
                                Log.d("billing_isacknowledged", String.valueOf(purchase.isAcknowledged()));

                                // premium 구매기록이 있으면
                                if(purchase.getSkus().get(0).equals("premium")) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        set_purchased(); // 프리미엄 플래그 설정
                                    }
                                }
                            }
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PlayStore", "Connection Failed");
            }
        });
    };

    public void onHelpCustomFlashcard(Activity helpActivity) {

        // Builds the dialog on the passed activity, so it appears over whichever screen called it.
        // The text describes the front<tab>back lines that loadData parses.
        AlertDialog.Builder builder = new AlertDialog.Builder(helpActivity);
        builder.setTitle("Flashcards file format")
                .setMessage("txt file (UTF-8 encoded).\nEnter one flashcard per line.\nFRONT<tab>BACK format.\nEx)\nFrance<tab>Paris\nItaly<tab>Rome\nCanada<tab>Ottawa\n" +
                        "\nFor Excel files\n" +
                        "→ Save As\n" +
                        "→ Save in text (tab separated) (*.txt) format\n" +
                        "→ Open in Notepad\n" +
                        "→ Save As\n" +
                        "→ Select UTF-8 as the encoding option at the bottom of the screen\n" +
                        "→ Save\n")
        ;

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();

    };

    public void onHelpSync(Activity helpActivity) {

        // Shown over the passed activity, like the other help dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(helpActivity);
        builder.setTitle("Sync with Watch")
                .setMessage("You can sync with your watch by touching the sync icon at the bottom right.\n" +
                        "At this time, both the phone and watch apps should be active.\n" +
                        "\n" +
                        "The flashcards and learning progress of the device that pressed the sync button are overwritten on the target device.\n" +
                        "In this way, you can change the flashcards of the watch.\n" +
                        "\n" +
                        "The same goes for syncing from your watch to your phone.\n" +
                        "\n" +
                        "If there is a card you want to edit on the watch, you can edit it by syncing it to your phone.")
        ;

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();

    };

    public void onHelpMechanism(Activity helpActivity){

        // Shown over the passed activity. The text describes the order getCheckList produces.
        AlertDialog.Builder builder = new AlertDialog.Builder(helpActivity);
        builder.setTitle("Flashcards Display Order")
                .setMessage("The number in the upper right corner indicates the total number of flashcards.\n" +
                        "The number to the left indicates the number of remaining flashcards for learning.\n" +
                        "\n" +
                        "You can set the time to review the current flashcard with the buttons at the bottom.\n" +
                        "If you set a point in time to review, it will be excluded from the remaining flashcards up to that point.\n" +
                        "\n" +
                        "This app shows the remaining flashcards at the point.\n" +
                        "\n" +
                        "The flashcard close to the current point of time to review appears first, then the unlearned flashcards appear.\n" +
                        "\n" +
                        "If there are no remaining flashcards to learn, they appear in order of imminent review time.\n")
        ;

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();

    };

    public void getTXT() {
        //파일을 선택할 수 있는 창을 연다
        //파일의 경로를 dataset_filename, dataset_path 업데이트 해준다
        //읽어오는 부분은 InputStream으로 하자

        Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select TXT flashcards."), REQ_CODE);

        Toast.makeText(getApplicationContext(), "Select flashcards in the right format.", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a picked file, opens its stream and asks for a title, which becomes the deck file
        // "/" + title + ".txt". The deck is written to that file only at the next save, such as
        // when the activity pauses. A cancelled picker shows a toast.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE && resultCode == RESULT_OK) {
            isWaitingTXT = false;

            // path to file
            Uri path = data.getData();
            Log.d("선택된 경로", path.getPath()); //선택한 txt파일 주소 가져오기

            try {
                // Opened before the title dialog, and read only if OK is pressed with a valid
                // title. It is closed when the dialog is dismissed.
                InputStream dataInputStream = getContentResolver().openInputStream(path); //선택한 txt파일 inputstream 가져오기

                // 화면 팝업으로 파일이름 지정

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Enter a new flashcards title.");

                // Set up the input
                final EditText input = new EditText(this);

                // Specify the type of input expected;
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alertDialog.setView(input);

                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Runs on OK; an empty title does nothing. The title is checked in the same
                    // "/" + title + ".txt" form that becomes dataset_filename, so "../x" resolves
                    // outside the datasets directory and is refused. A valid title loads the
                    // stream as the deck and rebuilds the queue.
                    public void onClick(DialogInterface dialog, int which) {
                        // Do something with value!

                        if (input.getText().toString().equals("")) {
                            // 제목이 비어 있으면 아무 것도 안한다
                        } else if (!isInDatasetsDir("/" + input.getText().toString() + ".txt")) {
                            Toast.makeText(getApplicationContext(), "Invalid flashcards title.", Toast.LENGTH_SHORT).show();
                        } else {
                            dataset_filename = "/" + input.getText().toString() + ".txt";
                            dataset_path = getExternalFilesDir("datasets") + dataset_filename;
                            Log.d("dataset_filename", dataset_filename);
                            Log.d("dataset_path", dataset_path);

                            // Reads the stream opened before the dialog. If this throws, the deck
                            // stays as it was, but the file name has already changed.
                            loadData(dataInputStream, "\t");
                            getCheckList();
                            String[] curr = getWord();
                            display(curr);
                        }
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // loadData has closed it after OK with a valid title; any other way out closes it here.
                alertDialog.setOnDismissListener(dialog -> {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                    }
                });
                // show does not block, so this method returns while the stream stays open for the
                // dialog's listeners.
                alertDialog.show();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == REQ_CODE) {
            isWaitingTXT = false;
            Toast.makeText(getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
        }
    }

}
