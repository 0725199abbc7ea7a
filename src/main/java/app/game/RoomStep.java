package app.game;

/**
 * In findPath, fromRoom holds the exit text used, toRoom the room reached.
 */
public final class RoomStep {
    public final String fromRoom;
    public final String toRoom;
    public RoomStep(String fromRoom,String toRoom){
        this.fromRoom=fromRoom;
        this.toRoom=toRoom;
    }
}
