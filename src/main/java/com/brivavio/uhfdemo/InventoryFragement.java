/*
 * A fragment that drives a UHF RFID reader through UHFService: it lists the tags read with their
 * read counts and signal strength, and when a row is selected it turns that tag's RSSI into beeps,
 * vibration and a progress bar so the user can home in on it. Input comes from the buttons or from
 * the hardware scan key. Key down posts message 3 to start continuous inventory and starts the
 * mRunnable locate thread; key up posts message 4 to stop and interrupts that thread. During
 * continuous inventory, InventoryRunable posts to the handler every 50 ms. The handler then either
 * replaces mEPCList with the reader's tag list and refreshes the view, or, once a row is selected,
 * sets isContinue so the locate thread starts reading signal strength. State shared across threads
 * is mEPCList, mSelectedIndex, mInventoryStart, isContinue and mThread, and onCreateView must have
 * built the list and opened the reader before any of this runs.
 */
package com.brivavio.uhfdemo;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavio.scankey.IKeyEventCallback;
import com.brivavio.scankey.ScanKeyService;
import com.brivavio.scanner.Scanner;
import com.brivavio.uhf.EPC;
import com.brivavio.uhf.UHFService;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen-level controller for inventory and tag locating; one shared instance is handed out by
 * getInstance, and onResume and onDestroy reach the activity through that instance.
 */
public class InventoryFragement extends Fragment {

    /**
     * Static, so the pool and loaded sound id are shared by every instance; initUI creates them
     * and playSound recreates them when the pool is null.
     */
    private static SoundPool mSoundPool;
    private static int soundID;
    /**
     * Sum of all tag read counts at the last refreshData, compared against the new sum to decide
     * whether to beep; clearList resets it to 0 so the next read always beeps.
     */
    static int m_count = 0;
    private UHFService mDevice;

    /**
     * The continuous-inventory poller; BtnContinue will not start a second one while this one is
     * alive, and BtnStop interrupts it and drops the reference.
     */
    private Thread mInventoryThread;
    /**
     * ARGB value passed to setBackgroundColor for the row whose position equals mSelectedIndex.
     */
    public final static int ItemSelectColor = 0x44000000;
    private TextView tv_total;
    private ListView lv_id;
    private Button btn_once, btn_continue, btn_stop;
    private Button bt_Clear;
    private InventoryAdapter mAdapter;
    /**
     * Backing list for the adapter. BtnOnce appends to it or bumps counts, and handler message 1
     * replaces it wholesale with the reader's own list.
     */
    private List<EPC> mEPCList;
    private InventoryRunable mInventoryRunable;
    View currentView;
    Scanner mScanner;

    /**
     * -1 means no row is selected; while it is 0 or more the poller sends message 5 instead of 1,
     * so the list stops being refreshed and the locate thread takes over.
     */
    private int mSelectedIndex = -1;
    public static final int MAX_LEN = 64;

