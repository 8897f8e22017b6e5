/*
 * Lists the remote services a request can target, each with the lowercase string written into
 * request contexts. getServerCmdByValue turns such a string back into a constant. It is called
 * both when a context is split and when a packet's server is set from text.
 */
package com.torrelio.youtu.pojo2;

/**
 * @desc 请求的远程服务站点
 */
public enum CmdServer {
    UNKNOWN("server_unknown"),
    SERVER_LOGIN("server_login"), //登录服务器
    SERVER_REPORT("server_report"), //统计服务器
	SERVER_OPER("server_oper"), // 客户端运营服务,升级，公告等
	USER_LOGIN("user_login"),//用户登录
    USER_REGISTER("user_register"), //用户注册
    USER_KILL("user_kill"), //踢人下线
    USER_ONLINE("user_online"), //用户上线
    USER_BIND("user_bind"),//绑定手机/邮箱
    USER_ALTER_PASSWORD("user_alter_password"), //修改密码
    USER_FORGET_PASS("user_forget_pass"), //忘记密码
    USER_GET_BIND("user_get_bind"), //获取绑定
    USER_GET_PLAN("user_get_plan"), //获取单个计划
    USER_GET_PLANS("user_get_plans"), //获取所有计划
    USER_PAY("user_pay"), //支付
    USER_PAY_VERIFY("user_pay_verify"), //支付验证
    PAY_RESULT_NOTIFY("pay_result_notify"), //支付结果通知
    USER_ORDER_HISTORY("user_order_history"), //用户订单历史
    USER_QUERY_PAY_RESULT("user_query_pay_result"), //查询支付结果
    USER_UPLOAD_DATA("user_upload_data"), //上传数据
    USER_GET_VERSION("user_get_version"), //获取版本
    USER_GET_NOTICE("user_get_notice"), //公告
    USER_FEEDBACK("user_feedback"), //提交问题反馈
    USER_DOWNLOAD("user_download"), //下载正版
    USER_CHECK_OPT("user_check_opt"),//验证用户身份
    USER_GET_CHECK_IN("user_get_check_in"),//当前签到情况
    USER_CHECK_IN("user_check_in"),//签到
    USER_FAVORITE("user_favorite"),//收藏
    USER_GET_SHARE("user_get_share"),//分享信息
    USER_GET_NODES("user_get_nodes"), //获取所有的节点
    USER_POST_LOG("user_post_log"), //上报日志

    USER_GET_NODE_DATA("user_get_node_data"),//获取节点数据
    USER_GET_NODE_LOAD("user_get_node_load"),//获取节点的负载

    USER_CLIENT_UPDATE_LOG("user_client_update_log"), //用户升级的日志
    USER_GET_EXCHANGE_PLANS("user_get_exchange_plans"), //获取可兑换的套餐
    /**
     * The value spells "points_histroy", unlike the constant name, so lookups must use this exact
     * string, case aside.
     */
    USER_GET_POINT_HISTORY("user_get_points_histroy"), //查询用户积分历史
    USER_POINT_EXCHANGE("user_points_exchange"), //积分兑换
    USER_COUPON_EXCHANGE("user_coupon_exchange"), //礼券兑换
    USER_QUERY_COUPON_DETAIL("user_query_coupon_detail"), //查询优惠券详情
    USER_GET_COUPONS("user_get_coupons"), //获取用户的优惠券
    USER_AD_CLICK_LOG("user_ad_click_log"), //点击广告的日志
    USER_HELLO("user_hello"), //Hello 接口
    USER_POPULAR_CLICK_LOG("user_popular_click_log"); //点击热门自定义的日志
    CmdServer(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Set once per constant by the constructor and never reassigned.
     */
    private String value;

    /**
     * Matches ignoring case and returns the first hit in declaration order. A null or unmatched
     * string gives UNKNOWN, so "SERVER_LOGIN" gives SERVER_LOGIN, while the constant name
     * "USER_GET_POINT_HISTORY" gives UNKNOWN.
     */
    public static CmdServer getServerCmdByValue(String value) {
        for (CmdServer c : CmdServer.values()) {
            if (c.getValue().equalsIgnoreCase(value))
                return c;
        }
        return UNKNOWN;
    }
}
