/*
 * Downloads a file named by its sha256 in 8192-byte segments over CMD6 requests, puts the pieces
 * into an in-memory buffer, then checks the SHA-256 and hands the bytes to ResourceManager by
 * resource type. addDownloadTask builds a TaskItem whose segment map lists every offset still
 * missing, and downloadFirst sends up to 20 requests. Each good result removes its segment, copies
 * its bytes and sends one more request, so the window refills itself. Timeouts post a retry to a
 * HandlerThread one second later. Pause, continue and cancel set bits in taskState, and no request
 * goes out while pause, cancel or finish is set.
 */
package com.torrelio.youtu.pojo;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torrelio.youtu.App;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.DBControlor.CmdParamPoolManager;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.PacketManager.Cmd6Packet;
import com.torrelio.youtu.R;
import com.torrelio.youtu.ResultData.Cmd6ResultData;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.TimeoutInterface;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.FileValidateUtil;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo2.Cmd;
import com.torrelio.youtu.pojo2.CmdRequest;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.pojo2.SendPacket;
import com.torrelio.youtu.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadTask implements ResultInterface, TimeoutInterface {
    private static String TAG = DownloadTask.class.getSimpleName();
    /**
     * Bit flags OR-ed into TaskItem.taskState; START is set on the first send and is never
     * cleared, so the checks elsewhere test single bits rather than comparing whole values.
     */
    private final int      TASK_STATE_INIT   = 0x0;
    private final int      TASK_STATE_START  = 0x01;
    private final int      TASK_STATE_PAUSE  = 0x02;
    private final int      TASK_STATE_CANCEL = 0x04;
    private final int      TASK_STATE_FINISH = 0x08;

    /**
     * The shared instance is built when the class loads, so its handler thread starts then too.
     */
    private static DownloadTask instance = new DownloadTask();

    public static DownloadTask getInstance() {
        return instance;
    }

    /**
     * Each call starts another HandlerThread and keeps its own task map, so downloads added here
     * are not seen by the shared instance.
     */
    public static DownloadTask getNewInstance() {
        return new DownloadTask();
    }

    /**
     * The handler runs on the thread's looper, so retries posted by onTimeout run off the caller's
     * thread and after their delay.
     */
    private DownloadTask() {
        handlerThread = new HandlerThread("continue download");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // 26 is the same code that onTimeout writes as 0x1a; any other code is ignored.
                if (message.what == 26) {
                    TaskItem item = (TaskItem) message.obj;
                    downloadFileEx(item);
                }
            }
        };

    }

    private HandlerThread handlerThread;
    private Handler       handler;

    private class TaskItem {
        /**
         * Per-download state. fileSegment holds only the segments not yet received, keyed by byte
         * offset, revice counts the bytes received so far, and buffer holds the whole file.
         */
        UserInfo.Version   info;
        ResourceManager.ResourceType type;
        private Map<Integer, SegmentItem> fileSegment;
        private Lock lock;
        public SendPacket sendPacket;
        private AtomicInteger revice;
        String tag;
        boolean silent;
        private byte[] buffer;
        private int size;

        private int taskState;

        /**
         * sendtime is 0 until the segment's first successful send and is then the send time in
         * milliseconds, which getNextSegment uses to resend stale requests.
         */
        public class SegmentItem {
            public TaskItem task;
            public int seek;
            public int len;
            public long sendtime;
            public CmdRequest request;

            SegmentItem(TaskItem parent, int seek, int len, CmdRequest requset) {
                init(parent, seek, len);
                request = requset;
            }

            public void init(TaskItem parent, int seek, int len) {
                this.seek = seek;
                this.len = len;
                this.sendtime = 0;
            }
        }

        public TaskItem(UserInfo.Version info, ResourceManager.ResourceType type, String tag, boolean silent) {
            fileSegment = new HashMap<Integer, TaskItem.SegmentItem>();
            lock = new ReentrantLock();
            revice = new AtomicInteger(0);
            this.info = info;
            this.type = type;
            this.tag = tag;
            this.silent = silent;
            // A non-numeric pack_size makes parseInt throw NumberFormatException, which is an
            // IllegalArgumentException, so addDownloadTask catches it like the negative case; a
            // huge size can instead fail the allocation below with OutOfMemoryError.
            int size = Integer.parseInt(info.getPack_size());
            if (size < 0) {
                throw new IllegalArgumentException("pack_size: " + size);
            }
            this.size = size;
            buffer = new byte[size];
            taskState = TASK_STATE_INIT;
            sendPacket = new SendPacket();

            // This must run before init, because every segment's CmdRequest copies sendPacket's
            // message type; types with no case leave it unset.
            switch (type) {
                case RT_AD_CONFIG:
                    sendPacket.setMsgType(MsgType.DOWNLOAD_AD);
                    break;

                case RT_APK:
                    sendPacket.setMsgType(MsgType.DOWNLOAD_APK);
                    break;

                case RT_H5:
                    sendPacket.setMsgType(MsgType.DOWNLOAD_H5);
                    break;

                case RT_ICON:
                    sendPacket.setMsgType(MsgType.DOWNLOAD_ICON);
                    break;

                default:
                    break;

            }
            sendPacket.setSha256(info.getSha256());
            sendPacket.setType("1");
            // Example: a size of 20000 gives 8192-byte segments at offsets 0 and 8192, plus a
            // 3616-byte remainder at 16384.
            init(size, 8192);
        }

        /**
         * Copies len bytes to offset seek only when the whole range fits in buffer; otherwise it
         * copies nothing and returns false. With an empty buffer seek < 0 never holds, so it
         * always fails.
         */
        private boolean saveData(byte[] data, int seek, int len) {
            boolean ret = false;

            if (seek < buffer.length && (seek + len) <= buffer.length) {
                for (int i = 0; i < len; ++i) {
                    buffer[i + seek] = data[i];
                }

                ret = true;
            }

            return ret;
        }

        /**
         * Holds the item's lock so the segment map is filled in one step before other threads read
         * it.
         */
        private void init(int fileSize, int segmentLen) {
            lock.lock();
            int seek = 0;


            // Less-or-equal takes every full segment, including one that ends exactly at fileSize;
            // a shorter remainder is added below.
            while (seek + segmentLen <= fileSize) {
                CmdRequest cmdRequest = new CmdRequest(TAG, Cmd.CMD6, CmdServer.USER_DOWNLOAD, sendPacket.getMsgType());
                cmdRequest.setObj(info.getSha256());

                fileSegment.put(seek, new SegmentItem(this, seek, segmentLen, cmdRequest));
                seek += segmentLen;

            }

            // An exact multiple leaves no remainder. A size of 0 gives no segments at all.
            int left = fileSize % segmentLen;

            if (left != 0) {
                CmdRequest cmdRequest = new CmdRequest(TAG, Cmd.CMD6, CmdServer.USER_DOWNLOAD, sendPacket.getMsgType());
                cmdRequest.setObj(info.getSha256());
                fileSegment.put(seek, new SegmentItem(this, seek, left, cmdRequest));
            }

            lock.unlock();
        }

        /**
         * Returns false when the offset is already gone, for example after a duplicate response,
         * so onResult handles a segment only once.
         */
        public boolean setSegmentFinish(int seek) {
            boolean ret = false;
            lock.lock();

            if (fileSegment.containsKey(seek) != false) {
                fileSegment.remove(seek);
                ret = true;
            }

            lock.unlock();

            return ret;
        }

        /**
         * Returns null for an offset that never existed or has already finished.
         */
        public SegmentItem getSegmentFromSeek(int seek) {
            SegmentItem itemRet = null;
            lock.lock();

            if (fileSegment.containsKey(seek)) {
                itemRet = fileSegment.get(seek);
            }
            lock.unlock();

            return itemRet;
        }

        /**
         * Takes the first segment, in HashMap order and not by offset, that was never sent or was
         * sent more than 5000 ms ago. A segment sent at t=1000 can be picked again from t=6001. It
         * returns null while every remaining segment is still in flight, which stops
         * downloadFirst.
         */
        public SegmentItem getNextSegment() {
            SegmentItem segment = null;
            long timeNow = System.currentTimeMillis();
            lock.lock();

            for (Map.Entry<Integer, SegmentItem> entry : fileSegment.entrySet()) {
                SegmentItem candidate = entry.getValue();

                if (candidate.sendtime == 0 || (timeNow - candidate.sendtime) > 5 * 1000) {
                    segment = candidate;
                    break;
                }
            }

            lock.unlock();
            return segment;
        }

        //计算是否接收完毕
        public boolean addRevice(int len) {
            // The task is finished only when no segment is left and the byte count equals size.
            // For a 20000-byte file, the last 3616-byte piece brings revice to 20000. The map's
            // isEmpty is read without the lock.
            revice.addAndGet(len);

            if (fileSegment.isEmpty() && revice.get() == size) {
                return true;
            }

            return false;
        }

    }

    /**
     * Active downloads by sha256. Each call on the map is synchronized, as the result, timeout and
     * control paths use it from other threads; addDownloadTask's check and add also hold lock.
     */
    private Map<String, TaskItem> task = Collections.synchronizedMap(new HashMap<String, TaskItem>());
    /**
     * Guards only addDownloadTask's lookup and insert, so two calls for the same sha256 cannot
     * both create an item.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Handles one decoded segment. It finds the task by the packet's sha256, checks that the
     * segment exists and the length matches, marks the segment done, counts the bytes, reports
     * progress and copies the data. It then either requests the next segment or, once all bytes
     * are in, checks the whole file.
     */
    private void onResult(ReadPacket packet) {

        String sha256 = GsonUtil.getInstance().getJsonChile(packet.getData(), "sha256");
        int seek = Integer.parseInt(GsonUtil.getInstance().getJsonChile(packet.getData(), "seek"));

        TaskItem item = task.get(sha256);

        if (item == null) {
            LogUtils.eLog(getClass().getName(), "[onResult]: item is null? [sha256]:" + sha256);
            return;
        }

        if (sha256.equals(item.info.getSha256()) == false) {
            LogUtils.eLog(getClass().getName(), "[onResult]: sha256 error!  [download]:" + item.info.getSha256() + "[result]:" + sha256);
            return;
        }

        byte[] data = packet.getStream();
        TaskItem.SegmentItem segmentItem = item.getSegmentFromSeek(seek);

        // An unknown, finished or wrong-length segment is dropped, but one more request is still
        // sent so the number of requests in flight does not shrink.
        if (segmentItem == null || data == null || segmentItem.len != data.length) {
            LogUtils.eLog(getClass().getName(), "[onResult]: data error [seek]:" + seek + "[data len]:" + (data == null ? "null" : data.length) + "[segment len]:" + (segmentItem != null ? segmentItem.len : "null"));
            downloadFileEx(item);
            return;
        }

        // Another thread may have finished this offset between the lookup and here; this keeps the
        // bytes from being counted twice.
        if (item.setSegmentFinish(seek) == false) {
            LogUtils.eLog(getClass().getName(), "[onResult]: setSegmentFinish error [seek]:" + seek + "[data len]:" + (data == null ? "null" : data.length) + "[segment len]:" + (segmentItem != null ? segmentItem.len : "null"));
            downloadFileEx(item);
            return;
        }


        // Bytes are counted before they are copied, so the progress broadcast's down value already
        // includes this segment.
        boolean finish = item.addRevice(data.length);

        if (item.silent == false) {
            Intent intent = new Intent();
            intent.setAction(Actions.KEY_DOWNLOADING.getKey());
            intent.putExtra("tag", item.tag);
            intent.putExtra("down", item.revice.get());
            intent.putExtra("size", item.size);
            ViewBroadcastNotify.sendBroadcast(intent);
        }

        if (item.saveData(data, seek, data.length) == false) {
            LogUtils.eLog(getClass().getName(), "[seek]:" + seek + "[len]:" + data.length + "[buf len]:" + item.buffer.length);
            return;
        }

        // One response triggers one new request, which keeps about 20 requests in flight until no
        // segments are left.
        if (finish == false) {
            downloadFileEx(item);
        } else {

            LogUtils.eLog(getClass().getName(), "[onResult] download finish! [seek]:" + item.revice.get() + "[size]:" + item.size + "[buf size]:" + item.buffer.length);
            //校验sha256,通过之后,保存
            boolean checkRet = FileValidateUtil.validateByte(FileValidateUtil.TypeEnum.SHA256, sha256, item.buffer);

            if (checkRet == true) {
                item.taskState |= TASK_STATE_FINISH;
                task.remove(sha256);

                switch (item.type) {
                    case RT_APK:
                        LogUtils.eLog(getClass().getName(), "[onResult]: 下载APK 成功!");
                        // saveAPK returns the saved path or null; a silent task installs at once,
                        // while a visible one broadcasts the path to the UI.
                        String    path = ResourceManager.saveAPK(item.buffer, item.info.getVersion());
                        if (path != null) {
                            if (item.silent) {
                                Utils.instAllApk(App.getAppContext(), path);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Actions.KEY_DOWNLOAD_SUCCESS.getKey());
                                intent.putExtra("tag", item.tag);
                                intent.putExtra("path", path);
                                ViewBroadcastNotify.sendBroadcast(intent);
                            }
                        }

                        break;

                    case RT_H5:
                        LogUtils.eLog(getClass().getName(), "[onResult]: 下载h5资源 成功!");
                        ResourceManager.saveH5Resource(item.buffer, item.info.getVersion());
                        // After H5 resources are saved they are also reloaded into memory so the
                        // new version is used.
                        ResourceManager.loadH5ResourceToMemory();
                        break;

                    case RT_ICON:
                        LogUtils.eLog(getClass().getName(), "[onResult]: 下载icon资源 成功!");
                        ResourceManager.saveIcon(item.buffer, item.info.getVersion());
                        break;

                    case RT_AD_CONFIG:
                        LogUtils.eLog(getClass().getName(), "[onResult]: 下载广告资源配置资源 成功!");
                        // The AD config info is cached only when saving reports success.
                        if(ResourceManager.saveADConfig(item.buffer, item.info.getVersion())){
                            LogUtils.eLog(TAG,"[onResult] [info]:"+item.info.getInfo());
                            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.AD_CONFIG,item.info.getInfo());
                        }
                        break;

                    default:
                        break;
                }

            } else {
                // A failed check still ends the task, so its buffer is dropped and a fresh
                // addDownloadTask call is needed to try again.
                item.taskState |= TASK_STATE_FINISH;
                task.remove(sha256);
                LogUtils.eLog(getClass().getName(), "[onResult]:资源校验失败! [sha256]:" + sha256);

                if (!item.silent) {
                    Intent intent = new Intent();
                    intent.setAction(Actions.KEY_DOWNLOAD_FAIL.getKey());
                    intent.putExtra("tag", item.tag);
                    intent.putExtra("msg", ResourceUtil.getStringFromResouceId(R.string.resource_update_check_fail));
                    ViewBroadcastNotify.sendBroadcast(intent);
                }
            }

        }

    }

    /**
     * Acts only on a paused task that is not cancelled or finished. It clears PAUSE and refills
     * the window with up to 20 sends, because while paused no response started a new request.
     */
    public void onCountinueTask(String sha256) {
        TaskItem item = task.get(sha256);

        if (item != null) {
            if ((item.taskState & TASK_STATE_CANCEL) != 0 || (item.taskState & TASK_STATE_FINISH) != 0) {
                LogUtils.eLog(getClass().getSimpleName(), "[onCountinueTask]: 1 [task state]:" + Integer.toHexString(item.taskState));
                return;
            }

            if ((item.taskState & TASK_STATE_PAUSE) != 0) {
                item.taskState &= (~TASK_STATE_PAUSE);
                downloadFirst(item, 20);
            } else {
                LogUtils.eLog(getClass().getSimpleName(), "[onCountinueTask]: 2 [task state]:" + Integer.toHexString(item.taskState));
            }
        } else {
            LogUtils.eLog(getClass().getSimpleName(), "[onCountinueTask] [sha256]:" + sha256);
        }

    }

    /**
     * Sets PAUSE only. Responses already in flight are still stored, but downloadFileEx sends
     * nothing more until onCountinueTask.
     */
    public void onPasuseTask(String sha256) {
        TaskItem item = task.get(sha256);

        if (item != null) {
            if ((item.taskState & TASK_STATE_CANCEL) != 0 || (item.taskState & TASK_STATE_FINISH) != 0) {
                LogUtils.eLog(getClass().getSimpleName(), "[onPasuseTask]: 1 [task state]:" + Integer.toHexString(item.taskState));
                return;
            }

            item.taskState |= TASK_STATE_PAUSE;
            LogUtils.dLog(getClass().getSimpleName(), "[onPasuseTask]: [sha256]:" + sha256);
        } else {
            LogUtils.eLog(getClass().getSimpleName(), "[onPasuseTask]: [sha256]:" + sha256);
        }
    }

    /**
     * Marks the task cancelled and removes it from the map, so later responses and timeouts for
     * this sha256 find nothing and are dropped.
     */
    public void onCancelTask(String sha256) {
        TaskItem item = task.get(sha256);

        if (item != null) {
            item.taskState |= TASK_STATE_CANCEL;
            task.remove(sha256);
            LogUtils.dLog(getClass().getSimpleName(), "[onCancelTask]: [sha256]:" + sha256);
        } else {
            LogUtils.eLog(getClass().getSimpleName(), "[onCancelTask]: [sha256]:" + sha256);
        }
    }

    /**
     * Starts a download unless one with the same sha256 exists. In that case, a silent call turns
     * a visible task silent and takes the new tag, so progress broadcasts stop and a finished APK
     * installs directly. The broadcast and first sends happen after unlock, so they don't hold the
     * lock.
     */
    public void addDownloadTask(UserInfo.Version info, ResourceManager.ResourceType type, String tag, boolean silent) {
        lock.lock();
        TaskItem item = task.get(info.getSha256());

        TaskItem   newItem = null;

        if (item == null) {
            try {
                newItem = new TaskItem(info, type, tag, silent);
                task.put(info.getSha256(), newItem);
            } catch (IllegalArgumentException e) {
                newItem = null;
                LogUtils.eLog(getClass().getName(), "[addDownloadTask]: invalid [size]:" + info.getPack_size());
            } catch (OutOfMemoryError e) {
                newItem = null;
                LogUtils.eLog(getClass().getName(), "[addDownloadTask]: cannot allocate [size]:" + info.getPack_size());
            }

        } else {
            if (item.silent == false && silent == true) {
                item.silent = true;
                item.tag = tag;
            }
        }

        lock.unlock();

        if (newItem != null) {
            if (!newItem.silent) {
                Intent intent = new Intent(Actions.KEY_START_DOWNLOAD.getKey());
                intent.putExtra("tag",newItem.tag);
                intent.putExtra("sha256", info.getSha256());
                ViewBroadcastNotify.sendBroadcast(intent);
            }

            LogUtils.dLog(getClass().getName(), "[addDownloadTask]: [name]:" + newItem.info.getName() + "[segments]:" + newItem.fileSegment.size()+"[size]:"+newItem.info.getPack_size());
            // 20 requests is the starting window; each result then sends one more.
            downloadFirst(newItem, 20);
        }
    }

    /**
     * Borrows a parameter map from the pool, fills in sha256, len, seek and type, and sends the
     * CMD6 request with this object as both result and timeout listener. The map goes back to the
     * pool after the send. It returns false without sending when the pool gives no map.
     */
    private boolean downloadFileEx(String sha256, TaskItem.SegmentItem segmentItem, String param) {
        boolean ret = false;

        Map<String, Object> params = CmdParamPoolManager.getInstance().getItem();

        if (params != null) {
            params.put("sha256", sha256);
            params.put("len", segmentItem.len);
            params.put("seek", segmentItem.seek);
            params.put("type", param);
            ret = DBConnectionControlor.getInstance().sendCmd6Packet(this.getClass().getSimpleName(), CmdServer.USER_DOWNLOAD, segmentItem.request.getMsgType(), params, false, this, this, segmentItem.seek, null);
            CmdParamPoolManager.getInstance().releaseItem(params);

            LogUtils.dLog(getClass().getName(), "[downloadFileEx]: sha256:" + sha256 + "    seek:" + segmentItem.seek + "   type:" + param);
        }

        return ret;
    }

    /**
     * Sends one eligible segment unless pause, cancel or finish is set. sendtime is stamped only
     * on a successful send, so a failed segment can be picked again at once. It returns false when
     * the state blocks, nothing is eligible or the send fails.
     */
    private boolean downloadFileEx(TaskItem item) {
        boolean ret = false;

        if ((item.taskState & TASK_STATE_PAUSE) == 0 && (item.taskState & TASK_STATE_CANCEL) == 0 && (item.taskState & TASK_STATE_FINISH) == 0) {
            TaskItem.SegmentItem segmentItem = item.getNextSegment();

            if (segmentItem != null) {
                item.taskState |= TASK_STATE_START;

                ret = downloadFileEx(item.sendPacket.getSha256(), segmentItem, item.sendPacket.getType());

                if (ret == true) {
                    segmentItem.sendtime = System.currentTimeMillis();
                } else {
                    LogUtils.eLog(getClass().getSimpleName(), "[downloadFile] fail [seek]:" + segmentItem.seek + "[len]:" + segmentItem.len + "[file]:" + item.info.getSha256() + "[context]:" + segmentItem.request.getContext());
                }
            } else {
                LogUtils.dLog(getClass().getSimpleName(), "[downloadFile]: segmentItem  is null");
            }
        } else {
            LogUtils.dLog(getClass().getSimpleName(), "[downloadFile]: [task state]:" + Integer.toHexString(item.taskState));
        }
        return ret;
    }

    /**
     * Sends up to num requests and stops at the first false. For example, a 3-segment file with
     * num 20 sends 3, then getNextSegment returns null.
     */
    private void downloadFirst(TaskItem item, int num) {
        for (int i = 0; i < num; ++i) {
            if (downloadFileEx(item) == false) {
                break;
            }
        }
    }

    /**
     * Converts the CMD6 result into a ReadPacket; a null packet is ignored.
     */
    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        LogUtils.dLog(getClass().getName(), "[onResult]");
        ReadPacket packet = ReadPacket.converFromCmd6Result((Cmd6ResultData) result);

        if (packet != null) {
            onResult(packet);
        }
    }

    @Override
    public void onTimeout(String context, Object obj) {
        LogUtils.dLog(getClass().getName(), "[onTimeout]");
       // obj is taken to be the Cmd6Packet that was sent, and the task is found through the sha256
       // in its params.
       Map<String,Object> map= ((Cmd6Packet)obj).getParams();

        TaskItem item = task.get(map.get("sha256"));

        if (item != null) {

            Message msg = Message.obtain();
            msg.what = 0x1a;
            msg.obj = item;


            // The retry one second later picks whatever segment is eligible then. The timed-out
            // segment comes back only once its sendtime is more than 5 s old; before that, another
            // unsent or stale segment is sent instead.
            handler.sendMessageDelayed(msg, 1000);
        }
    }


}
