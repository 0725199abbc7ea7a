package app.game;

/**
 * Fallbacks for model kinds that model.txt does not list.
 */
public abstract class FightStyle {

    /** The folder a kind's model is looked for in when the index names none; null outside 0..54. */
    public static String defaultModelPath(int kind) {
        return ModelNames.nameOf(kind);
    }
}
