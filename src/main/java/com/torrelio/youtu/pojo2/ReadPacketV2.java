/*
 * Holds a second form of reply: a command, a result code, config and session text, the intranetiIP
 * string and a list of DNS entries.
 */
package com.torrelio.youtu.pojo2;

import java.util.ArrayList;
import java.util.List;

public class ReadPacketV2 {
	private Cmd cmd;
	private int result;
	private String config;
	private String session;
	private String intranetiIP;
	/**
	 * Starts empty and grows through addDns, which keeps duplicates; getDnsList returns this same
	 * list, so changes made through it show here.
	 */
	private List<String> dnsList=new ArrayList<>();

	public Cmd getCmd(){
		return cmd;
	}

	/**
	 * Numbers with no matching Cmd become Cmd.UNKNOWN.
	 */
	public void setCmd(int value){
		this.cmd=Cmd.getCmdByValue(value);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getIntranetiIP() {
		return intranetiIP;
	}

	public void setIntranetiIP(String intranetiIP) {
		this.intranetiIP = intranetiIP;
	}

	public List<String> getDnsList() {
		return dnsList;
	}

	public void addDns(String url){
		dnsList.add(url);
	}
}
