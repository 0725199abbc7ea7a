package app.game;

/**
 * Marks a screen that GameNetClient tells about its connection; SettingsStore casts it back.
 */
public interface ConnectionStateListener {}
