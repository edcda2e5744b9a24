/*
 * Runs a shared whiteboard between two chat users. Strokes drawn on the canvas are gathered into
 * stroke lists, packed into packets of at most ten, encoded to bytes and hex text, and pushed to
 * the peer's device through the push service on a worker thread. On success the same text is
 * stored as an outgoing share row. Content observers and async queries on the message table bring
 * stored or incoming share rows back as cursors; these are decoded into stroke lists and redrawn.
 * Document name, chat and the engine's new-share and name-changed flags decide in onResume whether
 * the board starts empty or reloads its stored strokes.
 */
package com.bririvan.android.imclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.IMClientNotificationManager;
import com.bririvan.android.imclient.IMClientService;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.db.CustomQueryHandler;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Three stroke lists are kept: strokes decoded from incoming rows, strokes drawn here or loaded
 * from outgoing rows, and the drawn strokes not yet sent. The last list is a subset of the local
 * list and is the only one that undo touches.
 */
public class WhiteBoard extends FragmentActivity {

    private static final String LOG_TAG = "WhiteBoard";
    /**
     * Rebuilt on every send, so packets from an earlier send are never sent again.
     */
    private ArrayList<BytePacket> mLocalPacketArray = null;
    /**
     * Holds the bytes of the last decoded row; only updateWhiteBoard writes it.
     */
    private byte[] buffer = null;
    private List<Stroke> mRemoteStrokeBuffer;
    private List<Stroke> mLocalStrokeBuffer;
    private List<Stroke> mUnsentStrokeBuffer;

    private int mActualScreenHeight;
    private int mActualScreenWidth;
    private CanvasView mPage;

    /**
     * The stroke being drawn, between putStartDim and putEndDim.
     */
    private Stroke mCurrentStroke = null;
    private String mDocName = null;
    private ActionBar mActionBar;
    private CustomQueryHandler mQueryHandler;
    /**
     * Static so getChat can hand it out; onResume overwrites it from each intent.
     */
    private static Chat mChat;
    /**
     * True between onResume and onPause; read through the static isRunning().
     */
    private static boolean isRunning = false;
    private String mDeviceId;

    private static XmppClient mClient;

    public static final String SHARE_BUNDLE = "com.bririvan.android.imclient.shareBundle";
    public static final String SHARE_DATA = "com.bririvan.android.imclient.shareData";
    public static final int UPDATE_OPEN_SHARE = 201;
    public static final int UPDATE_LOCAL_SHARE = 202;
    public static final int UPDATE_REMOTE_SHARE = 203;
    public static final int UPDATE_SHARE_PAGE_ENABLED_STATUS = 204;

    private ImageView sendButton;
    
    private RelativeLayout graphLayout;

    private RelativeLayout.LayoutParams lp;

    /**
     * Packet sequence counter. startPreparing resets it to zero and preparePacket increments it
     * once per packet.
     */
    private short seqNo;

