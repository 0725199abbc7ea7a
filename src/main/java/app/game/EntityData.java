package app.game;

/**
 * Per-entity data slot; declares no members.
 */
public final class EntityData {}
