package app.game;

/**
 * A shop or hire offer: what to buy it by (id, or key for a hire), and what the offer shows.
 * Unset fields stay at Java zero or null.
 */
public final class Candidate {
    public String id;
    public String key;
    public String name;
    public String price;
    public String gender;
    public String race;
    public String profession;
    public String level;
    public long stock;
}