    private ContentObserver mObserver;
    private ContentObserver deviceIdObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whiteboard);

        // The taller side is always stored as height and the shorter as width, whatever the
        // rotation. A 1280x720 screen in landscape still gives height 1280 and width 720, so every
        // Stroke gets the same pair of dimensions.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        if (metric.heightPixels > metric.widthPixels) {
            mActualScreenHeight = metric.heightPixels;
            mActualScreenWidth = metric.widthPixels;
        } else {
            mActualScreenWidth = metric.heightPixels;
            mActualScreenHeight = metric.widthPixels;
        }

        mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);

        mQueryHandler = new CustomQueryHandler(getContentResolver());

        // Both observers are given mHandler, so onChange runs on the main thread. Both are
        // unregistered in onDestroy.
        mObserver = new CustomContentObserver(this, mHandler);
        getContentResolver().registerContentObserver(IMConstants.MESSAGE_TABLE.CONTENT_URI, true, mObserver);

        deviceIdObserver = new DeviceIdUpdateObserver(mHandler);
        getContentResolver().registerContentObserver(IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_URI, true, deviceIdObserver);

        ImageView img = (ImageView) this.findViewById(R.id.back_button);
        img.setBackgroundResource(R.drawable.buddylist_back_button_selector);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WhiteBoard.this.finish();
                overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
            }
        });

        ImageView delete = (ImageView) findViewById(R.id.delete);
        delete.setVisibility(View.VISIBLE);
        ImageView undo = (ImageView) findViewById(R.id.undo);
        undo.setVisibility(View.VISIBLE);
        ImageView account = (ImageView) findViewById(R.id.account);
        account.setVisibility(View.GONE);

        sendButton = (ImageView) findViewById(R.id.send_share_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPreparing();
            }
        });
        mRemoteStrokeBuffer = new ArrayList<Stroke>();
        mLocalStrokeBuffer = new ArrayList<Stroke>();
        mUnsentStrokeBuffer = new ArrayList<Stroke>();
        // The dialog shows only until the user ticks its check box; after that the preference
        // hides it.
        showHelpDialog();

        // mClient must be set before onResume, because getDeviceIdFromDb and send read its local
        // jid.
        mClient = XmppClientFactory.getClientInstance(this, XmppClient.GTALK);
    }

    /**
     * All three cases do the same thing: a Cursor passed in obj is decoded and drawn by
     * updateWhiteBoard. Other message codes, including the enabled-status one, fall to default and
     * do nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPDATE_OPEN_SHARE:
                    Log.v(LOG_TAG, "UPDATE_OPEN_SHARE");
                    if (msg.obj != null && msg.obj instanceof Cursor) {
                        Log.v(LOG_TAG, "updating whiteboard");
                        updateWhiteBoard((Cursor) msg.obj);
                    } else {
                        Log.v(LOG_TAG, "Cursor was null");
                    }
                    break;

                case UPDATE_LOCAL_SHARE:
                    Log.v(LOG_TAG, "UPDATE_LOCAL_SHARE");
                    if (msg.obj != null && msg.obj instanceof Cursor) {
                        updateWhiteBoard((Cursor) msg.obj);
                    } else {
                        Log.v(LOG_TAG, "Cursor was null");
                    }
                    break;

                case UPDATE_REMOTE_SHARE:
                    if (msg.obj != null && msg.obj instanceof Cursor) {
                        Log.v(LOG_TAG, "Message : UPDATE_REMOTE_SHARE");
                        updateWhiteBoard((Cursor) msg.obj);
                        break;
                    } else {
                        Log.v(LOG_TAG, "Cursor was null");
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();
        Intent i = getIntent();
        if (i != null) {
            // The share bundle must be present in the intent, because getSerializable is called on
            // it directly.
            mChat = (Chat) i.getBundleExtra(SHARE_BUNDLE).getSerializable(SHARE_DATA);

            // A new share wipes the canvas, all stroke lists and the document name. Otherwise the
            // stored strokes are reloaded for the chat's document.
            if (IMClientEngine.isNewShare()) {
                Log.v(LOG_TAG, "isNewShare");
                if (mChat != null) {
                    Log.v(LOG_TAG, "chat is not null");
                    mDocName = null;
                    initialiseCanvas();
                    clearTemporaryData();
                    resetDocName();// reset document name when opening new
                    // whiteboard
                    showPage();
                } else {
                    Toast.makeText(getApplicationContext(), "Error while opening WhiteBoard", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Log.v(LOG_TAG, "is not a new share");
                String oldDocName = mDocName;
                if (mChat != null) {
                    Log.v(LOG_TAG, "chat is not null");
                    mDocName = mChat.docName();
                    if (mDocName != null) {
                        Log.v(LOG_TAG, "docname is not null");
                        // A different name from the chat is kept only when the engine reports a
                        // rename; then the old strokes are dropped. Otherwise the previous name is
                        // written back into the chat.
                        if (!mDocName.equalsIgnoreCase(oldDocName)) {
                            Log.v(LOG_TAG, "docname is different");
                            if (!IMClientEngine.wasDocNameChanged()) {
                                Log.v(LOG_TAG, "docname was not changed");
                                mDocName = oldDocName;
                                mChat.setDocName(mDocName);
                            } else {
                                clearTemporaryData();
                            }
                        }
                    } else {
                        Log.v(LOG_TAG, "docname was null");
                        mDocName = oldDocName;
                        mChat.setDocName(mDocName);
                    }
                    initialiseCanvas();
                    showPage();
                    // The strokes still held are drawn at once. The async query then adds the
                    // stored ones.
                    draw();
                    // The query brings back every stored stroke; unsent ones are only here.
                    mRemoteStrokeBuffer.clear();
                    // retainAll matches with equals, so only the very Stroke objects that are
                    // still unsent stay in the local list.
                    mLocalStrokeBuffer.retainAll(mUnsentStrokeBuffer);
                    queryForOldShares(mChat);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Error while opening WhiteBoard", Toast.LENGTH_LONG).show();
            finish();
        }
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActionBar.dismiss();
        isRunning = false;
        Log.v(LOG_TAG, "onPause called");
    }

    @Override
    protected void onDestroy() {
        // The observers are unregistered first, so no onChange can reach the lists after they are
        // nulled.
        getContentResolver().unregisterContentObserver(mObserver);
        getContentResolver().unregisterContentObserver(deviceIdObserver);
        mRemoteStrokeBuffer = null;
        mLocalStrokeBuffer = null;
        mUnsentStrokeBuffer = null;
        mLocalPacketArray = null;
        super.onDestroy();
        // No canvas exists when onResume finished at once.
        if (mPage != null) {
            mPage.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that the following onResume reads the chat from the newest
        // intent.
        setIntent(intent);
    }

    /**
     * The same CanvasView is reused once created; later calls only clear it.
     */
    private void initialiseCanvas() {
        Log.v(LOG_TAG, "initialise canvas!!!!!!!!!");
        if (mPage == null) {
            mPage = new CanvasView(this, WhiteBoard.this);
        } else {
            mPage.clearCanvas();
        }

        setupCanvas(mPage);
    }

    private void clearTemporaryData() {
        Log.v(LOG_TAG, "Clearing Temporary Data");
        mRemoteStrokeBuffer.clear();
        mLocalStrokeBuffer.clear();
        mUnsentStrokeBuffer.clear();
    }

    private void resetDocName() {
        mDocName = null;
    }

    public class CustomContentObserver extends ContentObserver {

        WhiteBoard currentActivity;

        public CustomContentObserver(WhiteBoard activity, Handler handler) {
            super(handler);
            currentActivity = activity;

        }

        @Override
        public void onChange(boolean selfChange) {
            Log.v(LOG_TAG, "CustomContentObserver: onChange");
            super.onChange(selfChange);
            if (currentActivity.hasWindowFocus()) {
                Log.v(LOG_TAG, "CustomContentObserver: currentActivity.hasWindowFocus()");
                queryForLatestVersion();
                mActionBar.updateUnreadCount();
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    public class DeviceIdUpdateObserver extends ContentObserver {

        public DeviceIdUpdateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(LOG_TAG, "onChange of Device ID");
            String devId = getDeviceIdFromDb();
            if (devId != null) {
                mHandler.sendMessage(Message.obtain(mHandler, UPDATE_SHARE_PAGE_ENABLED_STATUS));
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Does nothing while no document name exists, so an untouched board is not reset. Setting the
     * new-share flag makes the next onResume start empty as well.
     */
    public void openNewWhiteboard() {
        Log.v(LOG_TAG, "openNewWhiteboard " + mDocName);
        if (mDocName != null) {
            IMClientEngine.setNewShare(true);
            initialiseCanvas();
            clearTemporaryData();
            resetDocName();// reset document name when opening new whiteboard
            showPage();
            draw();
        }
    }

    /**
     * Only strokes drawn since the last successful send can be undone, newest first. The same
     * object is then removed from the local list, and remote strokes are never touched. The null
     * check covers calls made after onDestroy.
     */
    public void undo() {
        if (mUnsentStrokeBuffer != null) {
            int size = mUnsentStrokeBuffer.size();
            if (size > 0) {
                Stroke stroke = mUnsentStrokeBuffer.remove(size - 1);
                if (stroke != null) {
                    Log.v(LOG_TAG, "Removed Stroke at " + (size - 1) + " from mUnsentStrokeBuffer");
                    boolean res = mLocalStrokeBuffer.remove(stroke);
                    if (res) {
                        Log.v(LOG_TAG, "Removed Stroke at " + (size - 1) + " from mLocalStrokeBuffer");
                    } else {
                        Log.v(LOG_TAG, "FAILED to Remov Stroke at " + (size - 1) + " from mLocalStrokeBuffer");
                    }
                    draw();
                } else {
                    Log.v(LOG_TAG, "FAILED to Remov Stroke at " + (size - 1) + " from mUnsentStrokeBuffer");
                }
            }
        }
    }

    private void setupCanvas(CanvasView view) {
        graphLayout = (RelativeLayout) this.findViewById(R.id.rLayout); // fetches the white board_layout
        // The canvas is put at child index 0, replacing any view already there. In a
        // RelativeLayout the lowest index is drawn first, so the other controls stay on top of it.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        if (graphLayout.getChildAt(0) != null) {
            graphLayout.removeViewAt(0);
        }
        graphLayout.addView(view, 0);
    }

    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.delete_dialog_msg))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openNewWhiteboard();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        builder.show();
    }

    /**
     * The peer is whichever of the chat's two jids is not the local one. The value from the push
     * service is stored under that peer.
     */
    private void setDeviceIdToDb(String deviceId) {
        Log.v(LOG_TAG, "setDeviceIdToDb");
        String jid;

        if (TextUtils.equals(mClient.getLocalJid(), mChat.to())) {
            jid = mChat.from();
        } else {
            jid = mChat.to();
        }

        Utility.updateDeviceIdToDb(this, jid, deviceId);
    }

    /**
     * A non-null id is cached in mDeviceId and returned without another lookup. A null result is
     * not cached, so the next call reads the database again.
     */
    private String getDeviceIdFromDb() {
        Log.v(LOG_TAG, "getDeviceIdFromDb");
        if (mDeviceId != null) {
            return mDeviceId;
        } else {
            String jid;
            if (TextUtils.equals(mClient.getLocalJid(), mChat.to())) {
                jid = mChat.from();
            } else {
                jid = mChat.to();
            }
            mDeviceId = Utility.getDeviceIdFromDb(this, jid);
            return mDeviceId;
        }
    }

    /**
     * Both jids of the chat are bound to each jid column, so rows in either direction match.
     * String.valueOf turns a null document name into the text "null".
     */
    private void queryForOldShares(Chat chat) {
        Log.v(LOG_TAG, "queryForOldShares");
        String usersInSession = " in (?,?)";
        String selectionString = "type=1"
                + " and document_name=?"
                + " and my_jid" + usersInSession
                + " and friend_jid" + usersInSession;
        String[] selectionArgs = new String[]{String.valueOf(chat.docName()),
                String.valueOf(chat.to()), String.valueOf(chat.from()),
                String.valueOf(chat.to()), String.valueOf(chat.from())};

        Log.v(LOG_TAG, "Query Local Shares : SelectionString : " + selectionString);
        // mHandler goes along with the query as its cookie, for the result cursor to reach
        // handleMessage.
        mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.LOCAL_SHARE, mHandler, IMConstants.MESSAGE_TABLE.CONTENT_URI, new String[]{"content",
                "document_name", "msg_direction"}, selectionString, selectionArgs, null);
    }

    private void showPage() {
        Log.v(LOG_TAG, "show WhiteBoard Page");
        if (!mPage.isShown()) {
            mPage.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Clears the given Canvas.
     */
    public CanvasView clearCanvasPage(CanvasView view) {
        Log.v(LOG_TAG, "clearCanvasPage");
        // getStrokeBuffer returns the remote list only for mPage and null for any other view. So
        // only mPage's remote strokes are cleared; local strokes stay.
        if (getStrokeBuffer(view) != null) {
            getStrokeBuffer(view).clear();
        }
        view.setClearFlag(true);
        view.setContent(null);
        view.invalidate();
        return view;
    }

    public List<Stroke> getStrokeBuffer(CanvasView view) {
        Log.v(LOG_TAG, "getStrokeBuffer");
        List<Stroke> allStrokes = null;
        if (view.equals(mPage)) {
            allStrokes = mRemoteStrokeBuffer;
        }
        return allStrokes;
    }

    // Received from canvas.
    public void putStartDim(float x, float y) {
        // Each stroke gets the portrait-normalized screen size measured in onCreate.
        Stroke stroke = new Stroke(mActualScreenHeight, mActualScreenWidth);
        stroke.putStart(x, y);
        mCurrentStroke = stroke;
    }

    // Received from canvas
    public void putEndDim(float x, float y) {
        // Must follow putStartDim, because mCurrentStroke is null before the first touch start.
        mCurrentStroke.putEnd(x, y);
        mCurrentStroke.setRemote(false);
        // A stroke finished while the page is hidden is dropped; it never reaches either list.
        if (mPage.isShown()) {
            // The first local stroke on an empty list gives the board a document name, if it has
            // none yet.
            if (mLocalStrokeBuffer.size() == 0) {
                setDocumentName();
            }
            mLocalStrokeBuffer.add(mCurrentStroke);
            Log.v(LOG_TAG, "Current Stroke added to Local buffer : " + mCurrentStroke.numOfMoves);
            // Drawing ends the new-share and rename state, so a later onResume reloads this board
            // instead of clearing it.
            IMClientEngine.setNewShare(false);
            IMClientEngine.changeDocName(false);
            mUnsentStrokeBuffer.add(mCurrentStroke);
        }
    }

    // Received from canvas.
    public void putMoveDim(float x, float y) {
        // Long strokes are cut once the move counter passes 200. The stroke is ended at the
        // current point and a new one starts there, so the line stays continuous. This also keeps
        // each stroke's move count small for the short field it is encoded in.
        if (mCurrentStroke.numOfMoves <= 200) {
            mCurrentStroke.putMove(x, y);
        } else {
            putEndDim(x, y);
            putStartDim(x, y);
        }
    }

    /**
     * The lists are packed here on the UI thread. Only encoding and network sends run on the
     * worker thread.
     */
    public void startPreparing() {
        Log.v(LOG_TAG, "startPreparing");
        mLocalPacketArray = new ArrayList<BytePacket>();
        seqNo = 0;
        preparePacket(mLocalStrokeBuffer);
        // The push service is reached off the UI thread; send() comes back to it for the screen.
        new Thread() {
            @Override
            public void run() {
                send();
            }
        }.start();
    }

    /**
     * Strokes are packed ten per packet. The packet that takes the last stroke has its continuity
     * byte set to 1; every other packet gets 0. With 23 strokes this gives packets of 10 (sequence
     * 0, bit 0), 10 (sequence 1, bit 0) and 3 (sequence 2, bit 1). With exactly 10 strokes the
     * single full packet gets bit 1 and no trailing packet is made. An empty list makes no
     * packets.
     */
    public void preparePacket(List<Stroke> buf) {
        Log.v(LOG_TAG, "preparePacket");
        BytePacket currentPacket = null;
        short pageNum = 0;
        boolean isFull = true;

        // pageNum is 0 on both paths, so every packet is page 0, the only page decodeData keeps.
        if (buf.equals(mLocalStrokeBuffer)) {
            pageNum = 0;
        }

        for (int i = 0; i < buf.size(); i++) {
            // Start a new packet once the previous one has been filled.
            if (isFull) {
                currentPacket = new BytePacket();
                isFull = false;
            }

            // Strokes 1 to 9 are simply added; the tenth closes the packet with its header filled.
            if (currentPacket.pStroke.size() < 9) {
                currentPacket.pStroke.add(buf.get(i));
            } else {
                currentPacket.pMainHeader.pageNum = pageNum;
                currentPacket.pMainHeader.sequenceNumber = seqNo++;
                // Bit 0 means more strokes follow. Bit 1 means this was the last stroke of the
                // list.
                if (buf.size() > i + 1) {
                    currentPacket.pMainHeader.continuityBit = 0;
                } else {
                    currentPacket.pMainHeader.continuityBit = 1;
                }
                currentPacket.pMainHeader.noOfStrokes = 10;
                currentPacket.pStroke.add(buf.get(i));
                isFull = true;
                mLocalPacketArray.add(currentPacket);
                Log.v(LOG_TAG, "packet added");
            }
        }

        // Last packet added directly as the packet aren't full yet.
        if (isFull == false) {
            currentPacket.pMainHeader.pageNum = pageNum;
            currentPacket.pMainHeader.sequenceNumber = seqNo++;
            currentPacket.pMainHeader.continuityBit = 1;
            currentPacket.pMainHeader.noOfStrokes = (short) currentPacket.pStroke.size();
            mLocalPacketArray.add(currentPacket);
            Log.v(LOG_TAG, "packet added");
        }
    }

    /**
     * An IOException is only printed, and whatever bytes were written up to then are still
     * returned.
     */
    private byte[] encodeData(BytePacket p) {
        Log.v(LOG_TAG, "encodeData");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            encodeMainHeader(p.pMainHeader, dos);
            for (Stroke s : p.getStroke()) {
                encodeStroke(s, dos);
            }
            dos.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Header layout: page number as one byte (low 8 bits of the value), sequence number as a
     * two-byte big-endian short, then continuity and stroke count as one byte each.
     * decodeMainHeader reads the same five bytes back in the same order.
     */
    public void encodeMainHeader(MainHeader m, DataOutputStream dos) throws IOException {
        Log.v(LOG_TAG, "encodeMainHeader");
        dos.write(m.getPageNum());
        dos.writeShort(m.getSequenceNumber());
        dos.write(m.getContinuityBit());
        dos.write(m.noOfStrokes);
    }

    /**
     * Layout per stroke: the move count as a short, start x and y as ints, the move ints, then end
     * x and y. decodeStrokes reads 2 times the move count ints between start and end, so the
     * values from getIntMove must number exactly that.
     */
    private void encodeStroke(Stroke s, DataOutputStream dos) throws IOException {
        Log.v(LOG_TAG, "encodeStroke");
        dos.writeShort(s.numOfMoves);
        dos.writeInt(s.start[0]);
        dos.writeInt(s.start[1]);
        for (int m : s.getIntMove()) {
            dos.writeInt(m);
        }
        dos.writeInt(s.end[0]);
        dos.writeInt(s.end[1]);
    }

    private void setDocumentName() {
        Log.v(LOG_TAG, "inputDocName : " + mDocName);
        // An existing name is kept. Only a null or empty name is replaced by a random UUID string.
        if (TextUtils.isEmpty(mDocName)) {
            mDocName = UUID.randomUUID().toString();
        }
    }

    /**
     * Runs on the worker thread. Each packet goes as its own message, "type:jid:docName:hex". All
     * packets are tried even after one fails, and the hex of all of them is joined for storage.
     * With no packets, nothing is sent, stored or shown.
     */
    public void send() {
        Log.v(LOG_TAG, "send()");
        if (mLocalPacketArray.size() >= 1) {
            String fullData = "";
            boolean sent = true;
            for (BytePacket p : mLocalPacketArray) {
                byte[] buffer = encodeData(p);
                String str = Utility.bytesToHexString(buffer);
                fullData = fullData + str;
                Log.v(LOG_TAG, "send!!!!!!!!!!!!!! ---Size of buffer : " + buffer.length);
                // The &= keeps sent true only if every packet was delivered.
                sent &= sendMessage(mClient.getType() + ":" + mClient.getLocalJid() + ":" + mDocName + ":" + str);
            }
            final String shareData = fullData;
            final boolean allSent = sent;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed send keeps the strokes unsent and stores no share.
                    if (!allSent) {
                        Toast.makeText(getApplicationContext(), "Error while sending WhiteBoard", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Clearing the unsent list after a full send ends undo for these strokes. The
                    // null check covers an activity destroyed while the worker thread ran.
                    if (mUnsentStrokeBuffer != null) {
                        mUnsentStrokeBuffer.clear();
                    }
                    Log.v(LOG_TAG, shareData);
                    addShareToDataBase(shareData);
                    Animation sendAnimation = AnimationUtils.loadAnimation(WhiteBoard.this, R.anim.pull_out_to_right);
                    if (mPage.isShown()) {
                        mPage.startAnimation(sendAnimation);
                    }
                }
            });
        }
    }

    /**
     * Sender.send with a retry count of 5 is used. Success means a returned message id. A
     * canonical registration id in the result replaces the peer's stored device id. No stored
     * device id, an IOException, or a result without a message id all give false.
     */
    private boolean sendMessage(String msg) {
        Log.v(LOG_TAG, "sendMessage()");
        final Sender sender = new Sender(IMConstants.GCMConstants.GCM_API_KEY);
        final com.google.android.gcm.server.Message message =
                new com.google.android.gcm.server.Message.Builder().addData("payload", msg).build();

        Result r = null;
        try {
            if (getDeviceIdFromDb() != null) {
                r = sender.send(message, getDeviceIdFromDb(), 5);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (r != null) {
            Log.v(LOG_TAG, "GCM Message Sent " + r.getMessageId());
            if (r.getMessageId() != null) {
                String canonicalRegId = r.getCanonicalRegistrationId();
                if (canonicalRegId != null) {
                    setDeviceIdToDb(canonicalRegId);
                }
                return true;
            } else {
                TextUtils.equals(r.getErrorCodeName(), "NotRegistered");
            }
        } else {
            Log.e(LOG_TAG, "GCM Send returned NULL");
        }
        return false;
    }

    /**
     * The share row is written as outgoing and already read, so the unread query in
     * queryForLatestVersion never picks it up. The insert is async and has no cookie.
     */
    public void addShareToDataBase(String shareString) {
        Log.v(LOG_TAG, "addShareToDataBase");
        ContentValues values = new ContentValues();
        values.put("client_id", mChat.getClientId());
        String sender = mChat.from();
        values.put("my_jid", sender);
        values.put("friend_jid", mChat.to());

        values.put("type", Chat.Type.SHARE);
        values.put("document_name", mDocName);
        values.put("content", shareString);
        values.put("timestamp", System.currentTimeMillis());
        values.put("status", IMConstants.MESSAGE_STATUS.READ_MSG);

        values.put("msg_direction", IMConstants.MESSAGE_DIRECTION.OUT_GOING_MSG);

        Log.v(LOG_TAG, "sender " + sender);
        Log.v(LOG_TAG, "chat.to() " + mChat.to());
        Log.v(LOG_TAG, "Chat.Type 1");
        Log.v(LOG_TAG, "Docname " + mDocName);
        Log.v(LOG_TAG, "ShareString " + shareString);
        Log.v(LOG_TAG, "Message Direction 1");
        mQueryHandler.startInsert(IMConstants.QUERY_TOKEN.WHITEBOARD, null,
                IMConstants.MESSAGE_TABLE.CONTENT_URI, values);
        IMClientService.setActivitySortFlag(true);
    }

    /**
     * Packets are read until one has continuity bit 1. Their strokes are added to the remote or
     * local list only after the whole record was read. A record cut short ends in an EOFException
     * from readShort or readInt, which is caught, and then none of its strokes are added. Only
     * page 0 packets are kept.
     */
    public void decodeData(byte[] content, boolean isRemote) {
        Log.v(LOG_TAG, "decodeData");
        BytePacket bPacket;
        ByteArrayInputStream bis = new ByteArrayInputStream(content);
        DataInputStream dis = new DataInputStream(bis);
        try {
            ArrayList<BytePacket> packetArray = new ArrayList<BytePacket>();

            // Read packets until the one marked as last.
            int continuityBit = 0;
            do {
                bPacket = new BytePacket();
                bPacket.pMainHeader = decodeMainHeader(dis);
                bPacket.pStroke = decodeStrokes(dis, bPacket.pMainHeader.noOfStrokes, isRemote);
                packetArray.add(bPacket);
                continuityBit = bPacket.pMainHeader.continuityBit;
            } while (continuityBit != 1);

            Log.d(LOG_TAG, "Size of packet array : " + packetArray.size());
            for (BytePacket p : packetArray) {
                Log.d(LOG_TAG, "Packet no: " + p.pMainHeader.sequenceNumber + " Strokes num : " + p.pMainHeader.noOfStrokes);
            }

            for (BytePacket p : packetArray) {
                if (p.getMainHeader().getPageNum() == 0) {
                    for (int i = 0; i < p.pStroke.size(); i++) {
                        Log.v(LOG_TAG, "stroke " + i + " added to strokebuffer " + isRemote);
                        if (isRemote) {
                            mRemoteStrokeBuffer.add(p.pStroke.get(i));
                        } else {
                            mLocalStrokeBuffer.add(p.pStroke.get(i));
                        }
                        Log.v(LOG_TAG, "remotebuffer.add " + p.pStroke.get(i));
                    }
                }
            }

            packetArray.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MainHeader decodeMainHeader(DataInputStream dis) throws IOException {
        Log.v(LOG_TAG, "decodeMainHeader");
        MainHeader m = new MainHeader();
        // read() gives one unsigned byte, or -1 at the end of the stream. The short read next then
        // fails with EOFException.
        m.pageNum = (short) dis.read();
        m.sequenceNumber = dis.readShort();
        m.continuityBit = (short) dis.read();
        m.noOfStrokes = (short) dis.read();
        return m;
    }

    public List<Stroke> decodeStrokes(DataInputStream dis, short numberOfStrokes, boolean isRemote) throws IOException {
        Log.v(LOG_TAG, "color test: chat.from():" + mChat.from());
        List<Stroke> ls = new ArrayList<Stroke>();
        for (short i = 0; i < numberOfStrokes; i++) {
            Stroke s = new Stroke(mActualScreenHeight, mActualScreenWidth);
            s.setRemote(isRemote);
            Log.v(LOG_TAG, "while decoding: " + "REMOTE:" + s.getmRemote());
            s.numOfMoves = dis.readShort();
            s.start[0] = dis.readInt();
            s.start[1] = dis.readInt();
            // Each move is an x/y pair.
            for (short j = 0; j < (2 * s.numOfMoves); j++) {
                s.moves.add(dis.readInt());
                j++;
                s.moves.add(dis.readInt());
            }
            s.end[0] = dis.readInt();
            s.end[1] = dis.readInt();
            ls.add(s);
        }
        return ls;
    }

    /**
     * A fresh list is built each time: remote strokes first, then local. The canvas gets the
     * combined content without either stroke list being changed.
     */
    public void draw() {
        Log.v(LOG_TAG, "Size of Remote BUffer = " + mRemoteStrokeBuffer.size());
        Log.v(LOG_TAG, "Size of Local BUffer = " + mLocalStrokeBuffer.size());

        List<Stroke> allData = new ArrayList<Stroke>(mRemoteStrokeBuffer);
        allData.addAll(mLocalStrokeBuffer);

        mPage.setContent(allData);
        Log.v(LOG_TAG, "Size of All BUffer = " + allData.size());
        mPage.invalidate();
    }

    /**
     * Each row's hex content is turned back into bytes and decoded: incoming rows as remote
     * strokes, others as local. The board is redrawn once after all rows. The cursor is closed
     * here in every non-null case, including an empty one.
     */
    public void updateWhiteBoard(Cursor c) {
        if (c != null) {
            Log.v(LOG_TAG, "updateWhiteBoard: c.getCount() : " + c.getCount());
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String str = c.getString(c.getColumnIndex("content"));
                    c.getString(c.getColumnIndex("document_name"));
                    int direction = c.getInt(c.getColumnIndex("msg_direction"));
                    Log.v(LOG_TAG, "================== updateWhiteBoard : docName : " + mDocName);
                    buffer = Utility.hexStringToBytes(str);
                    if (direction == IMConstants.MESSAGE_DIRECTION.IN_COMING_MSG) {
                        decodeData(buffer, true);
                    } else {
                        decodeData(buffer, false);
                    }
                    // Runs once per row and marks every row of the current document as read,
                    // whatever its jids. It also cancels the notification.
                    updateStatus(mDocName);
                    c.moveToNext();
                }
                draw();
            }
            c.close();
        }
    }

    public void updateStatus(String docName) {
        ContentValues values = new ContentValues();
        values.put("status", IMConstants.MESSAGE_STATUS.READ_MSG);
        int numRows = getContentResolver().update(IMConstants.MESSAGE_TABLE.CONTENT_URI, values,
                "document_name=?", new String[]{String.valueOf(docName)});
        Log.v(LOG_TAG, "numRows updated : " + numRows);
        IMClientNotificationManager.getInstance().cancelNotification();
        if (mActionBar != null) {
            mActionBar.updateUnreadCount();
        }
    }

    /**
     * Fetches only the newest unread share of this document between the two users. "limit 1" is
     * added to the sort order because the query call has no limit parameter. With no document name
     * set, nothing is queried.
     */
    private void queryForLatestVersion() {
        Log.v(LOG_TAG, "queryForLatestVersion");
        if (mDocName != null) {
            String usersInSession = " in (?,?)";
            String selection = "my_jid" + usersInSession + " and "
                    + "type = 1" + " and "
                    + "status is 0" + " and "
                    + "friend_jid" + usersInSession
                    + " and " + "document_name=?";
            String[] selectionArgs = new String[]{String.valueOf(mChat.to()), String.valueOf(mChat.from()),
                    String.valueOf(mChat.to()), String.valueOf(mChat.from()), mDocName};
            Log.v(LOG_TAG, "queryForLatestVersion: selectionString: " + selection);
            mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.WHITEBOARD, mHandler,
                    IMConstants.MESSAGE_TABLE.CONTENT_URI, new String[]{"content",
                            "document_name", "msg_direction"}, selection, selectionArgs,
                    "timestamp desc limit 1");
        } else {
            Log.e(LOG_TAG, "Document name not set so cannot query for latest shared object");
        }
    }

    public void showHelpDialog() {

        // check for if check box state in preference get helps only if user has not checked the dont show help screen.
        if (PreferenceHelper.getInstance(this).getWhiteboardHelp() == 0) {
            Log.v(LOG_TAG,"**************** WHITE BOARD CLICKED : OPEN DIALOG CALLED ***************");
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.whiteboard_help);

            //checkbox and button listener
            final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.check_box_help);

            ImageView imageview = (ImageView) dialog.findViewById(R.id.wb_help_image);
            // The bounds-only decode reads the image size without loading any pixels.
            final int IMAGEMAXSIZE = 200; //Max width,height value for resize.
            BitmapFactory.Options o = new BitmapFactory.Options();  // decode only the image bounds first
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(),R.drawable.wb_help, o);

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            // The image is halved while both halves stay at least 200. An 800x600 image becomes
            // 400x300 with scale 2; the next halving would give 150 for the height, so the loop
            // stops there.
            while (true) {
                if (width_tmp / 2 < IMAGEMAXSIZE || height_tmp / 2 < IMAGEMAXSIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize takes the power of two found above, so the bitmap is decoded already
            // reduced.
            opts.inSampleSize = scale;
            opts.inDither = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inTempStorage = new byte[16 * 1024];


            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wb_help,opts);
            imageview.setImageBitmap(bmp);
            Button button = (Button) dialog.findViewById(R.id.btn_ok);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        //set in preference no help required next time
                        PreferenceHelper.getInstance(WhiteBoard.this).setWhiteboardHelp(1);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns the chat set by the last onResume, or null before the first one.
     */
    public static Chat getChat() {
        return mChat;
    }

    public static boolean isRunning() {
        return isRunning;
    }
}
