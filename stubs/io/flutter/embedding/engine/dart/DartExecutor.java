/*
 * Stand-in for the Flutter engine's DartExecutor (stubs/): the engine is served by no registry.
 * Each engine has one; it serves as that engine's messenger.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {}
