package app.game;

/**
 * Declares no members; like MarkerInterface, it only marks a type that is cast back.
 */
public interface EntityRefreshListener {}
