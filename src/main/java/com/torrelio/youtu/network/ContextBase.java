package com.torrelio.youtu.network;

/** The caller's own state for one connection, handed back with its events. */
public abstract class ContextBase {
}
