/*
 * Maps each command to a string key and a number; both lookups scan every constant and fall back
 * to UNKNOWN when nothing matches.
 */
package com.torrelio.youtu.pojo2;

public enum Cmd {
	UNKNOWN("unknown", 9), //未知类型
	CMD2("info", 2), // 连接信息
	CMD4("login", 4), // 登录
	CMD5("speed", 5), // TCP 连接速度 notify, ip, port,
	CMD6("download", 6), // downlod byte stream
	CMD10("tcp", 10),
	CMD22("ss", 22),
	CMD30("forward", 30);

	private String key;
	private int value;

	private Cmd(String key, int value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Matching ignores case, so "LOGIN" gives CMD4; a null key matches nothing and gives UNKNOWN.
	 */
	public static Cmd getCmdByKey(String key) {
		Cmd[] values = Cmd.values();
		for (Cmd cmd : values) {
			if (cmd.getKey().equalsIgnoreCase(key)) {
				return cmd;
			}
		}
		return Cmd.UNKNOWN;
	}

	public static Cmd getCmdByValue(int value) {
		Cmd[] values = Cmd.values();
		for (Cmd cmd : values) {
			if (cmd.getValue() == value) {
				return cmd;
			}
		}
		return Cmd.UNKNOWN;
	}

}
