/*
 * Holds the chosen acceleration setup (mode, range, target nodes, allowed and disallowed apps)
 * together with node-selection counts and a test domain with its DNS servers. setVpnNodeConfigJson
 * fills the counts and the test domain from JSON. It scans config_list for the entry whose version
 * equals CUR_SUPPORT_VERSION and takes that entry's config object. It then picks the section for
 * the given node type, or key "0", and reads five integer counts from it. A step that finds
 * nothing returns early and leaves the current values as they were.
 */
package com.torrelio.youtu.common;

import android.text.TextUtils;

import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.utils.Utils;

import java.util.LinkedList;
import java.util.List;

public class ChooseConfig {
	public String m_mid;
	public AccelerateMode m_mode; // 加速模式，有专业模式和智能模式两种
	public AccelerateRang m_rang; // 加速范围，指定或全球
	public List<Nodes.NodeBean> m_destNodes = new LinkedList<Nodes.NodeBean>();
	public List<String> m_allowedApp = new LinkedList<String>();// 允许加速的APP
	public List<String> m_disallowedApp = new LinkedList<String>();// 不允许加速的APP

	/**
	 * Only a config_list entry with exactly this version string is used; entries with other
	 * versions are skipped.
	 */
	static String CUR_SUPPORT_VERSION = "2.0";

	public int selDestNodeCnt = 3;// 选择的最终节点数-淘汰节点保留的节点
	public int selDirctConCnt = 1;// 直连随机选择的节点
	public int selTraintNodeCnt = 4;//跟踪的节点数
	public int retainDestNodeCnt = 2;// 保留的目标节点数
	public int retainConnectionsCnt = 3;// 保留的connections个数


	public TestDomainConfig testDomainConfig = new TestDomainConfig();

	/**
	 * Default test domain plus two public DNS resolvers; the setters ignore empty input, so a
	 * partial config never blanks the defaults.
	 */
	public class TestDomainConfig{

		public String domain = "www.domain-check.example";//测试域名
		public List<String> dns;

		public TestDomainConfig(){
			dns = new LinkedList<String>();
			dns.add("8.8.8.8");
			dns.add("8.8.4.4");
		}

		void setDomain(String domain){
			if(!TextUtils.isEmpty(domain)) {
				this.domain = domain;
			}
		}

		void setDns(List<String> dns){
			if(dns != null && !dns.isEmpty()) {
				this.dns.clear();
				this.dns.addAll(dns);
			}
		}
	}

	public int m_userId = 0;// 用户ID
	public boolean m_enableTrack = false;// 是否启用跟踪


	public void setVpnNodeConfigJson(String json, String nodeType) {

		if (TextUtils.isEmpty(json)) {
			return;
		}


		List<String> configList = GsonUtil.getInstance().getjsonArrString(json, "config_list");

		if (configList != null) {

			String curConfig = null;
			for (String config : configList) {


				String ver = GsonUtil.getInstance().getValue(config, "version");
				// An entry without a version ends the whole parse, even if a later entry would
				// match.
				if (TextUtils.isEmpty(ver)) {
					return;
				}

				if (ver.equals(CUR_SUPPORT_VERSION)) {
					curConfig = GsonUtil.getInstance().getValue(config, "config");
					//读取测试域名
					readTestDomainConfig(config);
					break;
				}
			}

			if (TextUtils.isEmpty(curConfig)) {
				return;
			}

			LogUtils.eLog(getClass().getName(), "setVpnNodeConfigJson: [nodeType]:" + nodeType + "[config]:" + json);

			String jsonNodeType = null;

			if (TextUtils.isEmpty(curConfig)) {

				jsonNodeType = GsonUtil.getInstance().getValue(curConfig, "0");

				if (TextUtils.isEmpty(jsonNodeType)) {
					return;
				}
			} else {

				// Example: with nodeType "2" and config {"0":{...},"2":{...}} the "2" section is
				// used; if "2" is missing or empty, the "0" section is used instead.
				jsonNodeType = GsonUtil.getInstance().getValue(curConfig, nodeType);
				if (TextUtils.isEmpty(jsonNodeType)) {
					jsonNodeType = GsonUtil.getInstance().getValue(curConfig, "0");
					if (TextUtils.isEmpty(jsonNodeType)) {
						return;
					}
				}
			}

			// Each second argument repeats the field's initial value and serves as the fallback
			// count.
			selDestNodeCnt = Utils.string2Int(GsonUtil.getInstance().getValue(jsonNodeType, "sel_dest_node_cnt"), 3);
			selDirctConCnt = Utils.string2Int(GsonUtil.getInstance().getValue(jsonNodeType, "sel_direct_con_cnt"), 1);
			selTraintNodeCnt = Utils.string2Int(GsonUtil.getInstance().getValue(jsonNodeType, "sel_traint_node_cnt"), 4);
			retainDestNodeCnt = Utils.string2Int(GsonUtil.getInstance().getValue(jsonNodeType, "retain_dest_node_cnt"), 2);
			retainConnectionsCnt = Utils.string2Int(GsonUtil.getInstance().getValue(jsonNodeType, "retain_connections_cnt"), 3);

			LogUtils.eLog(getClass().getName(), "setVpnNodeConfigJson: [selDestNodeCnt]:" + selDestNodeCnt
					+ "[selDirctConCnt]:" + selDirctConCnt + "[selTraintNodeCnt]:" + selTraintNodeCnt
					+ "[retainDestNodeCnt]:" + retainDestNodeCnt + "[retainConnectionsCnt]:" + retainConnectionsCnt);
		}

	}

	private void readTestDomainConfig(String config){
		String str = GsonUtil.getInstance().getValue(config, "test_domain_config");

		// The entry must hold both a domain and a non-empty dns list for either one to be applied.
		if(!TextUtils.isEmpty(str)){

			str = GsonUtil.getInstance().getValue(config, "domain");
			if(!TextUtils.isEmpty(str)) {
				List<String> dns = GsonUtil.getInstance().getjsonArrString(config, "dns");
				if(dns != null && !dns.isEmpty()) {
					testDomainConfig.setDomain(str);
					testDomainConfig.setDns(dns);
				}
			}
		}
	}
}
