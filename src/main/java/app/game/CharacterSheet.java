/*
 * Holds one player character's state as a mutable sheet that message handlers fill and describe()
 * renders as a Chinese text panel. applyProfile and applyStats parse string values through
 * parseLongOr and parseIntOr, which keep the current value when a field is absent or cannot be
 * parsed, and then call clampStats so the health and mana fields end non-negative. Martial arts
 * live in arts, and updateArt and updateArtState finish with refreshArtLinks, which rebuilds every
 * art's equipped flag from the other arts' descriptions. isItemAvailable, getUnlockedItems and
 * pruneItems read those flags and levels to filter combos. Actors are tracked by numeric id in
 * actors through updateActor, applyActors and the small setters.
 */
package app.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CharacterSheet {
    /**
     * Text fields start as "" so describe(), professionName and the other readers can call
     * length() on them right away; slots starts at 13, inside the 1 to 54 range that applyProfile
     * accepts.
     */
    public CharacterSheet() {
        name = "";
        alias = "";
        slots = 13;
        title = "";
        gender = "";
        profession = "";
        master = "";
        statusText = "";
        // Insertion order matters: findArt's scan and refreshArtLinks' icon choice follow it. arts
        // is keyed by art id and actors by Long item id.
        arts = new LinkedHashMap<>();
        combos = new LinkedHashMap<>();
        actors = new LinkedHashMap<>();
    }

    /**
     * Returns "?" for null or empty input and returns any string holding an ideograph unchanged.
     * Otherwise underscores become hyphens, and a result wider than 16 columns is cut to at most
     * 14 columns plus "..", so it never exceeds 16. For example, "very_long_skill_name" becomes
     * "very-long-skill-name", which is 20 wide, and is returned as "very-long-skil..".
     */
    public static String trimDisplayName(String s) {
        if (s == null || s.length() == 0) return "?";
        if (containsChinese(s)) return s;
        s = s.replace('_', '-');
        if (displayWidth(s) > 16) {
            StringBuilder sb = new StringBuilder();
            int total = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int w = c >= '一' && c <= '鿿' ? 2 : 1;
                // Stops before the 14-column budget is exceeded, leaving exactly two columns for
                // the dots appended below.
                if (total + w > 14) break;
                total += w;
                sb.append(c);
            }
            sb.append("..");
            return sb.toString();
        }
        return s;
    }

    /**
     * Builds an optional count prefix, then the trimmed name, then an optional worn-slot label in
     * parentheses; blank text or the placeholder "某物" is shown as "物品". A null item gives "".
     */
    public static String itemDescription(ActorState item) {
        if (item == null) return "";
        
        String baseName = item.text != null ? item.text.trim() : "";
        if (baseName.length() == 0 || "某物".equals(baseName)) {
            baseName = "物品";
        }
        
        StringBuilder sb = new StringBuilder();
        
        // 数量前缀
        if (item.count > 1) {
            // Counts of 1 or less add no prefix, so a single item shows its bare name.
            sb.append("数量").append(item.count).append("的");
        }
        
        // 物品名称
        sb.append(baseName);
        
        // slot 的含义：穿戴位置
        String slot = "";
        // A positive slot above 19 is shown as "位" plus the number, and zero or negative shows no
        // slot. For example, count 3, text "剑", slot 7 gives "数量3的剑(右手)".
        switch (item.slot) {
            case 0: slot = ""; break; // 未穿戴
            case 1: slot = "头"; break;
            case 2: slot = "左耳"; break;
            case 3: slot = "右耳"; break;
            case 4: slot = "耳"; break;
            case 5: slot = "颈"; break;
            case 6: slot = "左手"; break;
            case 7: slot = "右手"; break;
            case 8: slot = "手"; break;
            case 9: slot = "左腕"; break;
            case 10: slot = "右腕"; break;
            case 11: slot = "腕"; break;
            case 12: slot = "铠甲"; break;
            case 13: slot = "腰带"; break;
            case 14: slot = "靴子"; break;
            case 15: slot = "斗篷"; break;
            case 16: slot = "手套"; break;
            case 17: slot = "双手"; break;
            case 18: slot = "指环"; break;
            case 19: slot = "衣服"; break;
            default:
                if (item.slot > 0) {
                    slot = "位" + item.slot;
                }
                break;
        }
        
        // Only a non-empty label gets parentheses, so unworn items (slot 0 or negative) end with
        // the name alone.
        if (slot != null && slot.length() > 0 && !"无".equals(slot)) {
            sb.append("(").append(slot).append(")");
        }
        
        return sb.toString();
    }

    /**
     * Maps a skill category id to its basic skill name with exact, case-sensitive matches. Several
     * ids share a name: stick, staff and club all give "基本棍法", and hand and strike both give
     * "基本掌法". Null or unknown ids return "", which callers treat as no match.
     */
    public static String basicArtName(String id) {
        if (id == null) return "";
        if ("unarmed".equals(id)) return "基本拳脚";
        if ("sword".equals(id)) return "基本剑法";
        if ("blade".equals(id)) return "基本刀法";
        if ("stick".equals(id)) return "基本棍法";
        if ("staff".equals(id)) return "基本棍法";
        if ("club".equals(id)) return "基本棍法";
        if ("axe".equals(id)) return "基本斧法";
        if ("hammer".equals(id)) return "基本锤法";
        if ("whip".equals(id)) return "基本鞭法";
        if ("dagger".equals(id)) return "基本短兵";
        if ("throwing".equals(id)) return "基本暗器";
        if ("force".equals(id)) return "基本内功";
        if ("parry".equals(id)) return "基本招架";
        if ("dodge".equals(id)) return "基本轻功";
        if ("leg".equals(id)) return "基本腿法";
        if ("finger".equals(id)) return "基本指法";
        if ("hand".equals(id)) return "基本掌法";
        if ("cuff".equals(id)) return "基本拳法";
        if ("claw".equals(id)) return "基本爪法";
        if ("strike".equals(id)) return "基本掌法";
        if ("lingfa".equals(id)) return "基本令法";
        if ("music".equals(id)) return "基本音律";
        if ("spear".equals(id)) return "基本枪法";
        if ("fork".equals(id)) return "基本叉法";
        if ("rake".equals(id)) return "基本耒法";
        if ("spells".equals(id)) return "基本法术";
        return "";
    }

    /**
     * Counts each char in the CJK ideograph range 一 to 鿿 as two columns and every other char as
     * one, so "剑a" has width 3. describe() pads art labels to a fixed width with this value.
     */
    public static int displayWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            width += c >= '一' && c <= '鿿' ? 2 : 1;
        }
        return width;
    }

    /**
     * Uses the same ideograph range as displayWidth; null and empty strings give false, and a
     * single ideograph anywhere gives true.
     */
    public static boolean containsChinese(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '一' && c <= '鿿') return true;
        }
        return false;
    }

    /**
     * True when text is non-empty and made of the digits 0 to 9 only, so "12" is numeric and
     * "1a" or "" are not.
     */
    public static boolean isNumeric(String text) {
        if (text.length() == 0) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Parses through parseLongOr, so decimals are truncated the same way, and then saturates to
     * the int range instead of wrapping: "3000000000" gives 2147483647. Note the argument order is
     * value first, the reverse of parseLongOr.
     */
    public static int parseIntOr(String value, int defaultValue) {
        long result = parseLongOr(defaultValue, value);
        if (result > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (result < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) result;
    }

    /**
     * Null or empty text returns the default. Trimmed integer text is parsed directly; otherwise
     * the text is tried as a double and truncated toward zero, so "12.9" gives 12, "-3.7" gives -3
     * and "1e3" gives 1000. Text that parses as neither, such as "abc" or "   ", returns the
     * default.
     */
    public static long parseLongOr(long defaultValue, String value) {
        if (value == null || value.length() == 0) return defaultValue;
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            try {
                double parsedDouble = Double.parseDouble(value.trim());
                // Double.parseDouble accepts "NaN" and "Infinity", so these two checks send those
                // inputs to the default instead of casting them.
                if (Double.isNaN(parsedDouble)) return defaultValue;
                if (Double.isInfinite(parsedDouble)) return defaultValue;
                return (long) parsedDouble;
            } catch (Exception ex) {
                return defaultValue;
            }
        }
    }

    /**
     * Prefers the trimmed name when it holds an ideograph and differs from the trimmed id;
     * otherwise it uses the basic name of the id, or "" when there is none. Unlike artLabel, it
     * has no id fallback and does not accept a null art.
     */
    public static String artDisplayName(MartialArt art) {
        if (art.id == null) return "";
        String id = art.id.trim();
        if (art.name != null && containsChinese(art.name) && !art.name.equals(id)) return art.name.trim();
        String basic = basicArtName(id);
        return basic.length() > 0 ? basic : "";
    }

    /**
     * Tries the same sources as artDisplayName but compares the name with the untrimmed id and
     * falls back to trimDisplayName(id), so the result is never empty. For example, id "sword"
     * with name "sword" gives "基本剑法", and id "xx_yy" with no Chinese name gives "xx-yy".
     */
    public static String artLabel(MartialArt art) {
        if (art == null) return "?";
        if (art.name != null && art.name.length() > 0 && !art.name.equals(art.id) && containsChinese(art.name)) return art.name;
        String basic = basicArtName(art.id);
        if (basic.length() > 0) return basic;
        return trimDisplayName(art.id);
    }

    /**
     * True exactly when artLabel would not use the art's own name: the name is missing, equals the
     * id, or has no ideograph.
     */
    public static boolean hasNoChineseName(MartialArt art) {
        if (art.name == null || art.name.length() == 0) return true;
        if (art.name.equals(art.id)) return true;
        return !containsChinese(art.name);
    }

    /**
     * Renders the character panel line by line: header with status tag, age and level, burden and
     * master, health and mana, four attributes, attack and defense, experience, reputation and
     * kills. When any equipped arts exist, it then adds a table of each art and the art it
     * enables. It calls clampStats, so rendering also leaves negative health fields at zero.
     */
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        String status = "";
        // Only one tag is shown, taken from the first match in this order: offline, custom
        // statusText, meditating, poisoned, dazed, working, following.
        if (offline) status = "<断线中>";
        else if (statusText != null && statusText.length() > 0) status = "<" + statusText + ">";
        else if (meditating) status = "<打坐中>";
        else if (poisoned) status = "<毒发中>";
        else if (dazed) status = "<发呆中>";
        else if (working) status = "<工作中>";
        else if (following) status = "<跟随中>";
        if (title != null && title.length() > 0) sb.append(title);
        // An empty name is shown as the default "侠客".
        sb.append(name.length() > 0 ? name : "侠客");
        if (alias.length() > 0) sb.append("(").append(alias).append(")");
        if (status.length() > 0) sb.append(' ').append(status);
        sb.append("\n");
        sb.append("--------------------------------\n");
        sb.append("年龄：").append(age);
        sb.append("  等级：").append(level);
        sb.append("  性别：").append(gender.length() > 0 ? gender : "无");
        sb.append("  职业：").append(professionName());
        sb.append("\n");
        // A negative burdenMax is printed as 0, but burden itself is printed as stored.
        sb.append("负重：").append(burden).append(" / ").append(burdenMax > 0 ? burdenMax : 0);
        if (master != null && master.trim().length() > 0) sb.append("    师父：").append(master.trim());
        sb.append("\n");
        clampStats();
        // A zero hpMax is shown as the current hp, so hp 80 with hpMax 0 prints "80 / 80".
        long shownMax = hpMax > 0 ? hpMax : hp;
        sb.append("气血：").append(hp).append(" / ").append(shownMax).append("(").append(hpRegen > 0 ? hpRegen : 0).append(")\n");
        sb.append("内力：").append(mp).append(" / ").append(mpMax > 0 ? mpMax : 0).append("\n");
        sb.append("--------------------------------\n");
        sb.append("力量：").append(strength);
        sb.append("  体质：").append(constitution);
        sb.append("  智慧：").append(wisdom);
        sb.append("  敏捷：").append(agility);
        sb.append("\n");
        sb.append("攻击：").append(attack).append("(+").append(attackBonus).append(")");
        sb.append("    防御：").append(defense).append("(+").append(defenseBonus).append(")\n");
        sb.append("--------------------------------\n");
        sb.append("经验：").append(exp).append(" / ").append(expNext);
        if (skillPoints > 0) sb.append(" (").append(skillPoints).append(")");
        sb.append("\n");
        sb.append("声望：").append(reputation).append("\n");
        // The first number is kills plus playerKills; the parenthetical repeats the player-only
        // count.
        sb.append("到目前为止共计杀了").append(kills + playerKills).append("个人(其中").append(playerKills).append("个玩家)");
        // Arts come out in ART_KEYS order, so the table order is fixed no matter how arts were
        // inserted.
        ArrayList<MartialArt> equippedArts = getEquippedArts();
        if (!equippedArts.isEmpty()) {
            sb.append("\n\n--------------------------------\n已备武学\n");
            Iterator<MartialArt> equippedArtIterator = equippedArts.iterator();
            while (equippedArtIterator.hasNext()) {
                MartialArt art = equippedArtIterator.next();
                // The description holds what this art enables. If it is empty, "无" is shown; if it
                // already holds an ideograph, it is shown as is; otherwise it is resolved through
                // findArt to a Chinese label or name, or else shown as a shortened id.
                String mapped = art.description;
                if (mapped == null || mapped.length() == 0) {
                    mapped = "无";
                } else if (!containsChinese(mapped)) {
                    MartialArt mappedArt = findArt(mapped);
                    if (mappedArt != null) {
                        String label = artLabel(mappedArt);
                        // artLabel can end in a shortened id, so an ideograph is required before
                        // its result replaces the raw description.
                        if (label != null && label.length() > 0 && containsChinese(label)) {
                            mapped = label;
                        } else if (mappedArt.name != null && containsChinese(mappedArt.name)) {
                            mapped = mappedArt.name;
                        } else {
                            mapped = trimDisplayName(mapped);
                        }
                    } else {
                        mapped = trimDisplayName(mapped);
                    }
                }
                // Both prefixes are four characters wide, so learned and unlearned rows stay
                // aligned.
                sb.append(art.learned ? "(*) " : "    ");
                String label = artLabel(art);
                if (label == null) label = "";
                StringBuilder padded = new StringBuilder(label);
                int w = displayWidth(label);
                // Pads the label to 14 display columns; for example, "基本剑法" is 8 wide and gets 6
                // spaces. Wider labels get no padding and push the arrow right.
                while (w < 14) {
                    padded.append(' ');
                    w++;
                }
                sb.append(padded.toString()).append("=> ").append(mapped).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Creates the actor on first sight, then overwrites text only when it is non-empty and count
     * and icon only when positive. hostile and hidden only ever set flags, so passing false never
     * clears them; hidden sets paused, not the hidden field.
     */
    public final void updateActor(long id, String text, int count, int icon, boolean hostile, boolean hidden) {
        ActorState actor = actors.get(Long.valueOf(id));
        if (actor == null) {
            actor = new ActorState();
            actor.id = id;
            actors.put(Long.valueOf(id), actor);
        }
        if (text != null && text.length() > 0) actor.text = text;
        if (count > 0) actor.count = count;
        if (icon > 0) actor.icon = icon;
        if (hostile) actor.hostile = true;
        if (hidden) actor.paused = true;
    }

    /**
     * Records are keyed by action and target joined with "|", so "sword" and "x" give "sword|x".
     * Each call overwrites every field, including description with a null text, so the initial ""
     * values only last until the assignments below.
     */
    public final void updateItem(String action, String target, String text, int cost, int icon, int flags) {
        String comboKey = action + "|" + target;
        ItemRecord item = combos.get(comboKey);
        if (item == null) {
            item = new ItemRecord();
            item.key = "";
            item.value = "";
            item.description = "";
            combos.put(comboKey, item);
        }
        item.key = action;
        item.value = target;
        item.description = text;
        item.cost = cost;
        item.icon = icon;
        item.flags = flags;
    }

    /**
     * An empty key or a level of 0 or less removes the art instead of storing it. Otherwise the
     * art is created on first use and its level, exp and learned flag are replaced.
     */
    public final void updateArt(String key, int level, int exp, String enabledArt, boolean usable) {
        if (key.length() == 0 || level <= 0) {
            if (key.length() > 0) arts.remove(key);
            // Links are rebuilt even on removal, so an art that was only marked equipped by the
            // removed one loses that flag.
            refreshArtLinks();
            return;
        }
        MartialArt art = arts.get(key);
        if (art == null) {
            art = new MartialArt();
            art.name = "";
            art.description = "";
            art.icon = "";
            art.keywords = "";
            art.id = key;
            arts.put(key, art);
        }
        art.level = level;
        art.exp = exp;
        // A null enabledArt keeps the previous description.
        if (enabledArt != null) art.description = enabledArt;
        art.learned = usable;
        refreshArtLinks();
    }

    /**
     * Reads consecutive entries starting at the index in "B": the id comes from "I" plus the index
     * and the worn location from "E" plus the index. A missing, empty, non-numeric or zero id ends
     * the scan. A zero or absent "B" first resets every actor's slot, so that batch replaces all
     * worn state, while a later start index adds to it. For example, B "0", I0 "101", E0 "7"
     * leaves only actor 101 worn, at slot 7, and marks it paused.
     */
    public final void applyActors(HashMap msg) {
        int index = parseIntOr((String) msg.get("B"), 0);
        if (index == 0) {
            for (ActorState actor : actors.values()) {
                if (actor != null) actor.slot = 0;
            }
        }
        while (true) {
            String i = (String) msg.get("I" + index);
            if (i == null || i.length() == 0) break;
            long id;
            try {
                id = Long.parseLong(i.trim());
                if (id == 0) break;
            } catch (Exception ignored) {
                break;
            }
            int location = parseIntOr((String) msg.get("E" + index), 0);
            ActorState actor = actors.get(Long.valueOf(id));
            if (actor == null) {
                actor = new ActorState();
                actor.id = id;
                // New actors get "" text; itemDescription shows such items as "物品".
                actor.text = "";
                actors.put(Long.valueOf(id), actor);
            }
            actor.slot = location;
            // A location of 0 leaves paused as it was rather than clearing it.
            if (location != 0) actor.paused = true;
            index++;
        }
    }

    /**
     * All six flags are replaced on every call; a null statusText keeps the previous custom
     * status.
     */
    public final void setStatus(boolean meditating, boolean poisoned, boolean offline, boolean dazed, boolean working, boolean following, String statusText) {
        this.meditating = meditating;
        this.poisoned = poisoned;
        this.offline = offline;
        this.dazed = dazed;
        this.working = working;
        this.following = following;
        if (statusText != null) this.statusText = statusText;
    }

    /**
     * The name comes from the first non-empty value among "p", "N" and "n". String fields with
     * their own keys are copied as mapped whenever the key is present. Numeric fields are parsed
     * with the current value as default, so absent or unparseable entries leave them unchanged.
     */
    public final void applyProfile(HashMap msg) {
        if (msg.containsKey("p") && msg.get("p") != null && ((String) msg.get("p")).length() > 0) {
            name = (String) msg.get("p");
        } else if (msg.containsKey("N") && msg.get("N") != null && ((String) msg.get("N")).length() > 0) {
            name = (String) msg.get("N");
        } else if (msg.containsKey("n") && msg.get("n") != null && ((String) msg.get("n")).length() > 0) {
            name = (String) msg.get("n");
        }
        if (msg.containsKey("o")) alias = (String) msg.get("o");
        if (msg.containsKey("q")) gender = (String) msg.get("q");
        if (msg.containsKey("t")) title = (String) msg.get("t");
        if (msg.containsKey("r")) { String p = (String) msg.get("r"); profession = p != null ? p.trim() : ""; }
        if (msg.containsKey("s")) { String s = (String) msg.get("s"); }
        if (msg.containsKey("master")) master = (String) msg.get("master");
        // Both "sp" and "sprite" are read, and a positive "sprite" replaces an "sp" from the same
        // message; zero or negative values are ignored.
        if (msg.containsKey("sp")) {
            long sprite = parseLongOr(0L, (String) msg.get("sp"));
            if (sprite > 0L) this.sprite = sprite;
        }
        if (msg.containsKey("sprite")) {
            long sprite = parseLongOr(0L, (String) msg.get("sprite"));
            if (sprite > 0L) this.sprite = sprite;
        }
        if (msg.containsKey("P")) {
            // Only values from 1 to 54 are accepted; "60" or "0" leaves slots as it was.
            int nextSlots = parseIntOr((String) msg.get("P"), slots);
            if (nextSlots > 0 && nextSlots <= 54) slots = nextSlots;
        }
        // parseIntOr returns the default for a null lookup, so these unguarded reads keep the
        // field when the key is absent.
        burdenMax = parseIntOr((String) msg.get("v"), burdenMax);
        age = parseIntOr((String) msg.get("a"), age);
        level = parseIntOr((String) msg.get("b"), level);
        reputation = parseIntOr((String) msg.get("c"), reputation);
        gold = parseLongOr(gold, (String) msg.get("d"));
        if (msg.containsKey("e")) hp = parseLongOr(hp, (String) msg.get("e"));
        if (msg.containsKey("f")) mp = parseLongOr(mp, (String) msg.get("f"));
        if (msg.containsKey("g")) hpRegen = parseLongOr(hpRegen, (String) msg.get("g"));
        if (msg.containsKey("h")) mpMax = parseLongOr(mpMax, (String) msg.get("h"));
        if (msg.containsKey("i")) hpMax = parseLongOr(hpMax, (String) msg.get("i"));
        playerKills = parseIntOr((String) msg.get("m"), playerKills);
        kills = parseIntOr((String) msg.get("n"), kills);
        strength = parseIntOr((String) msg.get("E"), strength);
        constitution = parseIntOr((String) msg.get("F"), constitution);
        wisdom = parseIntOr((String) msg.get("G"), wisdom);
        agility = parseIntOr((String) msg.get("H"), agility);
        attack = parseLongOr(attack, (String) msg.get("I"));
        attackBonus = parseLongOr(attackBonus, (String) msg.get("J"));
        defense = parseLongOr(defense, (String) msg.get("K"));
        defenseBonus = parseLongOr(defenseBonus, (String) msg.get("L"));
        exp = parseLongOr(exp, (String) msg.get("exp"));
        expNext = parseLongOr(expNext, (String) msg.get("nex"));
        skillPoints = parseLongOr(skillPoints, (String) msg.get("sk"));
        burden = parseIntOr((String) msg.get("u"), burden);
        clampStats();
    }

    /**
     * Does nothing for unknown arts. The nameOnly value is always stored into locked, which
     * removes the art from getEquippedArts and makes isItemAvailable accept records keyed by it.
     */
    public final void updateArtState(String key, String name, boolean nameOnly, String keywords) {
        MartialArt art = arts.get(key);
        if (art == null) return;
        if (art.level <= 0) return;
        // Unknown arts and arts with non-positive levels are ignored. Null or empty name and null
        // keywords keep the previous values.
        if (name != null && name.length() > 0) art.name = name;
        art.locked = nameOnly;
        if (keywords != null) art.keywords = keywords;
        refreshArtLinks();
    }

    /**
     * Only non-empty values are parsed; spirit and vitality go through parseIntOr and saturate at
     * the int range. clampStats then lifts any negative health or mana field to zero.
     */
    public final void applyStats(String hpValue, String hpRegenValue, String mpValue, String hpMaxValue, String mpMaxValue, String spiritValue, String vitalityValue) {
        if (hpValue != null && hpValue.length() > 0) hp = parseLongOr(hp, hpValue);
        if (hpRegenValue != null && hpRegenValue.length() > 0) hpRegen = parseLongOr(hpRegen, hpRegenValue);
        if (mpValue != null && mpValue.length() > 0) mp = parseLongOr(mp, mpValue);
        if (hpMaxValue != null && hpMaxValue.length() > 0) hpMax = parseLongOr(hpMax, hpMaxValue);
        if (mpMaxValue != null && mpMaxValue.length() > 0) mpMax = parseLongOr(mpMax, mpMaxValue);
        if (spiritValue != null && spiritValue.length() > 0) spirit = parseIntOr(spiritValue, spirit);
        if (vitalityValue != null && vitalityValue.length() > 0) vitality = parseIntOr(vitalityValue, vitality);
        clampStats();
    }

    /**
     * Lists arts with a positive level, no keywords and no lock, in ART_KEYS order. Arts whose ids
     * are not in ART_KEYS are never returned.
     */
    public final ArrayList<MartialArt> getEquippedArts() {
        ArrayList<MartialArt> list = new ArrayList<>();
        for (int i = 0; i < CharacterSheet.ART_KEYS.length; i++) {
            String key = CharacterSheet.ART_KEYS[i];
            MartialArt art = arts.get(key);
            if (art != null && art.level > 0 && (art.keywords == null || art.keywords.length() <= 0) && !art.locked) {
                list.add(art);
            }
        }
        return list;
    }

    /**
     * combos and actors are left as they are; a later pruneItems drops every combo, because no art
     * remains to match.
     */
    public final void clearArts() {
        arts.clear();
    }

    /**
     * Trims the stored value, maps placeholders such as "?", "0", "null" and "none" to "无", maps
     * known English role names case-insensitively to Chinese, and returns anything else trimmed as
     * is.
     */
    public final String professionName() {
        String value = profession != null ? profession.trim() : "";
        if (value.length() == 0) return "无";
        if ("?".equals(value) || "0".equals(value) || "null".equalsIgnoreCase(value) || "none".equalsIgnoreCase(value) || "null".equals(value)) return "无";
        if ("fighter".equalsIgnoreCase(value) || "warrior".equalsIgnoreCase(value)) return "武者";
        if ("swordsman".equalsIgnoreCase(value)) return "剑客";
        if ("blade".equalsIgnoreCase(value) || "blademan".equalsIgnoreCase(value)) return "刀客";
        if ("taoist".equalsIgnoreCase(value) || "daoist".equalsIgnoreCase(value)) return "道士";
        if ("bonze".equalsIgnoreCase(value) || "monk".equalsIgnoreCase(value)) return "僧人";
        if ("scholar".equalsIgnoreCase(value)) return "书生";
        if ("thief".equalsIgnoreCase(value)) return "盗贼";
        if ("beggar".equalsIgnoreCase(value)) return "乞丐";
        if ("commoner".equalsIgnoreCase(value) || "civilian".equalsIgnoreCase(value)) return "百姓";
        return value;
    }

    /**
     * Only raises negative values to zero; it does not cap hp at hpMax or mp at mpMax, and leaves
     * spirit and vitality untouched.
     */
    public final void clampStats() {
        if (hp < 0L) hp = 0L;
        if (mp < 0L) mp = 0L;
        if (hpRegen < 0L) hpRegen = 0L;
        if (mpMax < 0L) mpMax = 0L;
        if (hpMax < 0L) hpMax = 0L;
    }

    /**
     * Results follow the insertion order of combos.
     */
    public final ArrayList<ItemRecord> getUnlockedItems() {
        ArrayList<ItemRecord> available = new ArrayList<>();
        for (ItemRecord item : combos.values()) {
            if (item == null) continue;
            // Records with flags 1 are never listed.
            if (item.flags != 1 && isItemAvailable(item)) available.add(item);
        }
        return available;
    }

    /**
     * Tries the exact id, then the hyphen form, then the underscore form, then a case-insensitive
     * scan in insertion order comparing both the raw and the hyphenated ids. The first match wins:
     * "Iron_Palm" finds an art stored as "iron-palm" in the scan. Null or empty ids return null.
     */
    public final MartialArt findArt(String id) {
        if (id == null || id.length() == 0) return null;
        MartialArt art = arts.get(id);
        if (art != null) return art;
        
        // 兼容不同格式：连字符 <-> 下划线
        String withDash = id.replace('_', '-');
        String withUnderscore = id.replace('-', '_');
        
        art = arts.get(withDash);
        if (art != null) return art;
        
        art = arts.get(withUnderscore);
        if (art != null) return art;
        
        // 遍历所有技能，忽略大小写比较
        for (MartialArt candidate : arts.values()) {
            if (candidate == null || candidate.id == null) continue;
            if (candidate.id.equalsIgnoreCase(id)) return candidate;
            if (candidate.id.replace('_', '-').equalsIgnoreCase(withDash)) return candidate;
        }
        
        return null;
    }

    /**
     * A record whose key names an art is available only when that art is locked or equipped, with
     * equipped as last set by refreshArtLinks. A key naming no art is available when some art's
     * description equals it, which means that art enables it.
     */
    public final boolean isItemAvailable(ItemRecord item) {
        if (item.key == null || item.key.length() == 0) return false;
        
        // 先按 key 查找
        MartialArt art = arts.get(item.key);
        if (art != null) {
            // 已锁定的可以使用
            if (art.locked) return true;
            // 已装备也是可以使用的
            if (art.equipped) return true;
            return false;
        }
        
        // 如果没找到，检查是否有 MartialArt 的 description 指向这个 item
        for (MartialArt candidate : arts.values()) {
            if (candidate != null && item.key.equals(candidate.description)) return true;
        }
        
        return false;
    }

    /**
     * Removes every record whose key is empty or null, or does not name an art with a positive
     * level, and also removes null records. Iterator.remove is used so the map can shrink during
     * the walk.
     */
    public final void pruneItems() {
        Iterator<Map.Entry<String, ItemRecord>> it = combos.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry<String, ItemRecord> entry = it.next();
            ItemRecord item = entry.getValue();
            if (item != null && item.key != null && item.key.length() != 0) {
                MartialArt art = arts.get(item.key);
                if (art != null && art.level > 0) {
                    continue;
                }
            }
            it.remove();
        }
    }

    /**
     * Rebuilds the equipped flags in two passes: first every art is cleared, then each art with a
     * description marks the art stored under that exact id as equipped. The marked art takes the
     * linking art's id as its icon only if it has none, so the first linker in insertion order
     * sets it and later links leave it alone.
     */
    public final void refreshArtLinks() {
        Iterator<MartialArt> artIterator;
        // Clearing must finish before marking starts; otherwise a flag set by a link that no
        // longer exists would stay set.
        for (artIterator = arts.values().iterator(); artIterator.hasNext(); artIterator.next().equipped = false) {}
        artIterator = arts.values().iterator();
        while (artIterator.hasNext()) {
            MartialArt art = artIterator.next();
            if (art.description == null || art.description.length() <= 0) {
                continue;
            }
            MartialArt mapped = arts.get(art.description);
            if (mapped != null) {
                mapped.equipped = true;
                if (mapped.icon == null || mapped.icon.length() == 0) {
                    mapped.icon = art.id;
                }
            }
        }
    }

    public final void removeActor(long id) {
        actors.remove(Long.valueOf(id));
    }

    /**
     * Sets the hidden field, which differs from the paused flag set by updateActor's hidden
     * argument; unknown ids are ignored.
     */
    public final void setActorHidden(long id, boolean hidden) {
        ActorState actor = actors.get(Long.valueOf(id));
        if (actor != null) actor.hidden = hidden;
    }

    public final void findActor(long id) {
        ActorState actor = actors.get(Long.valueOf(id));
    }

    /**
     * Only positive values from "sp" or "sprite" are stored.
     */
    public long sprite;
    public String name;
    public String alias;
    public int slots;
    public String title;
    public String gender;
    public String profession;
    public boolean meditating;
    public boolean poisoned;
    public boolean offline;
    public boolean dazed;
    public boolean working;
    public boolean following;
    public String master;
    /**
     * When non-empty, it overrides every status flag except offline in describe().
     */
    public String statusText;
    /**
     * Health and mana fields are raised to zero whenever clampStats runs.
     */
    public long hp;
    public long hpRegen;
    public long mp;
    public long mpMax;
    public long hpMax;
    public int spirit;
    public int vitality;
    public int level;
    public int strength;
    public int constitution;
    public int wisdom;
    public int agility;
    public long exp;
    public long expNext;
    public long gold;
    public int burden;
    public int burdenMax;
    public long defense;
    public long defenseBonus;
    public long skillPoints;
    public int age;
    public int reputation;
    public int playerKills;
    public int kills;
    public long attack;
    public long attackBonus;
    public final LinkedHashMap<String, MartialArt> arts;
    /**
     * Keys are the action and target joined with "|", as built in updateItem.
     */
    public final LinkedHashMap<String, ItemRecord> combos;
    public final LinkedHashMap<Long, ActorState> actors;
    /**
     * Each key has a basic name in basicArtName, so artLabel always has a Chinese fallback for
     * these ids. Spear, fork, rake and spells also have basic names but are not listed here, so
     * getEquippedArts never returns them.
     */
    public static final String[] ART_KEYS = new String[]{"dagger", "lingfa", "leg", "axe", "unarmed", "hammer", "sword", "blade", "stick", "staff", "club", "throwing", "force", "parry", "dodge", "whip", "finger", "hand", "cuff", "claw", "strike", "music"};
    /**
     * Every id here also appears in ART_KEYS.
     */
    public static final String[] BARE_HAND_ARTS = new String[]{"unarmed", "hand", "claw", "finger", "cuff", "strike", "leg"};
}
