package com.torrelio.youtu.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;

/**
 * Binding of activity_user: the views the account screen sets; the layout has no variables.
 */
public class ActivityUserBinding extends ViewDataBinding {
    public final View shareDot;
    public final View signinDot;
    public final TextView infoViewPoints;
    public final View infoViewHead;
    public final TextView infoViewNormalTime;
    public final TextView infoViewSuperTime;
    public final TextView infoViewDevConnect;
    public final TextView infoViewAppVersion;
    public final TextView infoViewName;
    public final TextView infoViewSwitchLogin;
    public final View infoViewNoLogin;
    public final View infoViewLogin;
    public final View infoViewGoLogin;
    public final View infoViewBinding;
    public final View infoViewOrder;
    public final View infoViewRefund;
    public final View infoViewLogout;
    public final View memberButton;
    public final View infoViewGoShop;

    public ActivityUserBinding(View root) {
        // No binding component and no observable fields, since the layout has no variables.
        super(null, root, 0);
        // A field is null when the layout lacks its id; a TextView field throws ClassCastException
        // if its id names another view type.
        shareDot = root.findViewById(R.id.share_dot);
        signinDot = root.findViewById(R.id.signin_dot);
        infoViewPoints = root.findViewById(R.id.info_view_points);
        infoViewHead = root.findViewById(R.id.info_view_head);
        infoViewNormalTime = root.findViewById(R.id.info_view_normal_time);
        infoViewSuperTime = root.findViewById(R.id.info_view_super_time);
        infoViewDevConnect = root.findViewById(R.id.info_view_dev_connect);
        infoViewAppVersion = root.findViewById(R.id.info_view_app_version);
        infoViewName = root.findViewById(R.id.info_view_name);
        infoViewSwitchLogin = root.findViewById(R.id.info_view_switch_login);
        infoViewNoLogin = root.findViewById(R.id.info_view_no_login);
        infoViewLogin = root.findViewById(R.id.info_view_login);
        infoViewGoLogin = root.findViewById(R.id.info_view_go_login);
        infoViewBinding = root.findViewById(R.id.info_view_binding);
        infoViewOrder = root.findViewById(R.id.info_view_order);
        infoViewRefund = root.findViewById(R.id.info_view_refund);
        infoViewLogout = root.findViewById(R.id.info_view_logout);
        memberButton = root.findViewById(R.id.memberButton);
        infoViewGoShop = root.findViewById(R.id.info_view_go_shop);
    }
}