    /**
     * Loop flag for InventoryRunable and an exit check inside mRunnable; it is set only after
     * inventoryStart succeeds and cleared first thing in BtnStop.
     */
    public boolean mInventoryStart = false;
    private static InventoryFragement inventoryfragement;
    public static InventoryFragement getInstance() {
        if (inventoryfragement == null) {
            inventoryfragement = new InventoryFragement();
        }
        return inventoryfragement;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The reader is fetched with the application context, and it is opened below only after
        // the list, adapter and listeners exist.
        mDevice = UHFService.getInstance(getActivity().getApplication());

        View view = initUI(inflater);

        // The list and adapter are built after initUI because lv_id is assigned there.
        mEPCList = new ArrayList<>();
        mAdapter = new InventoryAdapter();
        mInventoryRunable = new InventoryRunable();
        lv_id.setAdapter(mAdapter);
        lv_id.setOnItemClickListener(new MyItemClickListener());
        // Opened here and closed by closeAPP; the screen receiver also closes it on screen off and
        // reopens it on screen on.
        mDevice.open();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The audio and vibrator services are looked up on each resume; mRunnable uses them to set
        // the music stream volume and buzz on every beep.
        audiomanage = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // From here on, key down and key up from the scan key service reach mCallback, which turns
        // them into handler messages.
        mScanKeyService.registerCallback(mCallback,"249,249,250");
        // Logs the music stream's highest volume index, the ceiling for the fixed indexes
        // mRunnable passes to setStreamVolume.
        Log.i(TAG,"最大音量"+audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        IntentFilter iFilter = new IntentFilter();

        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on resume but unregistered only in onDestroy.
        getInstance().getActivity().registerReceiver(mScreenReceiver, iFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the key callback and the screen receiver registered in onResume.
        mScanKeyService.unregisterCallback(mCallback);
        getInstance().getActivity().unregisterReceiver(mScreenReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Unregisters the key callback and closes the reader, so no key event can start an inventory
     * on a closed device.
     */
    public void closeAPP() {
        mScanKeyService.unregisterCallback(mCallback);
        mDevice.close();
    }

    /**
     * Inflates the layout without a parent and binds the views. Each button gets its own
     * MyClickListener, which dispatches by view id. The progress bar is set to a 0..100 scale, and
     * the scan sound is loaded into a new pool that plays on the music stream, the same stream
     * whose volume mRunnable changes.
     */
    private View initUI(LayoutInflater inflater) {

        currentView = inflater.inflate(R.layout.fragment_inventory, null);
        // 初始化控件
        tv_total = currentView.findViewById(R.id.tv_total);
        lv_id = currentView.findViewById(R.id.lv_id);
        btn_once = currentView.findViewById(R.id.btn_once);
        btn_once.setOnClickListener(new MyClickListener());
        btn_continue = currentView.findViewById(R.id.bt_continue);
        btn_continue.setOnClickListener(new MyClickListener());
        btn_stop = currentView.findViewById(R.id.bt_stop);
        btn_stop.setOnClickListener(new MyClickListener());

        bt_Clear = currentView.findViewById(R.id.bt_Clear);
        bt_Clear.setOnClickListener(new MyClickListener());
        mpb = currentView.findViewById(R.id.mpb);
        mpb.setProgress(0);
        mpb.setMax(100);
        // Up to three streams can play at once, so rapid beeps from the locate loop can overlap.
        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 20);
        soundID = mSoundPool.load(currentView.getContext(), R.raw.scan, 1);
        return currentView;

    }

    /**
     * 更新数据
     */
    private void refreshData() {
        if (mEPCList != null) {
            int totalCount = 0;
            for (EPC tag : mEPCList) {
                // totalCount is the read count over all tags. For example, counts 3 and 2 give 5,
                // and if the last refresh saw 4, a beep plays.
                totalCount += tag.count;
            }
            if (totalCount > m_count) {
                playSound();
            }
            mAdapter.notifyDataSetChanged();
            tv_total.setText(getString(R.string.id_pc_epc) +
                    getString(R.string.total) + mEPCList.size());

            // Saved after the comparison so the next refresh compares against this sum.
            m_count = totalCount;
        }
    }

    // Button-----------------------------------------------
    private void BtnContinue() {

        mAdapter.notifyDataSetChanged();
        // Without this guard, repeated key-down messages would start several pollers flooding the
        // handler.
        if (mInventoryThread != null && mInventoryThread.isAlive()) {

            System.out.println("Thread not null");
            return;
        }

        // The flag is set before the thread starts, because InventoryRunable's loop exits at once
        // while it is false.
        if (mDevice.inventoryStart()) {
            System.out.println("RfidInventoryStart sucess.");
            mInventoryStart = true;
            mInventoryThread = new Thread(mInventoryRunable);
            mInventoryThread.start();
            btn_continue.setEnabled(false);
            btn_once.setEnabled(false);
            btn_stop.setEnabled(true);
        } else {
            System.out.println("RfidInventoryStart faild.");
        }
    }

    /**
     * Does one read into a fresh EPC, passing 500 as the timeout. A non-empty id triggers a beep
     * and is merged into the list. Any exception is logged by its message and swallowed.
     */
    private void BtnOnce() {
        EPC e = new EPC();

        try {
            if (mDevice.inventoryOnce(e, 500)) {
                String s = e.getId();
                System.out.println(s + "");
                if (s != null && !"".equals(s)) {
                    playSound();
                    boolean exist = false;
                    for (EPC tagTemp : mEPCList) {
                        // A match bumps the stored entry's count and the freshly read object is
                        // discarded; an unmatched read is added with whatever count the reader
                        // gave it.
                        if (tagTemp.equals(e)) {
                            tagTemp.count++;
                            exist = true;
                            break;
                        }

                    }
                    if (!exist) {
                        mEPCList.add(e);
                    }
                    // The count change is seen by refreshData as a larger sum, so the view and
                    // total label are updated.
                    refreshData();
                }

                System.out.println("OK!!!");
            }
        } catch (Exception w) {
            Log.i("zy", w.getMessage() + "");
        }

    }

    /**
     * The flags are cleared before the interrupt. When InventoryRunable's sleep is interrupted it
     * just prints and re-checks mInventoryStart, which is already false, so it exits. The buttons
     * are restored only if the reader confirms the stop; otherwise the failure is only logged.
     */
    private void BtnStop() {
        isContinue = false;
        mInventoryStart = false;
        if (mInventoryThread != null) {
            mInventoryThread.interrupt();
            mInventoryThread = null;
        }

        if (mDevice.inventoryStop()) {
            // 修改按键显示状态

            btn_once.setEnabled(true);
            btn_continue.setEnabled(true);
            btn_stop.setEnabled(false);
        } else {
            Log.i(TAG, "RfidInventoryStop faild.");
        }
    }

    /**
     * Empties the list and resets the progress bar, the selection and m_count, so the next read in
     * refreshData beeps again.
     */
    private void clearList() {
        mpb.setProgress(0);
        // With the selection back at -1, the poller returns to sending message 1 rather than 5.
        mSelectedIndex = -1;
        if (mEPCList != null) {
            mEPCList.clear();
            mAdapter.notifyDataSetChanged();
            m_count = 0;
        }
    }

    /**
     * Recreates the pool if it is null; otherwise it plays the sound loaded in initUI.
     */
    private void playSound() {
        if (mSoundPool == null) {
            mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 20);
            soundID = mSoundPool.load(currentView.getContext(), R.raw.scan, 1);

        }
        // Left and right volume 1, priority 0, no loop, normal rate; the loudness heard therefore
        // follows the music stream volume that mRunnable sets.
        mSoundPool.play(soundID, 1, 1, 0, 0, 1);
    }

    // Runnable------------------------------------------------
    private class InventoryRunable implements Runnable {

        @Override
        public void run() {
            while (mInventoryStart) {
                if (mSelectedIndex >= 0) {
                    // 查询当前标签的强度
                    Message msg = Message.obtain();
                    msg.what = 5;
                    // Reads mEPCList and mSelectedIndex from this background thread; the id is
                    // used only for the log in handler case 5.
                    msg.obj = mEPCList.get(mSelectedIndex).getId();
                    handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
                try {
                    // 50 ms gives about twenty messages per second. An interrupt from BtnStop ends
                    // this sleep early and the loop condition then stops the thread.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // Adapter--------------------------------------------------
    private class InventoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports zero rows before onCreateView has created the list.
            if (mEPCList != null) {
                return mEPCList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mEPCList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so no row keeps a
         * highlight it had at another position; only the row at mSelectedIndex gets
         * ItemSelectColor.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item_view = View.inflate(currentView.getContext(), R.layout.item_epc, null);
            EPC epc = mEPCList.get(position);

            TextView tv_id = item_view.findViewById(R.id.tv_epc);
            TextView tv_nums = item_view.findViewById(R.id.tv_nums);
            TextView tv_rssi = item_view.findViewById(R.id.tv_rssi);
            tv_id.setText(epc.getId());
            // Count and RSSI are shown as plain numbers from the EPC fields.
            tv_nums.setText(epc.count + "");
            tv_rssi.setText(epc.rssi + "");
            if (position == mSelectedIndex) {
                item_view.setBackgroundColor(ItemSelectColor);
            }
            return item_view;
        }

    }

    // 按钮的监听器------------------------------------------------------------
    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_once:
                    BtnOnce();
                    break;
                case R.id.bt_continue:
                    BtnContinue();
                    break;
                case R.id.bt_stop:
                    BtnStop();
                    break;
                case R.id.bt_Clear:
                    clearList();
                    break;
            }
        }

    }

    // Handler队列-------------------------------------------------------------
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 界面刷新
                    synchronized (currentView.getContext()) {
                        // The reader's list replaces the one BtnOnce built, so counts and RSSI
                        // shown come from the reader during continuous inventory.
                        mEPCList = mDevice.getTagIDs();
                    }
                    refreshData();
                    break;
                case 2:
                    BtnOnce();
                    handler.sendEmptyMessageDelayed(2, 200);
                    break;
                case 3:
                    BtnContinue();
                    break;
                case 4:
                    BtnStop();
                    break;
                case 5:
                    Log.i(TAG, "要查询的ID" + msg.obj.toString());
                    // Releases mRunnable from its 20 ms idle wait; only BtnStop clears it again.
                    isContinue = true;
                    break;
            }
        }
    };
    // ListView条目的监听器
    private class MyItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSelectedIndex = position;
            mAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Created with the fragment, so it exists before onResume registers the callback.
     */
    private ScanKeyService mScanKeyService = ScanKeyService.getInstance();
    private String TAG = "zy";

