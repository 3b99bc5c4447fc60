/*
 * Presents the app's options screen: a list of fourteen labelled rows whose taps are routed by row
 * index to actions. These actions open other screens, fire share or view intents, pick or clear a
 * background image, or export records to files. A database adapter is opened in onCreate and
 * closed in onDestroy, and the journal check and both exports read all log records through it.
 * Whether a background image is set is read from shared preferences at start and kept in
 * mHasImage, which decides the label of the eighth row. The ROW_ constants must stay in the same
 * order as the labels added in refreshList.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ZtFunctions extends Activity {

    private static final String TAG = "ZenTimer";

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on ACTIVITY_IMAGE.
     */
    private final int ACTIVITY_SETTINGS = 0;
    private final int ACTIVITY_IMAGE = 1;
    private final int ACTIVITY_NEW_JOURNAL = 2;

    private Button mDoneButton = null;
    private ZtDbAdapter mDbHelper = null;
    private ListView mFunctionList = null;
    /**
     * Mirrors whether the "image" preference holds a non-empty string; it decides both the row
     * label and whether tapping that row clears or picks an image.
     */
    private boolean mHasImage = false;

    /**
     * An empty string means no image, which matches the length check in onCreate. commit writes
     * synchronously before returning.
     */
    private void storeImageUri(String encodedUri) {
        SharedPreferences settings = this.getSharedPreferences("ZenTimerPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("image", encodedUri);
        editor.commit();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick, or a result for another request code, leaves the stored image
        // unchanged.
        if (requestCode == ACTIVITY_IMAGE && resultCode == RESULT_OK) {
            // Data contains the URI of the image
            Uri selectedImage = intent.getData();
            String encImage = selectedImage.toString();
            storeImageUri(encImage);
            mHasImage = true;
            // Rebuilds the list so the background row now offers to clear instead of set.
            refreshList();
            ZtUtil.showMessage(this, "背景图像已设置。下次启动冥想定时器时将显示此背景图像。\n\n"
                    + "进入设置界面，检查'隐藏时间提醒' 选项，这有助于更好地查看图像。");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // need to call the super!
        // Pairs with the open call in onCreate.
        mDbHelper.close(); // close the DB
    }

    private void onSetBackground() {

        // The same row toggles: with an image set it stores the empty string; otherwise it opens
        // the gallery picker, whose result returns through onActivityResult under ACTIVITY_IMAGE.
        if (mHasImage) {
            storeImageUri("");
            ZtUtil.showMessage(this, "背景图像已被清除。");
            mHasImage = false;
            refreshList();
        } else {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, ACTIVITY_IMAGE);
        }
    }

    /**
     * Rebuilds the whole label list from scratch, so it must run after mHasImage is current.
     */
    private void refreshList() {

        ArrayList<String> functionList = new ArrayList<String>();

        functionList.add("设置");
        functionList.add("查看目录和统计");
        functionList.add("查看日志");
        functionList.add("添加目录入口");
        functionList.add("添加日志入口");
        functionList.add("导出目录");
        functionList.add("导出日志");
        if (mHasImage) {
            functionList.add("清除背景图像");
        } else {
            functionList.add("设置背景图像");
        }
        functionList.add("查看文件");
        functionList.add("分级或查看冥想定时器");
        functionList.add("邀请朋友");
        functionList.add("冥想定时器 Facebook 界面");
        functionList.add("给开发商发送邮件");
        functionList.add("查看修改目录");

        // Each label fills flr_label inside a function_list_row view. ArrayAdapter reports an
        // item's position as its id, so the click listener's id checks line up with the order of
        // the adds above.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.function_list_row, R.id.flr_label, functionList);

        mFunctionList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void onSettings() {

        Intent i = new Intent(this, ZtOptions.class);
        startActivityForResult(i, ACTIVITY_SETTINGS);
    }

    private void onTellFriend() {

        String htmlString = "这是一款叫做冥想定时器的程序，你也许会喜欢，点击任意链接即可获取更多信息：<br/><br/>";
        htmlString += "<a href=\"https://market.android.com/details?id=com.dortevik.zentimer&feature=search_result\">Android Version</a><br/><br/>";
        htmlString += "<a href=\"http://phobos.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=337472899&;amp;amp;amp;amp;mt=8\">iPhone Version</a><br/><br/>";
        htmlString += "<a href=\"http://phobos.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=365641524&;amp;amp;amp;amp;mt=8\">iPad Version</a><br/><br/>";

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "冥想定时器程序");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
        startActivity(Intent.createChooser(sendIntent, "发送邮件"));
    }

    private void onEmailDeveloper() {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android 冥想定时器");
        startActivity(Intent.createChooser(sendIntent, "发送邮件"));
    }

    private void onFacebook() {
        Intent myIntent=new Intent();
        myIntent.setAction(android.content.Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("http://www.facebook.com/insighttimer"));
        startActivity(myIntent);
    }

    private void onChangeLog() {
        Intent i = new Intent(this, ZtHelp.class);
        i.putExtra("HTMLFILE","changelog.html");
        startActivity(i);
    }

    private void onHelp() {
        Intent i = new Intent(this, ZtHelp.class);
        startActivity(i);
    }

    private void onAddLog() {

        Intent i = new Intent(this, ZtAddLog.class);
        startActivity(i);
    }

    private void onLog() {

        Intent i = new Intent(this, ZtLogList.class);
        startActivity(i);
    }

    /**
     * Scans all log records and stops at the first whose hasJournal is true; an empty table yields
     * false, which both onJournal and exportJournal turn into a no-entries message.
     */
    private boolean hasJournal() {

        boolean hasJournal = false;
        ArrayList<LogRecordData> list = mDbHelper.getAllLogRecords();
        for (Iterator<LogRecordData> i = list.iterator(); i.hasNext();) {
            LogRecordData lr = i.next();
            if (lr.hasJournal()) {
                hasJournal = true;
                break;
            }
        }
        return hasJournal;
    }

    private void onAddJournal() {

        Intent i = new Intent(this, ZtNewJournal.class);
        i.putExtra("journal_only", true);
        // Started for a result under ACTIVITY_NEW_JOURNAL.
        startActivityForResult(i, ACTIVITY_NEW_JOURNAL);
    }

    private void onJournal() {

        // check for no journal entries
        if (!hasJournal()) {
            ZtUtil.showMessage(this, "没有日志入口。");
        } else {
            Intent i = new Intent(this, ZtShowJournal.class);
            startActivity(i);
        }
     }

    /**
     * Writes every log record with a non-zero duration as a CSV row to a fixed file at the root of
     * external storage. Each run overwrites the previous export. Then it offers the file through a
     * share chooser. Any exception, such as storage being unavailable, shows a message and yields
     * false.
     */
    private boolean exportLog() {

        boolean ret = false;
        BufferedOutputStream buf = null;

        try {
            String fname = "/insight_timer_log.csv";

            ArrayList<LogRecordData> logList = mDbHelper.getAllLogRecords();

            String path = Environment.getExternalStorageDirectory().getPath() + fname;

            FileOutputStream fos = new FileOutputStream(path);
            buf = new BufferedOutputStream(fos);
            // Header row; every row ends with CRLF.
            String str = "Started At, Duration (minutes), Preset\r\n";
            buf.write(str.getBytes());
            for (Iterator<LogRecordData> i = logList.iterator(); i.hasNext();) {
                LogRecordData lr = i.next();
                // Records with zero duration are skipped, so a log holding only such records
                // exports just the header.
                if (lr.duration != 0) {
                    buf.write(ZtUtil.getExportTimeDateString(lr.startTime).getBytes());
                    buf.write(",".getBytes());
                    // Integer division truncates: a duration of 150 gives 2, and 59 gives 0.
                    int min = lr.duration / 60;
                    buf.write(Integer.toString(min).getBytes());
                    buf.write(",".getBytes());
                    // A name holding a comma, quote or line break is quoted, as CSV asks.
                    String name = lr.profileName;
                    // (?s) lets the dot cross line breaks, so a break anywhere in the name still
                    // matches. For example, a,b"c becomes "a,b""c" after quotes are doubled and
                    // the whole is wrapped.
                    if (name.matches("(?s).*[,\"\r\n].*")) {
                        name = "\"" + name.replace("\"", "\"\"") + "\"";
                    }
                    buf.write(name.getBytes());
                    buf.write("\r\n".getBytes());
                }
            }
            buf.flush();
            buf.close();

            // Now send the file
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/csv");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "冥想定时器目录");
            startActivity(Intent.createChooser(sendIntent, "标题："));
            ret = true;
        } catch(Exception e) {
            ret = false;
            ZtUtil.showMessage(this, "无法导出目录。");
        } finally {
            // Runs on both paths; on success the stream was already closed above, and any error
            // from closing here is swallowed.
            try { if (buf != null) buf.close(); } catch (Exception e) {}
        }
        return ret;
    }

    private boolean exportJournal() {

        // Starts true, so the no-entries case returns true after its message; only an exception
        // during writing or sharing yields false.
        boolean ret = true;

        // check for no journal entries
        if (!hasJournal()) {
            ZtUtil.showMessage(this, "没有日志入口。");
        } else {
            ret = false;
            BufferedOutputStream buf = null;

            try {
                String fname = "/insight_timer_journal.txt";

                ArrayList<LogRecordData> logList = mDbHelper.getAllLogRecords();

                String path = Environment.getExternalStorageDirectory().getPath() + fname;

                FileOutputStream fos = new FileOutputStream(path);
                buf = new BufferedOutputStream(fos);
                // The separator is written before each entry except the first, so none leads or
                // trails the file.
                boolean first = true;
                for (Iterator<LogRecordData> i = logList.iterator(); i.hasNext();) {
                    LogRecordData lr = i.next();
                    if (lr.hasJournal()) {
                        if (!first)
                            buf.write("\r\n\r\n================================\r\n\r\n".getBytes());
                        else
                            first = false;
                        String str ;
                        // A positive duration marks a timed session, headed by its start and its
                        // length. Any other record is labelled as a plain entry, with one blank
                        // line before its notes.
                        if (lr.duration > 0) {
                            str = "定时器开始：" + ZtUtil.getTimeDateString(lr.startTime) + "\r\n";
                        } else {
                            str = "日志入口：" + ZtUtil.getTimeDateString(lr.startTime) + "\r\n";
                        }
                        buf.write(str.getBytes());
                        if (lr.duration > 0) {
                            str = "持续时间：" + ZtUtil.getOffsetString(lr.duration) + "\r\n\r\n";
                        } else {
                            str = "\r\n";
                        }
                        buf.write(str.getBytes());
                        // Notes are written as stored, with no line break of their own after them.
                        buf.write(lr.notes.getBytes());
                    }
                }
                buf.flush();
                buf.close();

                // Now send the file
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/csv");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "冥想定时器日志");
                startActivity(Intent.createChooser(sendIntent, "标题："));
                ret = true;
            } catch(Exception e) {
                ret = false;
                ZtUtil.showMessage(this, "无法导出日志。");
            } finally {
                try { if (buf != null) buf.close(); } catch (Exception e) {}
            }
        }
        return ret;
    }

    private void onExport() {
    }

    private void gotoMarket() {

        Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.dortevik.zentimer"));
        startActivity(goToMarket);
    }

    private void onDone() {

        // Clean up and finish
        finish();
    }

    /**
     * Row indices matched against the item id in mOnListClick. Each must equal its label's
     * position in refreshList; for example, ROW_SET_BACKGROUND is 7, the set or clear image row.
     */
    private final int ROW_SETTINGS = 0;
    private final int ROW_LOG = 1;
    private final int ROW_JOURNAL = 2;
    private final int ROW_ADD_LOG = 3;
    private final int ROW_ADD_JOURNAL = 4;
    private final int ROW_EXPORT = 5;
    private final int ROW_EXPORT_JOURNAL = 6;
    private final int ROW_SET_BACKGROUND = 7;
    private final int ROW_HELP = 8;
    private final int ROW_MARKET = 9;
    private final int ROW_TELL_FRIEND = 10;
    private final int ROW_FACEBOOK = 11;
    private final int ROW_EMAIL_DEVELOPER = 12;
    private final int ROW_CHANGELOG = 13;

    private AdapterView.OnItemClickListener mOnListClick = new AdapterView.OnItemClickListener() {
        // The long id is compared with the int constants; an id outside 0 to 13 matches nothing
        // and the tap does nothing. The exports' boolean results are not used here.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id == ROW_SETTINGS)
                onSettings();
            else if (id == ROW_LOG)
                onLog();
            else if (id == ROW_JOURNAL)
                onJournal();
            else if (id == ROW_ADD_LOG)
                onAddLog();
            else if (id == ROW_ADD_JOURNAL)
                onAddJournal();
            else if (id == ROW_EXPORT)
                exportLog();
            else if (id == ROW_EXPORT_JOURNAL)
                exportJournal();
            else if (id == ROW_SET_BACKGROUND)
                onSetBackground();
            else if (id == ROW_HELP)
                onHelp();
            else if (id == ROW_MARKET)
                gotoMarket();
            else if (id == ROW_TELL_FRIEND)
                onTellFriend();
            else if (id == ROW_FACEBOOK)
                onFacebook();
            else if (id == ROW_EMAIL_DEVELOPER)
                onEmailDeveloper();
            else if (id == ROW_CHANGELOG)
                onChangeLog();
        }
    } ;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.functions);
        // Allow volume keys to change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hack to force a full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTitle("冥想定时器 - 选项");

        // Open the DB
        mDbHelper = new ZtDbAdapter(this);
        mDbHelper.open();

        // Check the image
        SharedPreferences prefs = getSharedPreferences("ZenTimerPrefs", 0);
        // A missing key and an empty string both count as no image.
        String imageUriStr = prefs.getString("image", null);
        mHasImage = false;
        if (imageUriStr != null && imageUriStr.length() > 0) {
            mHasImage = true;
        }

        // Get the output fields
        mDoneButton = (Button)this.findViewById(R.id.done);
        mFunctionList = (ListView)this.findViewById(R.id.fl_list);

        // Wires the row dispatcher; the Done button below only finishes the activity.
        mFunctionList.setOnItemClickListener(mOnListClick);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onDone(); }
        } );

        // Runs after mHasImage is set, because the background row's label depends on it.
        refreshList();
    }
}
