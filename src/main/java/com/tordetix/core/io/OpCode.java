package com.tordetix.core.io;

/**
 * Opcodes of the game protocol. The engine's own ones are kept where they are sent or read
 * (UAUtil, ResourceManager, _MIDlet); the game names its opcodes in OpCodeEx.
 */
public class OpCode {
}