    /**
     * Binder callback for the scan key; it does no UI work itself and only posts to the handler
     * and manages the locate thread.
     */
    private IKeyEventCallback.Stub mCallback = new IKeyEventCallback.Stub() {

        @Override
        public void onKeyUp(int code) throws RemoteException {
            Message msg = Message.obtain();
            msg.what = 4;
            handler.sendMessage(msg);
            if (mThread != null) {
                mThread.interrupt();
            }
            mThread = null;
        }

        @Override
        public void onKeyDown(int code) throws RemoteException {
            Message msg = Message.obtain();
            msg.what = 3;
            handler.sendMessage(msg);
            mThread = new Thread(mRunnable);
            mThread.start();


        }
    };

    /**
     * Volatile because the key callback writes it while mRunnable compares it against its own
     * thread.
     */
    private volatile Thread mThread;
    AudioManager audiomanage;
    Vibrator vibrator;
    /**
     * RSSI is the last value seen for the selected tag, and Times is how many passes in a row it
     * has repeated; together they drive the lost-signal check.
     */
    private int RSSI = 0;
    private int Times = 0;
    HorizontalProgressBar mpb;
    List<String> s = new ArrayList<String>();
    List<EPC> epcList;
    /**
     * Volatile because the handler writes it while the locate thread reads it.
     */
    public volatile boolean isContinue = false;

