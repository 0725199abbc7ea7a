/*
 * Handles a tap on a list row, choosing the behaviour by kind. For kind 0 it reads the dialogue
 * option at index from the populator's parallel lists and either resets and refreshes the talk
 * state, ends the talk, or sends the option body as an action. For other kinds it may close the
 * menu and then reports the index through the page's callback.
 */
package app.game;

import android.view.View;

import com.valvaria.direct.GameActivity;

/**
 * Row click listener; {@code kind} selects the behaviour:
 * <ul>
 *   <li>0 — dialogue option row click (target = {@link MessageListPopulator})</li>
 *   <li>any other value — index-callback row click (target = {@link PageRenderer})</li>
 * </ul>
 */
public final class OptionClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable target;
    public final int index;

    public OptionClickListener(Runnable target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                if (index < 0) return;
                MessageListPopulator r = (MessageListPopulator) target;
                // Only contents bounds the index, so labels must be at least as long as contents.
                // A missing or null enabled flag counts as true.
                if (index >= r.contents.size()) return;
                String label = r.labels.get(index);
                String body = r.contents.get(index);
                boolean enabled;
                if (index < r.enabled.size()) {
                    Boolean value = r.enabled.get(index);
                    enabled = value != null ? value.booleanValue() : true;
                } else {
                    enabled = true;
                }

                // Both marker texts are matched after stripMarkup, so markup inside the label does
                // not hide them.
                boolean nothingToSay = label != null
                        && GameActivity.stripMarkup(label).indexOf("没什么好说") >= 0;
                boolean watchStop = label != null
                        && GameActivity.stripMarkup(label).indexOf("结束观察") >= 0;
                // An ordinary option with a body, or a disabled one, stays in the talk. Only
                // enabled options clear the queued lines and replies first, and an empty body then
                // sends nothing.
                if (!watchStop && !nothingToSay && (body != null && body.length() != 0 || !enabled)) {
                    if (enabled) {
                        r.activity.talkQueue.clear();
                        r.activity.talkReplies.clear();
                        r.activity.talkIndex = 0;
                        r.activity.talkWaiting = false;
                        r.activity.talkPaused = false;
                        r.activity.refreshTalk();
                    }
                    if (body == null || body.length() == 0) return;
                } else {
                    GameActivity.endTalk(r.activity);
                    // After ending the talk, a body is sent only for the first marker option, and
                    // only when that body starts with '$'.
                    if (!nothingToSay || body == null || body.length() <= 0 || body.charAt(0) != '$') return;
                }
                GameActivity.sendTalkAction(r.activity, body);
                return;
            }
            default: {
                PageRenderer r = (PageRenderer) target;
                // In the detailed or compact page modes the menu stays open when a row is picked.
                if (!r.showDetails && !r.compact) r.activity.closeMenu();
                if (r.callback != null) r.callback.onSelect(index);
                return;
            }
        }
    }
}
