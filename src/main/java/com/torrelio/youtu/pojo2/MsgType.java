/*
 * Names the specific kind of each request or reply. Every constant has a string key, which
 * CmdRequest.makeContext writes into request contexts and getMsgTypeByKey turns back into a
 * constant. Some constants also carry a number, found with getMsgTypeByValue. Both lookups return
 * UNKNOWN when nothing matches.
 */
package com.torrelio.youtu.pojo2;

/**
 * 请求的具体类型
 */
public enum MsgType {
	UNKNOWN("UNKNOWN"),//未知
	GET_FILE("GET_FILE"),//获取默认文件
	DOWNLOAD_FILE("DOWNLOAD_FILE"),//下载文件
	DOWNLOAD_H5("DOWNLOAD_H5"),//下载H5
	DOWNLOAD_AD("DOWNLOAD_AD"),//下载AD
	DOWNLOAD_APK("DOWNLOAD_APK"),//下载APK
	DOWNLOAD_ICON("DOWNLOAD_ICON"),//下载图标
	USER_ONLINE("USER_ONLINE"),//用户上线
	/**
	 * Numbers are shared between groups, so a value alone does not identify a constant; 1 is used
	 * here and also by REGISTER_PASS, USER_CHECK_OPT_USER and USER_POPULAR_OPEN_URL.
	 */
	LOGIN_PASS_OR_EMAIL("LOGIN_PASS_OR_EMAIL", 1),//账号登录
	LOGIN_MAC_CODE("LOGIN_MAC_CODE", 2),//访客码登录
	LOGIN_PHONE("LOGIN_PHONE", 3),//手机验证码登录
	LOGIN_GET_CODE("LOGIN_GET_CODE", 3),//获取验证码
	LOGIN_AUTO("LOGIN_AUTO", 4),//自动登录，即注册体验，设备登录
	FORGOT_PASS_GET_PHONE_CODE("FORGOT_PASS_GET_PHONE_CODE"),//忘记密码获取手机验证码
	FORGOT_PASS_GET_EMAIL_CODE("FORGOT_PASS_GET_EMAIL_CODE"),//忘记密码获取邮箱验证码
	FORGOT_PASS_VALIDA_BY_EMAIL("FORGOT_PASS_VALIDA_BY_EMAIL"),//通过邮箱重置密码
	FORGOT_PASS_VALIDA_BY_PHONE("FORGOT_PASS_VALIDA_BY_PHONE"),//通过手机重置密码
	REGISTER_PASS("REGISTER_PASS", 1),//通过正常方式注册登录
	REGISTER_PHONE("REGISTER_PHONE", 2),//用手机注册登录
	REGISTER_EMAIL("REGISTER_EMAIL", 3),//用户用邮箱注册
	REGISTER_GET_CODE("REGISTER_GET_CODE", 2),//用户获取注册验证码
	BIND_GET_PHONE_CODE("BIND_GET_PHONE_CODE"),//绑定获取手机验证码
	BIND_GET_EMAIL_CODE("BIND_GET_EMAIL_CODE"),//绑定获取邮箱验证码
	BIND_VALIDA_BY_EMAIL("BIND_VALIDA_BY_EMAIL"),//通过邮箱进行绑定登录
	BIND_VALIDA_BY_PHONE("BIND_VALIDA_BY_PHONE"),//通过手机验证码进行绑定登录
	USER_GET_NOTICE("USER_GET_NOTICE"),//获取公告
	USER_GET_NODES("USER_GET_NODES"),//获取节点
	USER_FEEDBACK("USER_FEEDBACK"),//反馈
	USER_KILL_OTHER("USER_KILL_OTHER"),//踢除登录
	USER_FAVORITE("USER_FAVORITE"),//收藏
	USER_GET_PLAN("USER_GET_PLAN"),//获取套餐信息
	USER_CHECK_OPT_PASS("USER_CHECK_OPT_PASS", 4),//通过密码方式验证
	USER_GET_CHECK_IN_INFO("USER_GET_CHECK_IN_INFO"),//获取签到信息
	USER_CHECK_IN("USER_CHECK_IN"),//签到
	USER_CHECK_OPT_USER("USER_CHECK_OPT_USER", 1),//通过用户名/邮箱方式验证
	USER_CHECK_OPT_PHONE("USER_CHECK_OPT_PHONE", 3),//通过手机方式验证
	USER_GET_SHARE("USER_GET_SHARE"),//获取分享信息
	USER_CHANGE_PASS("USER_CHANGE_PASS"),//修改密码
	USER_GET_BIND_INFO("USER_GET_BIND_INFO"),//获取绑定信息
	/**
	 * A lowercase key; getMsgTypeByKey still finds it from "USER_QUERY_PAY_RESULT" because
	 * matching ignores case.
	 */
	USER_QUERY_PAY_RESULT("user_query_pay_result"),//查询支付结果
	USER_PAY("USER_PAY"),//支付
	USER_PAY_VERIFY("user_pay_verify"),//支付结果验证
	USER_PAY_RESPONSE("USER_PAY_RESPONSE"),//支付验证后的回复
	USER_PAY_VERIFY_ERROR("USER_PAY_VERIFY_ERROR"),//谷歌充值失败
	USER_ORDER_HISTORY("USER_ORDER_HISTORY"),//用户订单历史
	PAY_RESULT_NOTIFY("PAY_RESULT_NOTIFY"),//支付结果通知
	USER_GET_PLANS("USER_GET_PLANS"),

