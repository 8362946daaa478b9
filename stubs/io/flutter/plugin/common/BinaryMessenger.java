/*
 * Stand-in for the Flutter engine's BinaryMessenger (stubs/): the engine is served by no registry.
 * The key helpers only use a messenger's identity, so it declares no members.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {}
