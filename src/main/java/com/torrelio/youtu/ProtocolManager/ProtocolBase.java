/*
 * Empty common superclass of DBProtocol and NodeProtocol, with no members.
 */
package com.torrelio.youtu.ProtocolManager;

public class ProtocolBase {
}
