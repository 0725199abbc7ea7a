package app.game;

/**
 * In findPath, exit holds the exit text used, toRoom the room reached.
 */
public final class RoomStep {
    public final String exit;
    public final String toRoom;
    public RoomStep(String exit,String toRoom){
        this.exit=exit;
        this.toRoom=toRoom;
    }
}