	USER_GET_NODE_DATA("USER_GET_NODE_DATA"),//获取节点数据
	USER_GET_NODE_LOAD("USER_GET_NODE_LOAD"),//获取节点负载
	USER_POST_LOG("USER_POST_LOG"),//上报日志
	REQUEST_VPN_DATA("REQUEST_VPN_DATA"),
	REQUEST_APP_UPDATED("REQUEST_APP_UPDATED"),//请求升级
	AD_CLICK("AD_CLICK"),//上报广告点击
	USER_GET_EXCHANGE_PLANS("user_get_exchange_plans"),//获取积分兑换列表
	USER_GET_POINTS_HISTROY("user_get_points_histroy"),//积分详情
	USER_POINT_EXCHANGE("user_points_exchange"),//积分兑换
	USER_COUPON_EXCHANGE("user_coupon_exchange"),//优惠码兑换
	USER_GET_COUPONS("user_get_coupons"),//优惠券列表
	USER_QUERY_COUPON_DETAIL("user_query_coupon_detail"),//获取优惠券详情
	USER_POPULAR_OPEN_URL("USER_POPULAR_OPEN_URL", 1),
	USER_HELLO("USER_HELLO"), //Hello 接口
	USER_POPULAR_OPEN_APP("USER_POPULAR_OPEN_APP", 2);
	private final String key;
	/**
	 * Left at 0 by the one-argument constructor, so most constants have value 0.
	 */
	private int value;

	private MsgType(String key) {
		this.key = key;
	}

	private MsgType(String key,int value){
		this.key=key;
		this.value=value;
	}

	public final String getKey() {
		return key;
	}

	public int getValue(){
		return value;
	}



	/**
	 * Returns the first constant in declaration order with this value. 0 gives UNKNOWN, 1 gives
	 * LOGIN_PASS_OR_EMAIL, 2 gives LOGIN_MAC_CODE, 3 gives LOGIN_PHONE and 4 gives LOGIN_AUTO.
	 * Later constants sharing a number are never returned, and any other number gives UNKNOWN.
	 */
	public static MsgType getMsgTypeByValue(int value){

		MsgType[] msgTypes=MsgType.values();
		for(MsgType type:msgTypes){
			if(type.getValue()==value){
				return type;
			}
		}
		return MsgType.UNKNOWN;
	}


	/**
	 * Compares ignoring case and stops at the first match; a null key matches nothing and yields
	 * UNKNOWN.
	 */
	public static MsgType getMsgTypeByKey(String key) {
		MsgType[] values = MsgType.values();
		for (MsgType type : values) {
			if (type.getKey().equalsIgnoreCase(key)) {
				return type;
			}
		}
		return MsgType.UNKNOWN;
	}

}
