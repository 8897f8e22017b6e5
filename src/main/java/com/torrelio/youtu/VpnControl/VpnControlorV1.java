package com.torrelio.youtu.VpnControl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torrelio.youtu.App;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.ConnectionEvent;
import com.torrelio.youtu.NetworkFramework.ConnectionInterface;
import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.PacketManager.NormalLoginParams;
import com.torrelio.youtu.PacketManager.VpnPacket;
import com.torrelio.youtu.R;
import com.torrelio.youtu.ResultData.NodeResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.AccelerateMode;
import com.torrelio.youtu.common.AccelerateRang;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.tcp.LauncherTmtV2;
import com.torrelio.youtu.tcp.core.TunConfig;
import com.torrelio.youtu.tcp.interfaces.VerifyCallback;
import com.torrelio.youtu.utils.NotifyUtil;
import com.torrelio.youtu.utils.ToastUtil;

/**
 * Connects and disconnects the VPN (SS mode). start() logs in to the node (LT_NORMAL, cmd 22) and
 * hands the node's ss:// config to LauncherTmtV2, which binds TmtV2VpnService; its code comes
 * back through verifyCallback. A refused login or a failed tun stops again with a message.
 * State changes run on the main thread; each one is shown in the notification.
 */
public class VpnControlorV1 implements VerifyCallback, ConnectionInterface, ResultInterface {
    private static final VpnControlorV1 m_instance = new VpnControlorV1();
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private boolean m_Stopped = true;
    /** The service reported code 200 for the running connect. */
    private boolean m_Connected;
    private Activity m_Activity;
    private Nodes.NodeBean m_Node;
    private int m_Port;
    private TcpConnectionY m_Connection;
    private volatile String m_LoginKey;
    /** The node's answer while its session is open. */
    private NodeResult m_Login;
    private LauncherTmtV2 m_Launcher;

    public static VpnControlorV1 getInstance() {
        return m_instance;
    }

    /** True when no VPN runs and none is being connected. */
    public boolean isStop() {
        return m_Stopped;
    }

    /** The state the main screen and the notification show: connected only after code 200. */
    public int getStateText() {
        return m_Stopped ? R.string.main_disconnected : m_Connected ? R.string.main_connected : R.string.main_connecting;
    }

    /** Posts the state with the action that toggles it (KEY_NOTIFICATION_CONNECT). */
    public void showNotification() {
        NotifyUtil.getInstance().showNotification(App.getAppContext().getString(getStateText()),
                App.getAppContext().getString(m_Stopped ? R.string.main_connect : R.string.main_disconnect));
    }

    public void start(Activity activity, Nodes.NodeBean node) {
        // A second start while one runs or connects is ignored; stop must come first.
        if (!m_Stopped) {
            return;
        }
        m_Stopped = false;
        m_Activity = activity;
        m_Node = node;
        // A non-numeric port throws NumberFormatException here.
        m_Port = Integer.parseInt(node.getPort().trim());
        // The launcher is made once and reused across sessions, so its callback is set only once.
        if (m_Launcher == null) {
            m_Launcher = new LauncherTmtV2();
            m_Launcher.setVerifyCallback(this);
        }
        // A fresh connection for each start; its events come back to onConnectionEvent.
        m_Connection = new TcpConnectionY(this);
        m_Connection.connect(node.getIp(), m_Port, node);
        showNotification();
    }

    public void stop() {
        // The flags drop first, so fail() and late callbacks see the stop and do nothing.
        m_Stopped = true;
        m_Connected = false;
        if (m_Connection != null) {
            m_Connection.close();
        }
        if (m_Launcher != null) {
            m_Launcher.stopVpn();
        }
        // The node answered a login, so its session is handed to NodeServerLogout with the node's
        // address and port.
        if (m_Login != null) {
            NodeServerLogout.getInstance().add(m_Node.getIp(), m_Port, m_Login);
            m_Login = null;
        }
        VPNTrack.getInstance().stop();
        showNotification();
    }

    private void fail(Object reason) {
        // Fail acts once per session: after stop, later errors neither log nor show a toast.
        if (m_Stopped) {
            return;
        }
        LogUtils.eLog(getClass().getName(), "[fail] " + reason);
        stop();
        ToastUtil.getInstance().ShowText(App.getAppContext(),
                App.getAppContext().getString(R.string.vpn_connect_fail, reason), Toast.LENGTH_SHORT);
    }

    @Override
    public void onConnectionEvent(ConnectionEvent event, ConnectionBase connection, Object param) {
        switch (event) {
            case CE_CONNECT_SUCCESS:
                UserInfo user = UserInfo.getInstance();
                m_LoginKey = NodeServerLogout.send((TcpConnectionY) connection, new VpnPacket(this)
                        .setLoginType(VpnPacket.LoginType.LT_NORMAL)
                        .setNormalParam(new NormalLoginParams(user.getUsername(), user.getPass(), user.getConnectdata(),
                                AccelerateRang.AR_GLOBAL, AccelerateMode.AM_SMART, Integer.parseInt(m_Node.getId().trim()))));
                return;
            case CE_CLOSE:
                // The node closes after its answer: a close only fails while the answer is awaited.
                if (TimeoutControlor.getInstance().getAndDelelet(m_LoginKey) == null) {
                    return;
                }
                break;
            case CE_SEND_TIMEOUT:
                ((TcpConnectionY) connection).close();
                break;
            default:
                break;
        }
        // Every other event, a close while the answer is pending and a send timeout fail on the
        // main thread, where stop() also runs.
        m_Handler.post(() -> fail(event));
    }

    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        ((TcpConnectionY) connection).close();
        // Handled on the main thread, so it is ordered with start and stop.
        m_Handler.post(() -> onLogin((NodeResult) result));
    }

    private void onLogin(NodeResult result) {
        // A non-zero result is the node's refusal; its code appears in the failure message.
        if (result.result != 0) {
            fail(result.result);
            return;
        }
        // Kept before the stop check, so the stop() below hands it to the logout.
        m_Login = result;
        if (m_Stopped) {
            // stopped while logging in: end the new session too
            stop();
        } else {
            m_Launcher.startVpn(m_Activity, m_Node.getIp(), m_Port, result.config, null, false);
        }
    }

    @Override
    public void verifyCallback(int code, TunConfig config, boolean isUdp) {
        LogUtils.dLog(getClass().getName(), "[verifyCallback] code:" + code);
        // A non-200 code after a stop is ignored, because fail returns while stopped.
        if (code != 200) {
            fail(code);
        } else if (!m_Stopped) {
            VPNTrack.getInstance().start(m_Node);
            m_Connected = true;
            showNotification();
        }
    }

    @Override
    public void verifyCallbackV1(int code, String message) {
    }
}