    /**
     * Runs on the thread started by a key press and waits in 20 ms steps until isContinue is set
     * by message 5, which is only sent while a row is selected. Each pass maps the selected tag's
     * RSSI to a volume, progress and pause, so a stronger signal beeps louder and more often. It
     * returns as soon as mInventoryStart is cleared while it walks the tag list, when onKeyUp's
     * interrupt ends a pause, and once onKeyUp drops mThread.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // The loop runs only while this thread is still the one recorded in mThread.
            while (mThread == Thread.currentThread()) {
                if (isContinue) {
                    try {
                        synchronized (currentView.getContext()) {
                            // Takes a fresh copy of the reader's list on each pass and matches it
                            // against the selected entry of mEPCList.
                            epcList = mDevice.getTagIDs();
                        }
                        for (int i = 0; i < epcList.size(); i++) {
                            if (!mInventoryStart) {
                                Log.i(TAG, "mInventoryStart：" + mInventoryStart);
                                return;
                            }
                            if (mEPCList.get(mSelectedIndex).getId().equals(epcList.get(i).getId())) {
                                int rssi = epcList.get(i).rssi;
                                Log.i(TAG, epcList.get(i).getId() + "的信号强度：" + rssi);
                                // A weak reading that stays unchanged too long is treated as lost
                                if (rssi <= -45 && RSSI == rssi) {
                                    // Example: a steady -50 first sets RSSI to -50 and Times to 0.
                                    // The next eleven identical readings raise Times to 11, and
                                    // the twelfth is forced to -101. Every further identical
                                    // reading is forced too, until the value changes and Times
                                    // resets.
                                    if (Times <= 10) {
                                        Times++;
                                    } else {
                                        // -101 falls below every band that follows, since the
                                        // weakest band needs more than -100, so there is no beep,
                                        // no vibration and no pause; the bar is set to 2.
                                        rssi = -101;
                                        mpb.setProgress(2);
                                        mpb.setMax(100);
                                    }
                                } else {
                                    RSSI = rssi;
                                    Times = 0;
                                }
                                // The bands are disjoint and cover everything above -100, so each
                                // match fires at most one. Example: -66 falls in (-68,-64], giving
                                // volume index 3, progress 10 and a 600 ms pause. Stronger bands
                                // raise the volume and shorten the pause, so beeps get louder and
                                // faster.
                                if (rssi > -100 && rssi <= -68) {
                                    // Sets an absolute volume index on the music stream; flag 0
                                    // shows no volume UI.
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(5);
                                    mpb.setMax(100);
                                    // The pause sets the beep rate; an interrupt from onKeyUp here
                                    // lands in the InterruptedException catch and ends the thread.
                                    Thread.sleep(700);
                                }

                                if (rssi > -68 && rssi <= -64) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(10);
                                    mpb.setMax(100);
                                    Thread.sleep(600);
                                }
                                if (rssi > -64 && rssi <= -60) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(20);
                                    mpb.setMax(100);
                                    Thread.sleep(400);
                                }

                                if (rssi > -60 && rssi <= -56) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(28);
                                    mpb.setMax(100);
                                    Thread.sleep(400);
                                }
                                if (rssi > -56 && rssi <= -52) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(35);
                                    mpb.setMax(100);
                                    Thread.sleep(400);
                                }
                                if (rssi > -52 && rssi <= -46) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(45);
                                    mpb.setMax(100);
                                    Thread.sleep(400);
                                }
                                if (rssi > -46 && rssi <= -42) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(55);
                                    mpb.setMax(100);
                                    Thread.sleep(300);
                                }
                                if (rssi > -42 && rssi <= -38) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(65);
                                    mpb.setMax(100);
                                    Thread.sleep(200);
                                }

                                if (rssi > -38 && rssi <= -34) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(75);
                                    mpb.setMax(100);
                                    Thread.sleep(200);
                                }

                                if (rssi > -34 && rssi <= -30) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 13, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(80);
                                    mpb.setMax(100);
                                    Thread.sleep(100);
                                }
                                if (rssi > -30 && rssi <= -25) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(90);
                                    mpb.setMax(100);
                                    Thread.sleep(20);
                                }

                                if (rssi > -25 && rssi <= -20) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(95);
                                    mpb.setMax(100);

                                    Thread.sleep(20);
                                }
                                // Strongest band: full volume index 15, full bar and only a 20 ms
                                // pause.
                                if (rssi > -20) {
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
                                    playSound();
                                    vibrator.vibrate(20);
                                    mpb.setProgress(100);
                                    mpb.setMax(100);
                                    Thread.sleep(20);
                                }
                            }

                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread; any other exception below is printed and
                        // the outer loop tries again on its next pass.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    try {
                        // Idle wait until message 5 sets isContinue; an interrupt from onKeyUp
                        // ends the thread here too.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

            }
        }
    };


    /**
     * Closes the reader when the screen turns off and reopens it when the screen turns on; the
     * action string alone picks the branch, and other actions do nothing.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i("zy", "亮屏");
                mDevice.open();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.i("zy", "息屏");
                mDevice.close();
            }

        }
    };
    private boolean isBegin = false;
    Runnable run = new Runnable() {
        EPC epc = new EPC();

        @Override
        public void run() {

            while (true) {
                if (isBegin) {
                    try {
                        if (mDevice.inventoryOnce(epc, 800)) {
                            Log.i(TAG, epc.getId() + "的信号强度：" + epc.rssi);
                            if (epc.getId().equals(mEPCList.get(mSelectedIndex).getId())) {

                                int rssi = epc.rssi;
                                Log.i(TAG, epc.getId() + "的信号强度：" + rssi);
                                if (rssi < -60) {
                                    playSound();
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                                    vibrator.vibrate(20);
                                }
                                if (rssi >= -60 && rssi <= -50) {
                                    playSound();
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                    vibrator.vibrate(50);
                                }
                                if (rssi > -50 && rssi <= -40) {
                                    playSound();
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
                                    vibrator.vibrate(100);
                                }
                                if (rssi > -40 && rssi <= -30) {
                                    playSound();
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
                                    vibrator.vibrate(150);
                                }
                                if (rssi > -30) {
                                    playSound();
                                    audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
                                    vibrator.vibrate(200);
                                }

                            }
                        } else {
                            Log.i(TAG, "inventoryOnce 失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };


}
