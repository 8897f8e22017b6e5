/*
 * Holds seven private string constants naming node types; being private, they are visible only
 * inside this class, which declares nothing else.
 */
package com.torrelio.youtu.pojo2;

public class Mask {
	private static final String NODE_TYPE_HIDE = "NODE_TYPE_HIDE";
	private static final String NODE_TYPE_ROUTER = "NODE_TYPE_ROUTER";
	private static final String NODE_TYPE_ENDPOINT = "NODE_TYPE_ENDPOINT";
	private static final String NODE_TYPE_DIAGNOSIS = "NODE_TYPE_DIAGNOSIS";
	private static final String NODE_TYPE_SEED = "NODE_TYPE_SEED";
	private static final String NODE_TYPE_DB = "NODE_TYPE_DB";
	private static final String NODE_TYPE_CLIENT = "NODE_TYPE_CLIENT";
}
